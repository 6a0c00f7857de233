/*
 * Shows the images of one media-store album, or of all recent images, in a grid and returns the
 * picked file paths to the caller. Callers launch it with startForResult, which puts the album id,
 * album name, an optional max count and the avatar flag into the intent. onCreate sets the title
 * and layout, then init wires up the grid, the adapter and the buttons. The adapter queries
 * MediaStore on a background action and, when that ends, swaps in the loaded list and refreshes
 * the grid. Taps toggle items in the adapter's selected list; the paths are returned under
 * ALL_PATH and read back with getAllPath.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormeza.note.sdk.ImageLoaderUtil;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.util.WizMisc;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MultiplePickGalleryActivity extends ImageLoaderBaseActivity {
    private static final String              INTENT_KEY_ALBUM_ID    = "AlbumId";
    private static final String              INTENT_KEY_ALBUM_NAME  = "AlbumName";
    private static final String              INTENT_KEY_PICTURES_MAX_COUNT = "MaxCount";
    /**
     * Static handle to the live screen, set in onCreate. onDestroy clears it only while it still
     * points to this instance, so an older instance being destroyed does not wipe a newer one.
     */
    public static MultiplePickGalleryActivity Instance = null;


    /**
     * Result code sent by the cancel button, kept apart from RESULT_OK; the home button finishes
     * without setting a result, so the caller gets the default canceled code.
     */
    public static final int RESULT_CLOSE = 10;
    /**
     * Request code used by both startForResult overloads, for callers to match in
     * onActivityResult.
     */
    public static int ACTIVITY_ID = WizMisc.getActivityId();
    /**
     * Extra key of the String[] of chosen file paths; only RESULT_OK results carry it.
     */
    private static final String ALL_PATH = "AllPath";
    private GalleryAdapter mGalleryAdapter;
    private TextView mOKView;

    /**
     * Read from the "isFromAvatar" extra in init. When true, the buttons and selection markers are
     * hidden and a single tap finishes the screen.
     */
    public boolean isAvatar = false;

    public static String[] getAllPath(Intent intent) {
    	return intent.getStringArrayExtra(ALL_PATH);
    }
    
    /**
     * Looks up views, so it must run after setContentView.
     */
    private void init() {
    	this.isAvatar = this.getIntent().getBooleanExtra("isFromAvatar", false);
    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.multiple_pick_gallery_button_container);
    	// Avatar mode needs no OK or cancel, because the first tap already returns.
    	if (this.isAvatar) {
    		layout.setVisibility(View.GONE);
    	}
        GridView gridView = (GridView) findViewById(R.id.multiple_pick_gallery_grid);
        gridView.setFastScrollEnabled(true);
        mGalleryAdapter = new GalleryAdapter(getApplicationContext(), getImageLoader());
        
        // The two true flags pause image loading while the grid scrolls and while it flings.
        PauseOnScrollListener listener = new PauseOnScrollListener(getImageLoader(), true, true);
        gridView.setOnScrollListener(listener);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggling comes before reading the selection. In avatar mode the list is empty
                // before the first tap, so the result holds exactly the tapped path.
                mGalleryAdapter.changeSelection(view, position);
                if (isAvatar) {
                	ArrayList<CustomGalleryItem> items = mGalleryAdapter.getSelected();
                	String[] allPath = new String[items.size()];
                	int index = 0;
                	for (CustomGalleryItem item : items) {
                		allPath[index] = item.getPath();
                		++index;
                	}
                	Intent data = new Intent().putExtra(ALL_PATH, allPath);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    //更新选择数量
                    updateOKViewSelectedCount(mGalleryAdapter.getSelected().size());
                }
        	}
		});
        // Until the first tap in normal mode, the OK view keeps its layout state and has no click
        // listener, so it does nothing.
        gridView.setAdapter(mGalleryAdapter);
        mOKView = (TextView) findViewById(R.id.multiple_pick_gallery_ok);
        findViewById(R.id.multiple_pick_gallery_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	setResult(RESULT_CLOSE);
                finish();
            }
        });
    }

    /**
     * maxCount limits the query to the newest maxCount images.
     */
    public static void startForResult(Activity activity, String albumId, String name, int maxCount, boolean isAvatar) {
        Intent intent = new Intent(activity, MultiplePickGalleryActivity.class);
        intent.putExtra(INTENT_KEY_ALBUM_ID, albumId);
        intent.putExtra(INTENT_KEY_ALBUM_NAME, name);
        intent.putExtra(INTENT_KEY_PICTURES_MAX_COUNT, maxCount);
        intent.putExtra("isFromAvatar", isAvatar);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }
    
    
    /**
     * No max count is stored, so the query reads the -1 default and applies no limit.
     */
    public static void startForResult(Activity activity, String albumId, String name, boolean isAvatar) {
        Intent intent = new Intent(activity, MultiplePickGalleryActivity.class);
        intent.putExtra(INTENT_KEY_ALBUM_ID, albumId);
        intent.putExtra(INTENT_KEY_ALBUM_NAME, name);
        intent.putExtra("isFromAvatar", isAvatar);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    /**
     * With zero selected, OK shows the plain label in hint colors and its listener is removed.
     * With, say, 3 selected, it shows the OK label plus "(3)" on the theme color and, when
     * clicked, returns the paths.
     */
    private void updateOKViewSelectedCount(int selectedCount) {
        if (selectedCount == 0) {
            mOKView.setText(getString(R.string.ok));
            mOKView.setBackgroundResource(R.color.global_bg);
            mOKView.setTextColor(getResources().getColor(R.color.font_color_hint));
            mOKView.setOnClickListener(null);
        } else {
            mOKView.setText(getString(R.string.ok) + "(" + selectedCount + ")");
            mOKView.setBackgroundResource(R.color.theme_primary);
            mOKView.setTextColor(getResources().getColor(R.color.font_color_white));
            mOKView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Paths come out in tap order, because changeSelection appends each new
                    // selection to the end of the list.
                    ArrayList<CustomGalleryItem> items = mGalleryAdapter.getSelected();
                    String[]  allPath = new String[items.size()];
                    int index = 0;
                    for (CustomGalleryItem item : items) {
                    	allPath[index] = item.getPath();
                    	++index;
                    }
                    Intent data = new Intent().putExtra(ALL_PATH, allPath);
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(INTENT_KEY_ALBUM_NAME));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_multiple_pick_gallery);
        // Set before init so the static handle is available while the screen builds.
        Instance = this;
        init();
    }

    @Override
    public void onDestroy() {
        if (Instance == this) {
            Instance = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, so all menu events are consumed here, even ones this screen
        // does not handle.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    private class CustomGalleryItem {
        private String mUri;
        private String mPath;

        public CustomGalleryItem(String path) {
            mUri = "file://" + path;
            mPath = path;
        }

        public String getPath() {
            return mPath;
        }

        public String getUri() {
            return mUri;
        }
    }

    /**
     * Holds the loaded images and the current selection, and binds grid cells to them.
     */
    private class GalleryAdapter extends BaseAdapter {
        private Context                  mContext;
        /**
         * Starts empty and is replaced whole when loading ends, so the grid stays blank until the
         * query finishes.
         */
        private List<CustomGalleryItem>  mDataList        = new ArrayList<CustomGalleryItem>();
        private ArrayList<CustomGalleryItem> mSelectedItems = new ArrayList<CustomGalleryItem>();
        private ImageLoader              mImageLoader;
        private DisplayImageOptions      mDisplayImageOptions;

        /**
         * Starts the background load at once, before the adapter is attached to the grid.
         */
        public GalleryAdapter(Context mContext, ImageLoader imageLoader) {
            mImageLoader = imageLoader;
            this.mContext = mContext;
            initData();
            mDisplayImageOptions = ImageLoaderUtil.getDefaultDisplayImageOptions(R.drawable.icon_image_default);
        }

        private void initData() {
            // 后台加载相册图片
            WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizAction() {
                private List<CustomGalleryItem> getGalleryPhotos() {
                	Intent intent = getIntent();
                	String albumId = intent.getStringExtra(INTENT_KEY_ALBUM_ID);
                	// Newest-modified first. With a max count of 20 the order clause becomes
                	// "date_modified desc limit 0,20", which the provider's SQL reads as offset 0,
                	// 20 rows.
                	String sortOrderAll = MediaStore.Images.Media.DATE_MODIFIED + " desc";
                	int maxCount = intent.getIntExtra(INTENT_KEY_PICTURES_MAX_COUNT, -1);
                	String sortOrder = sortOrderAll;
                	if (maxCount != -1) {
                		sortOrder = sortOrderAll + " limit 0," + maxCount; 
                	}
                	final List<CustomGalleryItem> galleryList = new ArrayList<CustomGalleryItem>();
                	Cursor cursor = null;
                	try {
                		// The "RECENT_IMAGES_ID" album id queries images from every bucket; any
                		// other id is matched against BUCKET_ID.
                		if (TextUtils.equals("RECENT_IMAGES_ID", albumId)) {
                			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                					new String[] { MediaStore.Images.Media.DATA }, null, null, sortOrder);
                		} else {
                			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                					new String[] { MediaStore.Images.Media.DATA }, MediaStore.Images.Media.BUCKET_ID + "=?", new String[]{albumId}, sortOrder);
                		}
                		// Column 0 is DATA, the only projected column, which holds a file path.
                		if (cursor != null && cursor.getCount() > 0) {
                			while (cursor.moveToNext()) {
                				// 图片地址，而非uri
                				String path_file = cursor.getString(0);
                				// Skip if the picture deleted from sdcard
                				File tempFile = new File(path_file);
                				// The limit is applied before this existence check, so fewer than
                				// maxCount items can result when files are gone.
                				if (!tempFile.exists())
                					continue;
                				CustomGalleryItem item = new CustomGalleryItem(path_file);
                				galleryList.add(item);
                			}
                		}
                	} finally {
                		// Runs in the finally block, so the cursor is closed even when the query
                		// or the loop throws.
                		if (cursor != null) {
                			cursor.close();
                		}
                	}
                	return galleryList;
                }
                
                
				// Nothing needs preparing before the query runs.
				@Override
				public void onBegin(Object arg0) {

				}

				@Override
				public void onEnd(Object arg0, Object work) {
					// Receives the list returned by work and redraws the grid with it.
					mDataList = (List<CustomGalleryItem>)work;
                    notifyDataSetChanged();
				}

				// Exceptions are ignored, so a failed query leaves the adapter's empty list in
				// place.
				@Override
				public void onException(Object arg0, Exception arg1) {

				}

				@Override
				public void onStatus(Object arg0, String arg1, int arg2,
						int arg3, Object arg4) {

				}

				// Runs the query on the action's thread; its return value is handed to onEnd as
				// work.
				@Override
				public Object work(WizAsyncAction.WizAsyncActionThread arg0, Object arg1)
						throws Exception {
					return getGalleryPhotos();
				}
			});
        }

        /**
         * Adds the item if absent and removes it if present, then updates only the tapped cell's
         * marker rather than refreshing the grid. v must be a cell made by getView, because the
         * ViewHolder is read from its tag.
         */
        public void changeSelection(View v, int position) {
            CustomGalleryItem image = mDataList.get(position);
            boolean isSelected = true;
            if (mSelectedItems.contains(image)) {
                mSelectedItems.remove(image);
                isSelected = false;
            } else {
                mSelectedItems.add(image);
            }
            ((ViewHolder) v.getTag()).imageSelected.setSelected(isSelected);
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public CustomGalleryItem getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        /**
         * Returns the live list itself, so callers see later toggles too.
         */
        public ArrayList<CustomGalleryItem> getSelected() {
            return mSelectedItems;
        }

        /**
         * Reuses recycled cells through the ViewHolder tag. The marker state is set on every bind
         * because a recycled cell keeps the state of its previous item.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.grid_item_gallery, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.grid_item_gallery_image);
                holder.imageSelected = (ImageView) convertView.findViewById(R.id.grid_item_gallery_image_selected);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (MultiplePickGalleryActivity.this.isAvatar) {
            	holder.imageSelected.setVisibility(View.GONE);
            }
            CustomGalleryItem galleryItem = mDataList.get(position);
            mImageLoader.displayImage(galleryItem.getUri(), holder.image, mDisplayImageOptions);
            holder.imageSelected.setSelected(mSelectedItems.contains(galleryItem));
            return convertView;
        }


        /**
         * Caches the two image views per cell so getView skips findViewById on recycled cells.
         */
        private class ViewHolder {
            private ImageView image;
            private ImageView imageSelected;
        }
    }
}
