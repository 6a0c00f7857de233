/*
 * Lists the attachments of one document and lets the user open, save, add or delete them, then
 * reports changes back to the caller. startForResult passes "KbGuid" and "DocumentGuid", which
 * initParams reads to open the database and build the adapter. Adding goes through
 * AttachmentAddFileExplorerActivity, then onActivityResult, onSelectedAttachment, and
 * onAddAttachment, which saves the file and reloads the adapter. Opening goes through
 * ViewAttachmentHelper, whose progress callbacks feed the adapter. On finish, if the document is
 * editable and the adapter was modified, the attachments added this session are returned under
 * "attaches".
 */
package cn.lormeza.note;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cn.lormeza.note.sdk.ViewAttachmentHelper;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.InputManagerUtil;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.UnitUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class AttachmentListActivity extends WizBaseActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private WizDatabase mDb;
	private String mDocumentGuid;
	private ViewAttachmentHelper mViewAttachmentUtil;
	private String mUserId;
	/**
	 * Attachments added during this session, in order. One deleted again before leaving is taken
	 * back out, so only surviving additions are returned.
	 */
	private ArrayList<WizObject.WizAttachment> newAttaches = new ArrayList<>();

	public final static int ACTIVITY_ID = WizMisc.getActivityId();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen's own layout carries the toolbar, which initToolbar installs as the action
        // bar.
        setContentViewWithoutBaseLayout(R.layout.activity_attachment_list);
        
        initToolbar();
        
        //隐藏软键盘
        InputManagerUtil.hideSoftInputWindow(this);
        
    	// Sets mDb, mDocumentGuid and the adapter, which the click handlers registered below
    	// depend on.
    	this.initParams();
    	//监听做item点击事件
        this.getAttachmentListView().setOnItemClickListener(this);
        this.getAttachmentListView().setOnItemLongClickListener(this);
    }

    private void initToolbar(){
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.activity_title_attachments);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The string resource id doubles as the menu item id, and onOptionsItemSelected compares
        // against that same id.
        menu.add(0, R.string.action_add_attachment, 0, R.string.action_add_attachment)
                .setIcon(R.drawable.icon_action_add_attachment)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.string.action_add_attachment) {
            // 添加附件
            AttachmentAddFileExplorerActivity.start(this, mDb.getKbGuid());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
	/**
	 * Returns true on every path, so the long press is always consumed. Edit permission is checked
	 * on each press before a delete is offered.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		
		//判断是否有权限删除
		if(mDb.canEditCurrentDocument(mDocumentGuid)) {
			final WizObject.WizAttachment attachment = (WizObject.WizAttachment)getAttachmentListView().getAdapter().getItem(position);
			
			String msg = getString(R.string.hint_delete_data, attachment.name);
			
			WizDialogHelper.showTwoOkCancelDialog(this, R.string.delete_attachment, msg, null,
			new WizDialogHelper.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {
					// On confirm, the attachment is dropped from the list and the database, and it
					// is also removed from newAttaches if it was added this session.
					getAdapter().removeAttachment(attachment);
					newAttaches.remove(attachment);
				}
			});
			return true;
		} else {
			ToastUtil.showShortToastFormatWithStrResIds(this, R.string.no_permission, R.string.delAttachment);
		}
		return true;
	}
	

	public static void startForResult(Activity activity, String kbGuid, String documentGuid) {
		Intent intent = new Intent(activity, AttachmentListActivity.class);
		intent.putExtra("KbGuid", kbGuid);
		intent.putExtra("DocumentGuid", documentGuid);
		activity.startActivityForResult(intent, ACTIVITY_ID);
	}
	
	/**
	 * Fragment overload, so the result is delivered to the fragment instead of the activity.
	 */
	public static void startForResult(Fragment fragment, String kbGuid, String documentGuid) {
		Intent intent = new Intent(fragment.getActivity(), AttachmentListActivity.class);
		intent.putExtra("KbGuid", kbGuid);
		intent.putExtra("DocumentGuid", documentGuid);
		fragment.startActivityForResult(intent, ACTIVITY_ID);
	}
	
    private void initParams()
    {
    	mUserId = WizAccountSettings.getUserId(this);
		try {
			String kbGuid = null;
			Bundle extras = this.getIntent().getExtras();
			
			// Keys must match those written by startForResult.
			kbGuid = extras.getString("KbGuid");
			mDocumentGuid = extras.getString("DocumentGuid");
			
			mDb = WizDatabase.getDb(this, mUserId, kbGuid);
			// Passing a placeholder layout makes the adapter show one hint row while the document
			// has no attachments.
			AttachmentArrayAdapter adapter = new AttachmentArrayAdapter(this, mUserId, mDb.getKbGuid(), mDocumentGuid,
					R.layout.list_item_no_attachment_message);
			this.getAttachmentListView().setAdapter(adapter);
		} catch (Exception e)
		{
		}
		
    }
	
	private ListView getAttachmentListView() {
		return (ListView) findViewById(R.id.attachment_list);
	}
	
	/**
	 * Returns the adapter installed in initParams, cast back to its concrete type.
	 */
	private AttachmentArrayAdapter getAdapter() {
		return (AttachmentArrayAdapter)getAttachmentListView().getAdapter();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent.getId() == R.id.attachment_list) {
			// The helper is created lazily on the first click and reused afterwards.
			if (mViewAttachmentUtil == null) {
				this.initViewAttachmentUtil();
			}
			WizObject.WizAttachment att = (WizObject.WizAttachment) parent.getAdapter().getItem(
					position);
			mViewAttachmentUtil.startViewAttachment(att);
		}
	}

	/**
	 * Routes download progress for an attachment into the adapter's per-guid maps. Each setter
	 * calls notifyDataSetChanged, so rows redraw as progress changes.
	 */
	private void initViewAttachmentUtil() {
		if (mViewAttachmentUtil == null) {
			mViewAttachmentUtil = new ViewAttachmentHelper(this, mUserId, mDb.getKbGuid());
		}

		mViewAttachmentUtil
				.setOnStatusListener(new ViewAttachmentHelper.OnStatusListener() {

					@Override
					public void setProgress(WizObject.WizAttachment wizAttachment,
							int value) {
						try {
							getAdapter().setProgressValue(wizAttachment.guid, value);
						} catch (Exception e) {

						}
					}

					@Override
					public void hideProgress(WizObject.WizAttachment wizAttachment) {
						try {
							getAdapter().setShowProgress(wizAttachment.guid, false);
						} catch (Exception e) {

						}
					}

					@Override
					public void showProgress(WizObject.WizAttachment wizAttachment) {
						try {
							getAdapter().setShowProgress(wizAttachment.guid, true);
						} catch (Exception e) {

						}
					}
				});
	}

	/**
	 * Only for editable documents: modified attachments are saved back through the helper, if one
	 * exists. The attachments added this session are returned with RESULT_OK when the adapter saw
	 * an add or a delete. super.finish() runs last so the result is already set.
	 */
	@Override
	public void finish() {
		if(this.mDb.canEditCurrentDocument(mDocumentGuid)) {
			if (mViewAttachmentUtil != null) {
				mViewAttachmentUtil.saveModifiedAttachment();
			}
			
			//返回到笔记指示修改时间
			if(getAdapter().isModified()) {
				Intent data=new Intent();  
				data.putParcelableArrayListExtra("attaches", newAttaches);
				this.setResult(RESULT_OK, data);  
			}
		}
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		final boolean ok = resultCode == RESULT_OK;
		// Results for other request codes are ignored.
		if (AttachmentAddFileExplorerActivity.ACTIVITY_ID == requestCode) {
			if (ok) {
				this.onSelectedAttachment(AttachmentAddFileExplorerActivity.getAttachmentUriFromIntent(data));
			}
		}
	}

	protected void onSelectedAttachment(Uri uri) {
		String filePath = WizMisc.getFileNameFromUri(this, uri);
		// The Uri is resolved to a file path and only an existing file is added.
		if (FileUtil.fileExists(filePath)) {
			File file = new File(filePath);
			this.onAddAttachment(file);
		}
	}

	/**
	 * onBegin shows a loading message with the file name. work builds an attachment from the file
	 * for this document, saves it in the database and returns it. onEnd records that attachment,
	 * dismisses the loader and reloads the list from the database. On an exception the loader is
	 * only dismissed, and nothing is recorded.
	 */
	protected void onAddAttachment(File file) {
		WizAsyncAction.startAsyncAction(file, new WizAsyncAction.WizAction() {
	
			@Override
			public void onStatus(Object data, String action, int total, int progress, Object status) {
				
			}
	
			@Override
			public Object work(WizAsyncAction.WizAsyncActionThread self, Object data) throws Exception {
				File newAtt = (File)data;
				WizObject.WizAttachment attachment = WizObject.WizAttachment.generateByFile(newAtt, mDocumentGuid);
				mDb.saveAttachment(attachment, newAtt.getAbsolutePath());
				return attachment;
			}
	
			@Override
			public void onException(Object data, Exception e) {
				WizLoading.dismissLoading();
			}
	
			@Override
			public void onEnd(Object data, Object result) {
				newAttaches.add((WizObject.WizAttachment)result);
				WizLoading.dismissLoading();
				getAdapter().refreshData();
			}
	
			@Override
			public void onBegin(Object data) {
				WizLoading.showLoading(AttachmentListActivity.this, getString(R.string.prompt_adding_attachment, ((File)data).getName()));
			}
		});
	}
	
	/**
	 * Shows the document's attachments, plus one trailing hint row when the list is empty and a
	 * hint layout was given. It also tracks per-attachment progress and whether anything was added
	 * or deleted.
	 */
	private class AttachmentArrayAdapter extends BaseAdapter {
        private class ViewHolder {
            ImageView iconView;
            ImageView iconTobeUploadedView;
            TextView titleView;
            ImageView saveButton;
            ProgressBar progressView;
        }
        
        private Context mContext;
        private ArrayList<WizObject.WizAttachment> mAttachments;
        private LayoutInflater mInflater;
        /**
         * Progress state keyed by attachment guid. A missing guid reads as hidden and 0.
         */
        private HashMap<String, Boolean> mProgressStatusMap = new HashMap<String, Boolean>();
        private HashMap<String, Integer> mProgressValueMap = new HashMap<String, Integer>();
        private String mKbGuid;
        private int mNoAttachmentsItemResId = 0;
        private String mDocumentGuid;
        private String mUserId;
        
        /**
         * Set by refreshData, and by removeAttachment after a successful database delete; read by
         * finish().
         */
        private boolean mModified = false;

        public AttachmentArrayAdapter(Context context, String userId, String kbGuid, String documentGuid, int noAttachmentsItemResId) {
            mContext = context;
            mKbGuid = kbGuid;
            mUserId = userId;
            mInflater = LayoutInflater.from(mContext);
            mAttachments = WizDatabase.getDb(mContext, userId, kbGuid).getDocumentAttachments(documentGuid);
            mNoAttachmentsItemResId = noAttachmentsItemResId;
            mDocumentGuid = documentGuid;
        }
        
        /**
         * Type 0 is an attachment row and type 1 is the hint row. With an empty list, position 0
         * is type 1.
         */
        @Override
        public int getItemViewType(int position) {
            if (position < mAttachments.size())
                return 0;
            
            return 1;
        }
        
        @Override
        public int getViewTypeCount() {
            // Two view types let the ListView recycle each layout separately, so convertView
            // always matches the branch that receives it.
            return 2;
        }

        @Override
        public int getCount() {
            // For example, an empty list with a hint layout gives a count of 1, and three
            // attachments give 3.
            return canShowNoAttachmentsMessage() ? (mAttachments.size()+1) : mAttachments.size();
        }

        @Override
        public Object getItem(int position) {
            if (position < mAttachments.size())
                return mAttachments.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The hint row is disabled, so only real attachments respond to clicks.
         */
        @Override
        public boolean isEnabled(int position) {
            return (position < mAttachments.size());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //empty view
            if (getItemViewType(position) == 1) {
                // The hint text is built only when the row is first inflated; a recycled hint view
                // already holds it.
                if (convertView == null) {
                    convertView = mInflater.inflate(mNoAttachmentsItemResId, parent, false);
                    final Drawable iconAdd = getResources().getDrawable(R.drawable.icon_action_add_attachment_gray);
                    // An ImageSpan drawable needs bounds to be drawn; here they are 24dp square.
                    iconAdd.setBounds(0, 0, UnitUtil.dip2px(AttachmentListActivity.this, 24), UnitUtil.dip2px(AttachmentListActivity.this, 24));
                    String oldString = getString(R.string.message_no_attachment_pre);

                    SpannableStringBuilder spannableString = new SpannableStringBuilder(oldString + "[icon]");
                    ImageSpan span = new ImageSpan(iconAdd, ImageSpan.ALIGN_BOTTOM);
                    // "[icon]" is 6 characters long, and the span covers exactly those characters
                    // so the icon replaces them. For a 10-character prefix the span covers 10 to
                    // 16, and the suffix appended after it follows the icon.
                    spannableString.setSpan(span, oldString.length(), oldString.length() + 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    spannableString.append(getString(R.string.message_no_attachment_suffix));
                    ((TextView) convertView.findViewById(R.id.message_no_attachment_desc)).setText(spannableString);
                }
                
                return convertView;
            }
            
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_item_attachment_with_save_button, parent, false);
                holder.iconView = (ImageView)convertView.findViewById(R.id.attachment_icon);
                holder.titleView = (TextView)convertView.findViewById(R.id.attachment_name);
                holder.saveButton = (ImageView)convertView.findViewById(R.id.attachment_save_button);
                holder.progressView = (ProgressBar)convertView.findViewById(R.id.attachment_download_progress);
                holder.iconTobeUploadedView = (ImageView)convertView.findViewById(R.id.attachment_to_be_uploaded);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            
            
            final WizObject.WizAttachment attachment = (WizObject.WizAttachment)getItem(position);
            if (attachment==null) {
                return convertView;
            }
            holder.titleView.setText(attachment.name);
            int attachTypeIcon = WizLocalMisc.getAttachTypeIconByAttachment(attachment);
            holder.iconView.setImageResource(attachTypeIcon);
            if (isShowProgress(attachment.guid)) {
                holder.progressView.setVisibility(View.VISIBLE);
                int progressValue = getProgressValue(attachment.guid);
                // A value of 0 means no progress has been reported yet, so the bar spins
                // indeterminately. Any other value is shown as determinate progress.
                if(progressValue == 0) {
                    holder.progressView.setIndeterminate(true);
                } else {
                    holder.progressView.setIndeterminate(false);
                    holder.progressView.setProgress(progressValue);
                }
            } else {
                // INVISIBLE rather than GONE keeps the row layout the same size.
                holder.progressView.setVisibility(View.INVISIBLE);
            }
            
            // The listener is replaced on every bind because the holder is reused for other
            // attachments. It captures this row's attachment.
            holder.saveButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                	AttachmentSaveAsFileExplorerActivity.start(mContext, mDb.getKbGuid(),
                            attachment);
                }
            });
            
            // An attachment with localChanged equal to 1 shows the to-be-uploaded marker.
            if (attachment.localChanged == 1) {
                holder.iconTobeUploadedView.setVisibility(View.VISIBLE);
            } else {
                holder.iconTobeUploadedView.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        public boolean isShowProgress(String attachmentGuid) {
            Boolean boolValue = (mProgressStatusMap.get(attachmentGuid));
            if (boolValue == null) {
                return false;
            }
            return boolValue;
            
        }
        
        public void setShowProgress(String attachmentGuid, boolean showProgress) {
            mProgressStatusMap.put(attachmentGuid, showProgress);
            notifyDataSetChanged();
        }
        
        public int getProgressValue(String attachmentGuid) {
            Integer value = mProgressValueMap.get(attachmentGuid);
            if (value == null) {
                return 0;
            }
            return value;
            
        }

        public void setProgressValue(String attachmentGuid, int value) {
            mProgressValueMap.put(attachmentGuid, value);
            notifyDataSetChanged();
        }

        public boolean isModified() {
			return mModified;
		}
        
        private boolean canShowNoAttachmentsMessage() {
            if (mNoAttachmentsItemResId == 0) {
                return false;
            }
            if (!mAttachments.isEmpty()) {
                return false;
            }
            return true;
        }

		/**
		 * The row leaves the list even if the database delete throws. mModified is only set when
		 * the delete succeeds.
		 */
		private void removeAttachment(WizObject.WizAttachment attachment) {
			mAttachments.remove(attachment);
			notifyDataSetChanged();
			try {
				WizDatabase db = WizDatabase.getDb(mContext, mUserId, mKbGuid);
				db.deleteAttachment(attachment);
				mModified = true;
			} catch (Exception e) {
				
			}
		}
		
		/**
		 * Replaces the list with a fresh database read, which picks up newly saved attachments,
		 * and marks the adapter modified.
		 */
		public void refreshData() {
			mAttachments = WizDatabase.getDb(mContext, mUserId, mKbGuid).getDocumentAttachments(mDocumentGuid);
			notifyDataSetChanged();
			mModified = true;
		}
    }

}
