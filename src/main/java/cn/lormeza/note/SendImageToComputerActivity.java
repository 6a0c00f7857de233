/*
 * Shows a grid of images passed in as URIs and sends them to a computer through
 * SendImageToComputerHelper, marking each cell with a percentage, a success icon or a failure
 * icon. onCreate reads the title and URIs, then runs doSend through an external-storage permission
 * check; doSend builds the adapter and starts the first send. Helper callbacks update two shared
 * structures: mImagesProgress, which getView reads to draw cells, and mImagesToSendList, which
 * shrinks as images finish. Because of this, a resend retries only the unfinished images. A bottom
 * bar switches between a connecting view, a resend button and hidden. finish closes the helper and
 * returns RESULT_OK.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cn.lormeza.note.sdk.ImageLoaderUtil;
import cn.lormeza.note.sdk.PermissionUtil;
import cn.lormeza.note.sdk.SendImageToComputerHelper;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.util.NetworkUtil;
import cn.lormeza.sdk.util.WizMisc;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SendImageToComputerActivity extends ImageLoaderBaseActivity {

	private static final String INTENT_KEY_URIS = "uris";
    private static final String INTENT_TITLE_ID = "titleId";
	private GridView mImagesGrid;
	private View mResendView;
	private View mConnectingView;
	/**
	 * Holds the last reported percentage for each URI. getView reads it so that scrolled or
	 * recycled cells show the current state; a URI with no entry is drawn blank or failed,
	 * depending on the adapter's failure flag.
	 */
	private Map<Uri, Integer> mImagesProgress = new HashMap<Uri, Integer>();
	/**
	 * URIs still to send. An entry is removed when it reports 100, so
	 * a resend retries only what remains in the list.
	 */
	private ArrayList<Uri> mImagesToSendList;
	private GalleryAdapter mAdapter;
	/**
	 * This is the request code used by startForResult, read from WizMisc when the class loads.
	 */
	public static int ACTIVITY_ID = WizMisc.getActivityId();

    public static void start(Context context, ArrayList<Uri> imagesToSend, int titleId) {
		Intent intent = new Intent(context, SendImageToComputerActivity.class);
		intent.putParcelableArrayListExtra(INTENT_KEY_URIS, imagesToSend);
        intent.putExtra(INTENT_TITLE_ID, titleId);
		context.startActivity(intent);
	}

    public static void startForResult(Activity activity, ArrayList<Uri> imagesToSend, int titleId) {
		Intent intent = new Intent(activity, SendImageToComputerActivity.class);
		intent.putParcelableArrayListExtra(INTENT_KEY_URIS, imagesToSend);
        intent.putExtra(INTENT_TITLE_ID, titleId);
        activity.startActivityForResult(intent, ACTIVITY_ID);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
        int titleId = intent.getIntExtra(INTENT_TITLE_ID, -1);
        setTitle(titleId);
		mImagesToSendList = intent.getParcelableArrayListExtra(INTENT_KEY_URIS);
		// With no URI extra, no layout is set and no send starts.
		if (mImagesToSendList == null) {
			return;
		}
		setContentView(R.layout.activity_send_image_to_computer);
		// The string names the private doSend method below, so a rename must change both.
		PermissionUtil.executeWithCheckExternal(this, this, SendImageToComputerActivity.class, "doSend", null);
	}

	private void doSend() {
		mImagesGrid = (GridView) findViewById(R.id.send_image_to_computer_grid);
		// The adapter keeps a clone of the list, so removing finished URIs from mImagesToSendList
		// leaves every image visible in the grid.
		mAdapter = new GalleryAdapter(this, getImageLoader(),
				mImagesToSendList);
		mImagesGrid.setAdapter(mAdapter);
		mResendView = findViewById(R.id.send_image_to_computer_resend);
		mResendView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The order matters: clear the failure flag, reset the visible unfinished cells to
				// blank, then send only the URIs still in the list.
				mAdapter.resend();
				showImagesToSendInitStatus();
				sendImageToComputer(mImagesToSendList);
			}
		});
		mConnectingView = findViewById(R.id.send_image_to_computer_connecting);
		sendImageToComputer(mImagesToSendList);
	}

	private void showConnecting() {
		mConnectingView.setVisibility(View.VISIBLE);
		mResendView.setVisibility(View.GONE);
	}

	private void showResend() {
		mResendView.setVisibility(View.VISIBLE);
		mConnectingView.setVisibility(View.GONE);
	}

	private void dismissBottomView() {
		mResendView.setVisibility(View.GONE);
		mConnectingView.setVisibility(View.GONE);
	}

	private void sendImageToComputer(ArrayList<Uri> uris) {
        // Without Wi-Fi the helper is never called; the error dialog and failed state are shown
        // straight away.
        if (!NetworkUtil.isWifiConnected()) {
            WizDialogHelper.showNetworkErrorDialog(SendImageToComputerActivity.this);
            showSendFailed();
            return;
        }

		SendImageToComputerHelper.getInstance().sendImage2Computer(getApplication(), uris, new SendImageToComputerHelper.ProgressListener() {

			// Kept across callbacks so that onDataTransportBegin can close the "computer not
			// found" dialog once a transfer starts.
			private AlertDialog mComputerNotFoundDialog;

			@Override
			public void onDataTransportProgress(Uri uri, int progress) {
				// Only an on-screen cell is redrawn here; cells off screen pick up the value from
				// mImagesProgress when getView binds them.
				View view = getViewByUri(uri);
				if (view != null) {
					GalleryAdapter.ViewHolder viewHolder = (GalleryAdapter.ViewHolder) view.getTag();
					setProgress(viewHolder, progress);
				}
				if (progress == 100) {
					// Example: sending [a, b, c], a reaches 100 and then an exception occurs. The
					// list is now [b, c], onException drops b and c from the map, a still shows
					// success, and a resend sends [b, c].
					mImagesToSendList.remove(uri);
				}
				mImagesProgress.put(uri, progress);
			}

			@Override
			public void onDataTransportEnd() {
				showSuccessTip();
			}

			@Override
			public void onDataTransportBegin() {
				if (null != mComputerNotFoundDialog) {
					mComputerNotFoundDialog.dismiss();
					mComputerNotFoundDialog = null;
				}
				dismissBottomView();
			}

			@Override
			public void onConnectNotFound() {
				// On a background thread, fetches the value getBlog returns for this key and
				// passes it to the "know more" dialog as the not-found help.
				WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, String>() {

					@Override
					public String work(WizAsyncAction.WizAsyncActionThread<Object, String> owner, Object data) throws Exception {
						return WizApiUrl2.getInstance().getBlog("wiz-imagetocomputer");
					}

					@Override
					public void onEnd(Object data, String result) {
						mComputerNotFoundDialog = WizDialogHelper.showKnowMoreDialog(mActivity,
								R.string.prompt_send_image_to_computer_connect_error_title,
								R.string.prompt_send_image_to_computer_connect_error_content, result);
					}
				});
			}

			@Override
			public void onConnectBegin() {
				showConnecting();
			}

			@Override
			public void onException() {
				// Dropping the progress entries of unfinished images makes getView draw them as
				// failed rather than at a stale partial percentage.
				for (Uri uri : mImagesToSendList) {
					mImagesProgress.remove(uri);
				}
				showSendFailed();
                // The network dialog appears only if Wi-Fi is gone after the failure.
                if (!NetworkUtil.isWifiConnected())
                    WizDialogHelper.showNetworkErrorDialog(SendImageToComputerActivity.this);
			}
		});
	}

	private void showSendFailed() {
		mAdapter.setFailed();
		showImagesToSendFailedStatus();
		showResend();
	}

	/**
	 * Checks only the grid's current child views and returns the one whose holder URI is equal, or
	 * null when that image is not on screen.
	 */
	private View getViewByUri(Uri uri) {
		try {
			int count = mImagesGrid.getChildCount();
			for (int i = 0; i < count; i++) {
				View view = mImagesGrid.getChildAt(i);
				Object object = view.getTag();
				if (object != null && object instanceof GalleryAdapter.ViewHolder) {
					GalleryAdapter.ViewHolder viewHolder = (GalleryAdapter.ViewHolder) object;
					if (viewHolder.uri != null && viewHolder.uri.equals(uri)) {
						return view;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void showImagesToSendFailedStatus() {
		// Marks visible cells that are still pending as failed, while finished cells keep their
		// success icon; it does nothing once every image has been sent.
		if (mImagesToSendList.size() == 0) {
			return;
		}
		try {
			int count = mImagesGrid.getChildCount();
			for (int i = 0; i < count; i++) {
				View view = mImagesGrid.getChildAt(i);
				Object object = view.getTag();
				if (object != null && object instanceof GalleryAdapter.ViewHolder) {
					GalleryAdapter.ViewHolder viewHolder = (GalleryAdapter.ViewHolder) object;
					if (viewHolder.uri != null && mImagesToSendList.contains(viewHolder.uri)) {
						showFailedStatus(viewHolder);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showImagesToSendInitStatus() {
		// Clears the status of visible pending cells before a resend; it does nothing when the
		// list is empty.
		if (mImagesToSendList.size() == 0) {
			return;
		}
		try {
			int count = mImagesGrid.getChildCount();
			for (int i = 0; i < count; i++) {
				View view = mImagesGrid.getChildAt(i);
				Object object = view.getTag();
				if (object != null && object instanceof GalleryAdapter.ViewHolder) {
					GalleryAdapter.ViewHolder viewHolder = (GalleryAdapter.ViewHolder) object;
					if (viewHolder.uri != null && mImagesToSendList.contains(viewHolder.uri)) {
						initProgressStatus(viewHolder);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setProgress(GalleryAdapter.ViewHolder viewHolder, Integer progress) {
		// A value of 100 shows the success icon; any other value shows text, for example 42
		// becomes "42%".
		if (progress == 100) {
			showSuccessStatus(viewHolder);
		} else {
			showProgressStatus(viewHolder, progress);
		}
	}

	private void initProgressStatus(GalleryAdapter.ViewHolder viewHolder) {
		viewHolder.progress.setVisibility(View.VISIBLE);
		viewHolder.status.setVisibility(View.GONE);
		viewHolder.progress.setText("");
	}

	private void showProgressStatus(GalleryAdapter.ViewHolder viewHolder, Integer progress) {
		viewHolder.progress.setVisibility(View.VISIBLE);
		viewHolder.status.setVisibility(View.GONE);
		viewHolder.progress.setText(progress + "%");
	}

	private void showFailedStatus(GalleryAdapter.ViewHolder viewHolder) {
		viewHolder.progress.setVisibility(View.VISIBLE);
		viewHolder.progress.setText("");
		viewHolder.status.setVisibility(View.VISIBLE);
		viewHolder.status.setImageResource(R.drawable.icon_send_image_2_computer_failed);
	}

	private void showSuccessStatus(GalleryAdapter.ViewHolder viewHolder) {
		viewHolder.progress.setVisibility(View.VISIBLE);
		viewHolder.progress.setText("");
		viewHolder.status.setVisibility(View.VISIBLE);
		viewHolder.status.setImageResource(R.drawable.icon_send_image_2_computer_success);
	}

	@Override
	public void finish() {
		// The helper is closed before the activity ends, and RESULT_OK is set whether or not every
		// image was sent.
		SendImageToComputerHelper.getInstance().close();
		setResult(RESULT_OK);
		super.finish();
	}

	class GalleryAdapter extends BaseAdapter {
		private Context mContext;
		private ImageLoader mImageLoader;
		private DisplayImageOptions mDisplayImageOptions;
		private ArrayList<Uri> mDataList = new ArrayList<Uri>();
		/**
		 * Decides how a cell with no progress entry is drawn: failed when true, blank when false.
		 */
		private boolean mIsFailed = false;

		public GalleryAdapter(Context context, ImageLoader imageLoader, ArrayList<Uri> uris) {
			mImageLoader = imageLoader;
			mContext = context;
			mDataList = (ArrayList<Uri>) uris.clone();
			mDisplayImageOptions = ImageLoaderUtil
					.getDefaultDisplayImageOptions(R.drawable.icon_image_default);
		}

		public void removeData(Uri uri) {
			mDataList.remove(uri);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return this.mDataList.size();
		}

		public void setFailed() {
			this.mIsFailed = true;
		}

		public void resend() {
			this.mIsFailed = false;
		}

		@Override
		public View getView(final int position, View contentView, ViewGroup parent) {
			ViewHolder viewHolder = null;

			if (contentView == null) {
				contentView = View.inflate(mContext, R.layout.grid_item_image_to_computer, null);
				viewHolder = new ViewHolder();
				viewHolder.image = (ImageView) contentView
						.findViewById(R.id.grid_item_image_to_computer_image);
				viewHolder.progress = (TextView) contentView
						.findViewById(R.id.send_image_to_computer_progress);
				viewHolder.status = (ImageView) contentView
						.findViewById(R.id.send_image_to_computer_status);
				contentView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) contentView.getTag();
			}
			// The URI is set on every bind so that recycled views match their current item in
			// getViewByUri and in the status scans.
			viewHolder.uri = mDataList.get(position);
			String fileName = WizMisc.getFileNameFromUri(mContext, viewHolder.uri);
			mImageLoader.displayImage("file://" + fileName, viewHolder.image,
					mDisplayImageOptions);
			// A URI with a map entry shows that percentage or success; otherwise the failure flag
			// chooses between the failed and blank states.
			Integer progress = mImagesProgress.get(viewHolder.uri);
			if (progress == null) {
				if (mIsFailed) {
					showFailedStatus(viewHolder);
				} else {
					initProgressStatus(viewHolder);
				}
			} else {
				setProgress(viewHolder, progress);
			}
			return contentView;
		}

		class ViewHolder {
			ImageView image;
			TextView progress;
			ImageView status;
			Uri uri;
		}

		@Override
		public Object getItem(int arg0) {
			return mDataList.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	private void showSuccessTip() {
		// Shows a centered, long toast with a custom layout once the helper reports that the
		// transfer has ended.
		Toast toast = new Toast(getApplication());
		View toastView = LayoutInflater.from(getApplication()).inflate(
				R.layout.toast_send_all_images_to_computer_success, null);
		toast.setView(toastView);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
}
