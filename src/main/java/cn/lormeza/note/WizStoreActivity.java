/*
 * Store screen with two ViewPager pages joined to a TabLayout: a template list and a list of paid
 * advanced features. Template lists arrive through the WizTemplatesListener callbacks, and each
 * one installs a new TemplatesAdapter. Ownership of advanced features is computed in an async
 * action whose onEnd installs a FeatureAdapter. Both adapters append one extra row to the list
 * they receive and treat the last position as that row. A successful purchase reruns the matching
 * loader so the buttons refresh.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormeza.note.sdk.PayHelper;
import cn.lormeza.note.sdk.PayHelper.PayCallback;
import cn.lormeza.note.sdk.PayHelper.PayGoods;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread;
import cn.lormeza.sdk.api.WizAsyncAction.WizSimpleAction;
import cn.lormeza.sdk.api.WizEventsCenter;
import cn.lormeza.sdk.api.WizEventsCenter.Page;
import cn.lormeza.sdk.api.WizEventsCenter.WizTemplatesListener;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizObject.WizAdvanceFeature;
import cn.lormeza.sdk.api.WizObject.WizTemplate;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.ImageUtil;
import cn.lormeza.sdk.util.WizMisc;
import cn.lormeza.sdk.util.WizMisc.WizTemplateMisc;

import java.util.ArrayList;
import java.util.List;

public class WizStoreActivity extends WizBaseActivity implements WizTemplatesListener {
	/**
	 * Request code that startForResult uses when launching this screen.
	 */
	public static final int ACTIVITY_ID = WizMisc.getActivityId();
	private RecyclerView templateListView;
	private RecyclerView advanceListView;
	/**
	 * Replaced on every template callback; the template click handler calls notifyDataSetChanged
	 * on whichever adapter is current.
	 */
	private TemplatesAdapter mTemplateAdapter;

	public class FeatureAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {
		private Context context;
		private List<WizAdvanceFeature> features;
		private static final int VIEW_TYPE_FEATURE = 0;
		private static final int VIEW_TYPE_INTRO = 1;

		public FeatureAdapter(Context context, List<WizAdvanceFeature> features) {
			this.context = context;
			this.features = features;
			// Mutates the caller's list by appending an intro-only entry, so the item count is the
			// feature count plus one. For example, 4 features give 5 rows, and position 4 is the
			// intro.
			features.add(getIntroFeature());
		}

		@Override
		public int getItemCount() {
			return features.size();
		}

		@Override
		public int getItemViewType(int position) {
			return position == features.size() - 1 ? VIEW_TYPE_INTRO : VIEW_TYPE_FEATURE;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			WizAdvanceFeature feature = features.get(position);
			// The intro row gets text and a background only. It has no tag or click listener, so
			// taps on it do nothing.
			if (position == features.size() - 1) {
				// intro
				holder.intro.setText(feature.intro);
				holder.itemView.setBackgroundResource(R.drawable.selector_common_white_item);
			} else {
				holder.icon.setImageResource(feature.icon);
				holder.title.setText(feature.title);
				holder.intro.setVisibility(View.VISIBLE);
				holder.intro.setText(getString(R.string.rmb, feature.price));
				holder.button.setOnClickListener(this);
				holder.button.setText(feature.got ? R.string.have_buy : R.string.buy);

				holder.itemView.setOnClickListener(this);

				// The feature is tagged on both the row and its button so that onClick can recover
				// it from whichever view was tapped.
				holder.itemView.setTag(feature);
				holder.button.setTag(feature);
			}
		}

		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag != null) {
				final WizAdvanceFeature feature = (WizAdvanceFeature) tag;
				// A button tap on an unowned feature opens the buy dialog, and a button tap on an
				// owned feature does nothing. A tap on the row itself opens the preview page using
				// the feature's title string.
				if (v.getId() == R.id.templateButton) {
					if (!feature.got) {
						PayHelper.PayCallback payCallback = new PayCallback() {
							@Override
							public void onPayFailed(PayGoods goods, String errMsg) {
								super.onPayFailed(goods, errMsg);
							}

							@Override
							public void onPaySuccess(PayGoods goods) {
								super.onPaySuccess(goods);
								// Reloading builds a fresh FeatureAdapter, so the bought feature's
								// button now shows have_buy.
								initAdvanceFeatures();
							}
						};
						WizDialogHelper.showBuyFeatureDialog(WizStoreActivity.this, payCallback, feature);
					}
				} else {
					WizStoreActivity.this.startViewPreView(feature.preViewUrl, context.getString(feature.title));
				}
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view;
			if (viewType == VIEW_TYPE_FEATURE)
				view = LayoutInflater.from(context).inflate(R.layout.list_item_tempalte, parent, false);
			else
				view = LayoutInflater.from(context).inflate(R.layout.safety_settings_intro, parent, false);
			return new ViewHolder(view);
		}

	}

	/**
	 * Two fixed pages backed by the RecyclerViews from initViewPager: position 0 is the template
	 * list and position 1 is the feature list. instantiateItem returns the view itself as the page
	 * key, which is why isViewFromObject is a plain identity check.
	 */
	private class StorePagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			RecyclerView view = position == 0 ? templateListView : advanceListView;
			container.removeView(view);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return position == 0 ? WizStoreActivity.this.getString(R.string.templetes) : WizStoreActivity.this
					.getString(R.string.features);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			RecyclerView view = position == 0 ? templateListView : advanceListView;
			container.addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store);
		// Registered before init because init asks for templates, and those results come back
		// through this listener.
		WizEventsCenter.addTemplatesListener(this);
		init();
	}

	/**
	 * initViewPager must run before initData because the data callbacks set adapters on the list
	 * views it creates.
	 */
	private void init() {
		sendTemplatePageViewedMsg();
		initActionbar();
		initUpdateVip();
		initViewPager();
		initData();
	}

	private void initActionbar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.store);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	private void initData() {
		initTemplatesData();
		initAdvanceFeatures();
	}

	/**
	 * The work step checks ownership of the four feature keys for the current user and builds the
	 * list in a fixed order. onEnd then creates a new adapter, so calling this again after a
	 * purchase fully refreshes the page.
	 */
	private void initAdvanceFeatures() {
		WizSimpleAction action = new WizSimpleAction() {

			@Override
			public Object work(WizAsyncActionThread thread, Object sender) throws Exception {
				String userId = WizAccountSettings.getUserId(WizStoreActivity.this);
				boolean shareLinkGot = WizMisc.isAdvanceFeatureGot("advanced_share_link", userId);
				boolean nightModeGot = WizMisc.isAdvanceFeatureGot("advanced_night_mode", userId);
				boolean encryptGot = WizMisc.isAdvanceFeatureGot("advanced_encrypt_note", userId);
				boolean remindersGot = WizMisc.isAdvanceFeatureGot("advanced_add_remind", userId);

				List<WizAdvanceFeature> features = new ArrayList<WizObject.WizAdvanceFeature>();
				WizAdvanceFeature shareLinkFeature = generateShareLink(shareLinkGot);
				WizAdvanceFeature nightModeFeature = generateNightMode(nightModeGot);
				WizAdvanceFeature encryptNoteFeature = generateEncrypt(encryptGot);
				WizAdvanceFeature remindersFeature = generateReminders(remindersGot);
				features.add(shareLinkFeature);
				features.add(nightModeFeature);
				features.add(encryptNoteFeature);
				features.add(remindersFeature);
				return features;
			}

			@Override
			public void onEnd(Object sender, Object result) {
				// The cast holds because work always returns an ArrayList of features.
				List<WizAdvanceFeature> features = (List<WizAdvanceFeature>) result;
				FeatureAdapter adapter = new FeatureAdapter(WizStoreActivity.this, features);
				advanceListView.setAdapter(adapter);
			}
		};
		WizAsyncAction.startAsyncAction(null, action);
	}

	/**
	 * Price comes from system settings for the feature's key. The other arguments are the key,
	 * icon, preview link, title, ownership flag and a second string resource. The three sibling
	 * builders below follow the same pattern with their own keys.
	 */
	public static WizAdvanceFeature generateShareLink(boolean got) {
		int price = WizSystemSettings.getAdvanceFeaturePrice("advanced_share_link");
		return new WizAdvanceFeature("advanced_share_link", R.drawable.store_share_link, "http://www.notesapp.example/android-share-link",
				R.string.store_share_link, price, got, R.string.preview_share_link);

	}

	public static WizAdvanceFeature generateNightMode(boolean got) {
		int price = WizSystemSettings.getAdvanceFeaturePrice("advanced_night_mode");
		return new WizAdvanceFeature("advanced_night_mode", R.drawable.store_share_link, "http://www.notesapp.example/android_night_mode",
				R.string.store_night_mode, price, got, R.string.preview_night_mode);

	}

	public static WizAdvanceFeature generateEncrypt(boolean got) {
		int price = WizSystemSettings.getAdvanceFeaturePrice("advanced_encrypt_note");
		return new WizAdvanceFeature("advanced_encrypt_note", R.drawable.store_share_link, "http://www.notesapp.example/android_encryption",
				R.string.store_encrypt_doc, price, got, R.string.preview_encrypt_doc);

	}

	public static WizAdvanceFeature generateReminders(boolean got) {
		int price = WizSystemSettings.getAdvanceFeaturePrice("advanced_add_remind");
		return new WizAdvanceFeature("advanced_add_remind", R.drawable.store_share_link, "http://www.notesapp.example/android_reminders",
				R.string.remind_note_reminders, price, got, R.string.remind_click_for_more);

	}

	/**
	 * An entry with only its intro text set, which FeatureAdapter appends as its final row.
	 */
	public static WizAdvanceFeature getIntroFeature() {
		WizAdvanceFeature testData = new WizAdvanceFeature();
		testData.intro = R.string.store_feature_intro;
		return testData;
	}

	/**
	 * Returns nothing. Template lists reach this screen only through onGetLocalTemplates and
	 * onGetServerTemplates.
	 */
	private void initTemplatesData() {
		WizTemplateMisc.getLocalTemplateAndServerTemplate();

	}

	private void initUpdateVip() {
		View button = findViewById(R.id.storeHeadBtn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpgradeVIPActivity.startForResult(WizStoreActivity.this);
			}
		});
	}

	private void initViewPager() {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		templateListView = new RecyclerView(this);
		templateListView.setLayoutParams(params);
		templateListView.setLayoutManager(new LinearLayoutManager(this));
		advanceListView = new RecyclerView(this);
		advanceListView.setLayoutParams(params);
		advanceListView.setLayoutManager(new LinearLayoutManager(this));

		ViewPager viewPager = (ViewPager) findViewById(R.id.storePager);
		StorePagerAdapter storePagerAdapter = new StorePagerAdapter();
		viewPager.setAdapter(storePagerAdapter);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.storeTab);
		tabLayout.setSelectedTabIndicatorHeight(5);
		tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#ff448aff"));
		tabLayout.setupWithViewPager(viewPager);
	}

	private void sendTemplatePageViewedMsg() {
		// Runs only while the template indicator should show. It records the page as viewed and
		// broadcasts that, so other listeners can react.
		if (WizLocalMisc.shouldShowTemplateIndicator()) {
			WizSystemSettings.setTemplatePageViewed(true);
			WizEventsCenter.sendPageViewedMessage(Page.WizTemplate);
		}
	}

	/**
	 * The download check comes first, so a template that is not downloaded shows "download" even
	 * if it is the default. A downloaded template shows "default" or "set as default".
	 */
	private static void setBtnText(Button templateButton, WizTemplate template) {
		if (!template.isTemplateDownloaded()) {
			templateButton.setText(R.string.download);
		} else if (template.isDefaultTemplate()) {
			templateButton.setText(R.string.default_text);
		} else {
			templateButton.setText(R.string.set_as_default_template);
		}
	}

	/**
	 * This screen reports RESULT_OK back to the caller when a template is made the default.
	 */
	public static void startForResult(Activity activity) {
		Intent intent = new Intent(activity, WizStoreActivity.class);
		activity.startActivityForResult(intent, ACTIVITY_ID);
	}

	/**
	 * Shared by both adapters and every row layout. Bind code reads only the views that its row
	 * type uses.
	 */
	private class ViewHolder extends RecyclerView.ViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView intro;
		public Button button;

		public ViewHolder(View itemView) {
			super(itemView);
			button = (Button) itemView.findViewById(R.id.templateButton);
			title = (TextView) itemView.findViewById(R.id.templateTitle);
			icon = (ImageView) itemView.findViewById(R.id.templateIcon);
			intro = (TextView) itemView.findViewById(R.id.templateIntro);
		}
	}

	public class TemplatesAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {
		private Activity activity;
		private List<WizTemplate> mTemplates;
		private final static int VIEW_TYPE_TEMPLATE = 1;
		private final static int VIEW_TYPE_HOW_TO_USE = 2;

		/**
		 * Like FeatureAdapter, this mutates the given list by appending a how-to-use entry that
		 * has only a preview link. That entry's position is always the last one.
		 */
		public TemplatesAdapter(Activity activity, List<WizTemplate> templates) {
			this.activity = activity;

			WizTemplate howToUseTemplate = new WizTemplate();
			howToUseTemplate.previewLink = "http://blog.notesapp.example/ios-templates";
			templates.add(howToUseTemplate);
			this.mTemplates = templates;
		}

		@Override
		public int getItemCount() {
			return mTemplates.size();
		}

		@Override
		public int getItemViewType(int position) {
			return position == mTemplates.size() - 1 ? VIEW_TYPE_HOW_TO_USE : VIEW_TYPE_TEMPLATE;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			WizTemplate template = mTemplates.get(position);
			// The how-to-use row responds only to row clicks, which open its preview link.
			if (position == mTemplates.size() - 1) {
				holder.itemView.setOnClickListener(this);
				holder.itemView.setTag(template);
			} else {
				holder.intro.setVisibility(View.VISIBLE);
				holder.intro.setText(template.getPriceString());
				holder.title.setText(template.name);
				if (template.getIconImg().exists()) {
					Bitmap bitmap = ImageUtil.getBitmap(template.getIconImg().getAbsolutePath());
					holder.icon.setImageBitmap(bitmap);
				} else {
					holder.icon.setImageResource(R.drawable.icon_template_default);
				}

				// The current default's button is disabled so it cannot be selected again.
				holder.button.setEnabled(!template.isDefaultTemplate());
				setBtnText(holder.button, template);
				holder.button.setOnClickListener(this);
				holder.button.setTag(template);

				holder.itemView.setOnClickListener(this);
				holder.itemView.setTag(template);
			}
		}

		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag != null) {
				final WizTemplate template = (WizTemplate) tag;
				if (v.getId() == R.id.templateButton) {
					// The button acts in this order: without permission it opens the buy dialog,
					// if not yet downloaded it downloads, and if not the default it becomes the
					// default. Setting a default reports RESULT_OK, updates the floating button
					// and redraws every row so the previous default's button is enabled again.
					if (!template.hasPermissionToUse()) {
						PayHelper.PayCallback payCallback = new PayCallback() {
							@Override
							public void onPayFailed(PayGoods goods, String errMsg) {
								super.onPayFailed(goods, errMsg);
							}

							@Override
							public void onPaySuccess(PayGoods goods) {
								super.onPaySuccess(goods);
								// Reloading templates leads to the listener callbacks, which
								// install a new adapter.
								initTemplatesData();
							}
						};
						WizDialogHelper.showBuyTemplateDialog(WizStoreActivity.this, payCallback, template);
					} else if (!template.isTemplateDownloaded()) {
						downloadTemplate((Button) v, template);
					} else if (!template.isDefaultTemplate()) {
						template.setAsDefaultTemplate();
						setBtnText((Button) v, template);
						WizStoreActivity.this.setResult(RESULT_OK);
						WizFloatingButtonBaseActivity.updateFloatingActionButton(WizStoreActivity.this);
						mTemplateAdapter.notifyDataSetChanged();
					}
				} else {
					// Matches the how-to-use entry by identity with the last list element; that
					// row gets a fixed title, while other rows use the template name.
					String title = template == mTemplates.get(mTemplates.size() - 1) ? getString(R.string.how_to_use_template) : template.name;
					WizStoreActivity.this.startViewPreView(template.previewLink, title);
				}
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view;
			if (viewType == VIEW_TYPE_HOW_TO_USE)
				view = LayoutInflater.from(activity).inflate(R.layout.list_item_template_how_to_use, parent, false);
			else
				view = LayoutInflater.from(activity).inflate(R.layout.list_item_tempalte, parent, false);
			return new ViewHolder(view);
		}

	}

	public void startViewPreView(String url, String title) {
		WebViewActivity.start(this, title, url);
	}

	public void downloadTemplate(final Button templateButton, final WizTemplate template) {
		// The button stays disabled while the download runs to block repeat taps. Both onEnd and
		// onException re-enable it and recompute its text from the template's current state.
		templateButton.setEnabled(false);
		WizSimpleAction action = new WizSimpleAction() {
			@Override
			public Object work(WizAsyncActionThread thread, Object sender) throws Exception {
				WizTemplateMisc.downloadTemplate(template);
				return null;
			}

			@Override
			public void onEnd(Object sender, Object result) {
				templateButton.setEnabled(true);
				setBtnText(templateButton, template);
			}

			@Override
			public void onException(Object sender, Exception e) {
				templateButton.setEnabled(true);
				setBtnText(templateButton, template);
			}
		};
		WizAsyncAction.startAsyncAction(null, action);
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy so that template callbacks stop reaching this
		// activity.
		WizEventsCenter.removeTemplatesListener(this);
		super.onDestroy();
	}

	@Override
	public void onGetLocalTemplates(List<WizTemplate> templates) {
		// Each callback wraps the list it receives, which also gets a how-to-use row appended, in
		// a new adapter that replaces the previous one. The local list and the server list are
		// each shown in turn as they arrive.
		mTemplateAdapter = new TemplatesAdapter(this, templates);
		templateListView.setAdapter(mTemplateAdapter);
	}

	@Override
	public void onGetServerTemplates(List<WizTemplate> templates) {
		mTemplateAdapter = new TemplatesAdapter(this, templates);
		templateListView.setAdapter(mTemplateAdapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		// Up finishes the screen, and the item is still passed to the superclass.
		return super.onOptionsItemSelected(item);
	}
}
