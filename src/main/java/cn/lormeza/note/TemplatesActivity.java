/*
 * Shows the note templates and lets the user preview one, download it, or make a downloaded one
 * the default. On create, one background action reads the VIP flag and the locally stored
 * templates and reports them to the UI thread. It then refreshes the templates from the server,
 * downloads any missing files and reports the refreshed list. A loading dialog covers that refresh
 * only when the local list was empty. The adapter binds mTemplates plus, for non-VIP users, one
 * extra upgrade row; setting a default also calls setResult(RESULT_OK) for the caller.
 */
package cn.lormeza.note;

import cn.lormeza.note.ui.WizLoading;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizEventsCenter;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.ImageUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;
import java.util.List;

public class TemplatesActivity extends WizBaseActivity {
	// request code
	public static final int ACTIVITY_ID = WizMisc.getActivityId();

	private RecyclerView mRecyclerView;
	/**
	 * Written on the worker thread before the first status message and read by getItemCount; false
	 * adds the upgrade row.
	 */
	private boolean isVip = false;
	/**
	 * Starts as an empty list rather than null; the worker and onStatus replace the whole list
	 * instead of editing it.
	 */
	private List<WizObject.WizTemplate> mTemplates = new ArrayList<>();

	public static void start(Activity activity) {
		Intent intent = new Intent(activity, TemplatesActivity.class);
		// Started for a result so the caller sees RESULT_OK after the default template changes.
		activity.startActivityForResult(intent, ACTIVITY_ID);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_templates);
		initActionbar();
		initView();
		initData();
		// Only when the template indicator applies, stores that the page was viewed and posts a
		// page-viewed event.
		sendViewedMsg();
	}

	private void sendViewedMsg() {
		if (WizLocalMisc.shouldShowTemplateIndicator()) {
			//更新
			WizSystemSettings.setTemplatePageViewed(true);
			WizEventsCenter.sendPageViewedMessage(WizEventsCenter.Page.WizTemplate);
		}
	}

	private void initActionbar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {

			actionBar.setTitle(R.string.my_templates);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDefaultDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes the screen; the item is still passed to super.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private void initView() {
		mRecyclerView = ((RecyclerView) findViewById(R.id.templateList));
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(layoutManager);
	}

	private void initData() {
		WizAsyncAction.WizAction action = new WizAsyncAction.WizAction() {
			@Override
			public void onBegin(Object actionData) {

			}

			@Override
			public Object work(WizAsyncAction.WizAsyncActionThread thread, Object actionData) throws Exception {
				Context ctx = WizSDK.getApplicationContext();
				isVip = WizDatabase.getDb(ctx, WizAccountSettings.getUserId(ctx), null).isVip();
				// Assigned directly here, so the STATUS_LOCAL case can redraw without any payload.
				mTemplates = WizMisc.WizTemplateMisc.getTemplates(false);
				boolean statusEmpty = WizMisc.isEmptyArray(mTemplates);


				// An empty local list shows the loading dialog during the server refresh;
				// otherwise local templates appear at once. Example: 0 local templates gives
				// SHOW_DIALOG then DISMISS_DIALOG, while 3 give LOCAL then SERVER.
				thread.sendStatusMessage(null, statusEmpty ? STATUS_SHOW_DIALOG : STATUS_LOCAL, 0, null);
				WizMisc.WizTemplateMisc.updateTemplateFromServerAndSaveToLocal();
				WizMisc.WizTemplateMisc.checkAndDownloadFiles();
				// Read again after the server update and downloads, and handed to the UI thread
				// through the status payload.
				List<WizObject.WizTemplate> refreshed = WizMisc.WizTemplateMisc.getTemplates(false);
				thread.sendStatusMessage(null, statusEmpty ? STATUS_DISMISS_DIALOG : STATUS_SERVER, 0, refreshed);
				return null;
			}

			@Override
			public void onEnd(Object actionData, Object ret) {
			}

			@Override
			public void onException(Object actionData, Exception e) {
				// Dismissing here closes the dialog if the failure came after STATUS_SHOW_DIALOG.
				e.printStackTrace();
				WizLoading.dismissLoading();
			}

			@Override
			public void onStatus(Object actionData, String status, int arg1, int arg2, Object obj) {
				// The code passed to sendStatusMessage in work arrives here as arg1.
				switch (arg1) {
                    case STATUS_LOCAL:
                        updateData();
                        break;
                    case STATUS_SERVER:
                        mTemplates = (List<WizObject.WizTemplate>) obj;
                        updateData();
                        break;
                    case STATUS_DISMISS_DIALOG:
                        WizLoading.dismissLoading();
                        mTemplates = (List<WizObject.WizTemplate>) obj;
                        updateData();
                        break;
                    case STATUS_SHOW_DIALOG:
                        WizLoading.showLoading(TemplatesActivity.this, R.string.hint_loading);
                        break;
                }
			}

			// The first call creates the adapter and wires the click handling; later calls only
			// ask the existing adapter to redraw.
			private void updateData() {
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter == null) {
					TemplatesAdapter templatesAdapter = new TemplatesAdapter();
					mRecyclerView.setAdapter(templatesAdapter);
					templatesAdapter.setOnRecyclerViewClick(new OnRecyclerViewClickListener() {
						@Override
						public void onItemClick(WizObject.WizTemplate template) {
							startViewPreView(template);
						}

						@Override
						public void OnBtnClick(Button button, WizObject.WizTemplate template) {
							// Not downloaded starts a download; downloaded but not default becomes
							// the default; a click on the current default does nothing.
							if (!template.isTemplateDownloaded()) {
								downloadTemplate(button, template);
							} else if (!template.isDefaultTemplate()) {
								template.setAsDefaultTemplate();
								setBtnText(button, template);
								setResult(RESULT_OK);
								WizFloatingButtonBaseActivity.updateFloatingActionButton(TemplatesActivity.this);
								// A full redraw is needed so the previous default's button gets
								// its label and enabled state back.
								templatesAdapter.notifyDataSetChanged();
							}

						}
					});
				} else {
					adapter.notifyDataSetChanged();
				}
			}
		};

		WizAsyncAction.startAsyncAction(null, action);
	}

	public void startViewPreView(WizObject.WizTemplate template) {
		WebViewActivity.start(this, R.string.app_name, template.previewLink);
	}

	public void downloadTemplate(final Button button, final WizObject.WizTemplate template) {
		// disable button
		button.setEnabled(false);

		WizAsyncAction.WizSimpleAction action = new WizAsyncAction.WizSimpleAction() {

			@Override
			public void onEnd(Object actionData, Object ret) {
				button.setEnabled(true);
				// Reads the template state again, so the label becomes "set as default" only if
				// the file is now downloaded.
				setBtnText(button, template);
			}

			@Override
			public Object work(WizAsyncAction.WizAsyncActionThread thread, Object actionData) throws Exception {
				WizMisc.WizTemplateMisc.downloadTemplate(template);
				return null;
			}

			@Override
			public void onException(Object actionData, Exception e) {
				button.setEnabled(true);
				setBtnText(button, template);
			}
		};

		WizAsyncAction.startAsyncAction(null, action);
	}

	/**
	 * Derives the label from state in order: not downloaded, then default, then otherwise
	 * downloaded.
	 */
	private void setBtnText(Button button, WizObject.WizTemplate template) {
		if (!template.isTemplateDownloaded()) {
			button.setText(R.string.download);
		} else if (template.isDefaultTemplate()) {
			button.setText(R.string.default_text);
		} else {
			button.setText(R.string.set_as_default_template);
		}
	}

	/**
	 * Status codes carried in arg1 from work to onStatus.
	 */
	public static final int STATUS_LOCAL = 1;
	public static final int STATUS_SERVER = 2;
	public static final int STATUS_SHOW_DIALOG = 3;
	public static final int STATUS_DISMISS_DIALOG = 4;


    /**
     * One holder type serves both layouts: template rows use button, title and icon, and the
     * upgrade row uses only upgradeVip.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
		public Button button;
		public TextView title;
		public ImageView icon;
		public Button upgradeVip;

		public ViewHolder(View itemView) {
			super(itemView);

			button = (Button) itemView.findViewById(R.id.templateButton);
			title = (TextView) itemView.findViewById(R.id.templateTitle);
			icon = (ImageView) itemView.findViewById(R.id.templateIcon);
			upgradeVip = (Button) itemView.findViewById(R.id.templateVip);
		}
	}

	public interface OnRecyclerViewClickListener {
		public void onItemClick(WizObject.WizTemplate template);

		public void OnBtnClick(Button button, WizObject.WizTemplate template);

	}

	public class TemplatesAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {

		private static final int VIEW_TYPE_NORMAL = 1;
		private static final int VIEW_TYPE_VIP = 2;

		private OnRecyclerViewClickListener onClickListener;

		public void setOnRecyclerViewClick(OnRecyclerViewClickListener listener) {
			onClickListener = listener;

		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = null;
			// viewType comes from getItemViewType; any other value makes the method return null.
			switch (viewType) {
				case VIEW_TYPE_NORMAL:
					view = LayoutInflater.from(TemplatesActivity.this).inflate(R.layout.list_item_tempalte, parent, false);
					break;
				case VIEW_TYPE_VIP:
					view = LayoutInflater.from(TemplatesActivity.this).inflate(R.layout.list_item_template_vip, parent, false);
					break;
				default:
					return null;
			}
			// Row taps go to onClick below, which identifies the template from the view tag.
			view.setOnClickListener(this);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {

			// The upgrade row sits at index mTemplates.size(). Example: 3 templates and not VIP
			// give a count of 4, and position 3 binds the upgrade button.
			if (position == mTemplates.size()) {//最后一个ViewType
				holder.upgradeVip.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UpgradeVIPActivity.startForResult(TemplatesActivity.this);
					}
				});
				return;
			}

			WizObject.WizTemplate templateItem = mTemplates.get(position);

			holder.title.setText(templateItem.name);

			// Uses the downloaded icon file if it exists; otherwise the bundled default icon.
			boolean isExist = templateItem.getIconImg().exists();

			if (isExist) {

				holder.icon.setImageBitmap(ImageUtil.getBitmap(templateItem.getIconImg().getAbsolutePath()));
			} else {
				holder.icon.setImageResource(R.drawable.icon_template_default);
			}

			// The default template's button is disabled because clicking it would have no effect.
			holder.button.setEnabled(!templateItem.isDefaultTemplate());
			setBtnText(holder.button, templateItem);


			holder.button.setOnClickListener(this);
			// Tags let the shared onClick recover the template; the upgrade row is never tagged.
			holder.button.setTag(templateItem);

			holder.itemView.setTag(templateItem);
		}

		@Override
		public int getItemCount() {
			int size = mTemplates.size();
			// Adds one row for the upgrade offer when the user is not VIP.
			size += isVip ? 0 : 1;

			return size;
		}

		@Override
		public int getItemViewType(int position) {
			// Every position past the last template index uses the upgrade layout.
			if (position > mTemplates.size() - 1) {
				//not vip
				return VIEW_TYPE_VIP;
			}
			return VIEW_TYPE_NORMAL;
		}

		@Override
		public void onClick(View v) {
			if (onClickListener != null) {
				WizObject.WizTemplate tempalte = (WizObject.WizTemplate) v.getTag();
				// the VIP row carries no template
				if (tempalte == null) {
					return;
				}
				// The button id separates the action button from a tap on the row itself.
				if (v.getId() == R.id.templateButton) {
					onClickListener.OnBtnClick((Button) v, tempalte);
				} else {
					onClickListener.onItemClick(tempalte);
				}
			}
		}

	}
}
