/*
 * Feeds @-mention suggestions of group members into an AutoCompleteTextView. Its filter inspects
 * the character just typed before the cursor. An "@" loads every member from the account database,
 * later characters narrow the list by the accumulated search text, and a space ends the mention.
 * Indices kept in the adapter remember where the "@" and the search text sit. getItem uses them to
 * splice the chosen alias into the full text, and getNextPosition tells where the cursor belongs
 * afterwards. Rows show a cached avatar or a default one. As an avatar listener, the adapter
 * repaints visible rows when their avatar finishes downloading.
 */
package cn.lormeza.note.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormeza.note.R;
import cn.lormeza.sdk.api.WizAvatarCache;
import cn.lormeza.sdk.api.WizEventsCenter;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;

import java.util.ArrayList;

public class AtBizMemberAdapter extends BaseAdapter implements WizEventsCenter.WizAvatarListener,Filterable {
	private WizDatabase mBizUsersDb;
	private Context mContext;
	private ListView mBizMemberList;
	/**
	 * Replaced wholesale by publishResults; getCount and getView read whatever list is current.
	 */
	private ArrayList<WizObject.BizGroupUser> mBizMembers = new ArrayList<WizObject.BizGroupUser>();
	private AutoCompleteTextView mBizMemberTip;

	private class ViewHolder {
		View userIcon;
		TextView userIdView;
		TextView userName;
		String userId;
	}

	public AtBizMemberAdapter(Context context,
			AutoCompleteTextView bizMemberTip) {
		this.mContext = context;

		WizEventsCenter.addAvatarListener(this);

		String userId = WizAccountSettings.getUserId(context);
		mBizUsersDb = WizDatabase.getDb(context, userId, null);

		this.mBizMemberTip = bizMemberTip;
	}

	public int getNextPosition() {
		// The position is the "@" index plus 1 plus the length of the alias and trailing space
		// recorded by the most recent getItem call; see the example in getItem.
		return mStartIndex + 1 + mCurrentNameLength;
	}

	@Override
	public int getCount() {
		return mBizMembers.size();
	}

	@Override
	public Object getItem(int position) {
		String name = mBizMembers.get(position).alias + " ";

		String textStr = mBizMemberTip.getText().toString();
		// For example, with text "hi @jo x", mStartIndex 3 (the "@") and mEndIndex 5 (the "o"),
		// choosing "John" gives "hi @" + "John " + " x". mCurrentNameLength becomes 5, so
		// getNextPosition returns 9, just after "John ".
		textStr = textStr.substring(0, mStartIndex + 1) + name
				+ textStr.substring(mEndIndex + 1); // 移除@后的搜索文字，添加选中人名
		mCurrentNameLength = name.length();

		return textStr;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The first parent seen is kept so that onAvatarDownloaded can walk the rows currently on
		// screen.
		if (mBizMemberList == null)
			mBizMemberList = (ListView) parent;

		WizObject.BizGroupUser bizUser = mBizMembers.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.list_item_at_biz_member_tip, null);
			holder = new ViewHolder();
			holder.userIcon = convertView.findViewById(R.id.at_biz_member_tip_icon);
			holder.userIdView = (TextView) convertView
					.findViewById(R.id.at_biz_member_tip_id);
			holder.userName = (TextView) convertView
					.findViewById(R.id.at_biz_member_tip_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.userIdView.setText(bizUser.userId);
		holder.userName.setText(bizUser.alias);
		// The user id is stored in the holder because onAvatarDownloaded matches rows by it, not
		// by position.
		holder.userId = bizUser.userId;

		WizObject.WizAvatar avatar = WizAvatarCache.getAvatar(mContext,
				WizAccountSettings.getUserId(mContext), bizUser.userId);
		Bitmap bitmap = null;
		if (avatar == null) {
			//本地不存在头像，则读取已有默认头像
			BitmapDrawable bmpDraw = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.default_user_avatar_light);
			bitmap = bmpDraw.getBitmap();
		} else {
			bitmap = avatar.bitmap;
		}
		Drawable anyPic = new BitmapDrawable(mContext.getResources(), bitmap);
		holder.userIcon.setBackgroundDrawable(anyPic);
		return convertView;
	}

	@Override
	public void onAvatarDownloaded(WizObject.WizAvatar avatar) {
		if (mBizMemberList == null)
			return;
		// Only attached child views are updated; rows bound later go through getView again.
		final int visibleCount = mBizMemberList.getChildCount();
		for (int i = 0; i < visibleCount; i++) {
			ViewHolder holder = (ViewHolder) mBizMemberList.getChildAt(i)
					.getTag();
			if (TextUtils.equals(avatar.userId,holder.userId)) {
				holder.userIcon.setBackgroundDrawable(new BitmapDrawable(
						mContext.getResources(), avatar.bitmap));
			}
		}
	}

	/**
	 * mStartIndex marks the "@", and mEndIndex the last character of the search text after it.
	 * Both are indices into the text field.
	 */
	private int mCurrentNameLength;
	private int mStartIndex;
	private int mEndIndex;
	private BizMemberFilter mFilter;

	private class BizMemberFilter extends Filter {

		private boolean mIsTipShow;
		private StringBuilder mTextSearch;

		@Override
		protected FilterResults performFiltering(CharSequence arg0) {
			FilterResults results = new FilterResults();
			String textStr = mBizMemberTip.getEditableText().toString();
			// @从前一个字符开始，因为当前光标停留在@之后，所以变换之前移动到@的position
			int currentPosition = mBizMemberTip.getSelectionStart() - 1;
			if (currentPosition < 0) {
				return null;
			}
			// 若紧接着当前@后的搜索文字继续输入，则扩展结束位置；否则重置起止位置
			if (mIsTipShow == true && currentPosition == mEndIndex + 1) {
				mEndIndex = currentPosition;
			} else {
				mIsTipShow = false;
				mStartIndex = currentPosition;
				mEndIndex = currentPosition;
			}
			// The single character just typed decides the branch: "@" opens, a space closes, and
			// anything else extends the search while a mention is open.
			String nextUp = textStr.charAt(currentPosition) + "";
			if ("@".equals(nextUp)) {
				mIsTipShow = true;
				mTextSearch = new StringBuilder();
				mStartIndex = currentPosition;
				ArrayList<WizObject.BizGroupUser> members = mBizUsersDb.getAllBizGroupUsers();
				if (members.size() > 0) {
					results.values = members;
					results.count = members.size();
					return results;
				}
			}
			// A space closes the mention, and the empty result makes publishResults invalidate the
			// list.
			if (" ".equals(nextUp)) {
				mIsTipShow = false;
				mStartIndex = currentPosition;
				mEndIndex = currentPosition;
				results.values = new ArrayList<WizObject.BizGroupUser>();
				results.count = 0;
				return results;
			}
			if (mIsTipShow) {
				mTextSearch.append(nextUp);
				results.values = mBizUsersDb.getBizGroupUsers(mTextSearch
						.toString());
				results.count = ((ArrayList<?>) results.values).size();
				return results;
			}
			// Returning null keeps the previous suggestions, because publishResults ignores null
			// results.
			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence ss, FilterResults results) {
			if (results != null) {
				mBizMembers = (ArrayList<WizObject.BizGroupUser>) results.values;
				if (mBizMembers.size() > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}

	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new BizMemberFilter();
		}
		return mFilter;
	}

}
