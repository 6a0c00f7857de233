/*
 * Displays an array of key/value rows in a list, together with the row model. Each WizKeyValue
 * holds an optional icon, key text, an optional value, optional extra text and a flag for the
 * right arrow. getView inflates list_item_key_value only when it gets no recycled view, caches the
 * child views in a ViewHolder, and then sets every part's visibility and content from the item.
 * Row ids come from each item's id.
 */
package cn.lormeza.note.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormeza.note.R;

public class WizCommonAdapter {

	/**
	 * keyValue适配器
	 * 
	 */
	public static class WizKeyValueArrayAdapter extends BaseAdapter {
		protected Context mContext;
		WizKeyValue[] mElements;
		LayoutInflater mInflater;
		
		private Drawable mMoreButtonBackgroundDrawable;

		public WizKeyValueArrayAdapter(Context context,
				WizKeyValue[] elements) {
			this.mContext = context;
			// The array is kept by reference, not copied, and the adapter itself never signals
			// changes to it.
			this.mElements = elements;
			this.mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Loaded once and shared by the more-button of every row.
			mMoreButtonBackgroundDrawable = context.getResources().getDrawable(
					R.drawable.widget_arrow_right);
		}

		@Override
		public int getCount() {
			return mElements.length;
		}

		@Override
		public Object getItem(int position) {
			return mElements[position];
		}

		@Override
		public long getItemId(int position) {
			// With the Context constructors this is the key's string resource id, so two rows
			// built with the same key resource share an id.
			return mElements[position].id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A null convertView means a fresh row whose holder is built once; a recycled row
			// reuses the holder stored in its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_key_value,
						null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.iconView = (ImageView) convertView.findViewById(R.id.img_key_value_icon);
				holder.keyView = (TextView) convertView
						.findViewById(R.id.tv_key_value_key);
				holder.valueView = (TextView) convertView
						.findViewById(R.id.tv_key_value_value);
				holder.moreButtonView = (TextView) convertView
						.findViewById(R.id.tv_key_value_more);
				holder.divider = convertView.findViewById(R.id.divider);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			WizKeyValue item = (WizKeyValue) getItem(position);

			// iconId 0 means no icon, and the icon view is removed from the layout.
			if (item.iconId == 0) {
				holder.iconView.setVisibility(View.GONE);
			}else {
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(item.iconId);
			}
			holder.keyView.setText(item.key);

			// A null or empty value hides the value view.
			if (TextUtils.isEmpty(item.value)) {
				holder.valueView.setVisibility(View.GONE);
			} else {
				holder.valueView.setText(item.value);
				holder.valueView.setVisibility(View.VISIBLE);
			}

			// For example, with enableMoreButton false and att set to "3", the view shows "3" with
			// no arrow. INVISIBLE rather than GONE keeps the view's space when it is hidden.
			if (item.enableMoreButton || !TextUtils.isEmpty(item.att)) {
				holder.moreButtonView.setVisibility(View.VISIBLE);
			} else {
				holder.moreButtonView.setVisibility(View.INVISIBLE);
			}

			// The drawable and text are set on every bind because a recycled row still carries the
			// previous row's state.
			if (item.enableMoreButton) {
				holder.moreButtonView.setCompoundDrawablesWithIntrinsicBounds(
						null, null, mMoreButtonBackgroundDrawable, null);
			} else {
				holder.moreButtonView.setCompoundDrawablesWithIntrinsicBounds(
						null, null, null, null);
			}
			if (!TextUtils.isEmpty(item.att)) {
				holder.moreButtonView.setText(item.att);
			} else {
				holder.moreButtonView.setText("");
			}
			// Only the last row hides its divider.
			if (position == mElements.length - 1) {
				holder.divider.setVisibility(View.GONE);
			} else {
				holder.divider.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		/**
		 * Caches the looked-up child views so that rebinding a recycled row skips findViewById.
		 */
		private static class ViewHolder {
			ImageView iconView;
			TextView keyView;
			TextView valueView;
			TextView moreButtonView;
			View divider;
		}
	}

	/** keyvalue对象 */
	public static class WizKeyValue {
		/** keyid */
		public int id;
		
		/** 默认图标ID */
		public int iconId;
		/** key */
		public String key;
		/** value */
		public String value;
		/** 附加信息 */
		public String att;
		/** 是否启用按钮 */
		boolean enableMoreButton;
		
		/**
		 * 
		 * @param context
		 * @param iconId
		 *            图标
		 * @param id
		 *            关联id, 同时是 key 的资源id
		 * @param value
		 *            value
		 * @param att
		 *            附加信息
		 * @param enableMoreButton
		 *            启用按钮
		 */
		public WizKeyValue(Context context, int iconId, int id,
				String value, String att,
				boolean enableMoreButton) {
			super();
			this.id = id;
			this.iconId = iconId;
			// The key text is read from the resource named by id, so id must be a valid string
			// resource.
			this.key = context.getString(id);
			this.value = value;
			this.att = att;
			this.enableMoreButton = enableMoreButton;
		}

		/**
		 * 
		 * @param context
		 * @param keyStringId
		 *            key 的资源id
		 * @param value
		 *            value
		 * @param enableMoreButton
		 *            启用按钮
		 */
		public WizKeyValue(Context context, int keyStringId, String value,
				 boolean enableMoreButton) {
			super();
			this.id = keyStringId;
			// This constructor leaves out the icon and the extra text, so the more-button shows
			// only when enableMoreButton is set.
			this.iconId = 0;
			this.key = context.getString(keyStringId);
			this.value = value;
			this.att = null;
			this.enableMoreButton = enableMoreButton;
		}
		
		/**
		 * 
		 * @param id
		 *            关联id
		 * @param iconId
		 *            图标
		 * @param keyString
		 *            key
		 * @param value
		 *            value
		 * @param att
		 *            附加信息
		 * @param enableMoreButton
		 *            启用按钮
		 */
		public WizKeyValue(int id,int iconId,
				String keyString, String value, String att,
				boolean enableMoreButton) {
			super();
			this.id = id;
			this.iconId = iconId;
			// Here the key text is given directly, so id need not be a resource and only feeds
			// getItemId.
			this.key = keyString;
			this.value = value;
			this.att = att;
			this.enableMoreButton = enableMoreButton;
		}
		
	}
}
