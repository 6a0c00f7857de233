/*
 * Tablet version of the account-home messages screen: a list of message categories sits next to
 * the message list, with an empty-state panel for when there is nothing to show. Tapping a
 * category goes through MessageCategoryAdapter.setCurrentId, which redraws the old and new rows in
 * place. It then maps the category's string resource id to a MessageFilter and hands it to
 * refreshFilerAndMessage. refreshMessages stores nothing itself; it reads the shared mFilter and
 * either builds the message list through WizMessagesView on first use or asks the existing adapter
 * to reload. Every view lookup goes through mMessagesView, so it must already be inflated before
 * initMessagesView runs.
 */
package cn.lormeza.note.tablet;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormeza.note.R;
import cn.lormeza.note.fragment.AccountHomeMessagesBaseFragment;
import cn.lormeza.note.sdk.ResourceUtils;
import cn.lormeza.note.sdk.WizMessagesView;
import cn.lormeza.note.sdk.WizMessagesView.MessageAdapter;
import cn.lormeza.note.sdk.WizMessagesView.MessageFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AccountHomeMessagesTabletFragment extends AccountHomeMessagesBaseFragment {

    /**
     * Starts at ALL to match the adapter's initial highlighted category, so the first load and the
     * highlighted row agree.
     */
    private MessageFilter mFilter = MessageFilter.ALL;
    private TextView mNoMessageTitle;
    private TextView mNoMessageContent;
    private ImageView mNoMessageIcon;
    private View mNoMessageLayout;
    private ListView mMessagesList;
    /**
     * Category list; getViewHolderByObjectGuid scans its current child views to find the row to
     * redraw.
     */
    private ListView mMessageCategory;

    public static AccountHomeMessagesTabletFragment newInstance(boolean pin) {
        return newInstance(pin, AccountHomeMessagesTabletFragment.class);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
         // attachToRoot is false, so the inflated view is returned detached and the caller adds it
         // to the parent.
         return inflater.inflate(R.layout.fragment_account_home_messages_tablet, parent, false);
    }

    @Override
    protected void initMessagesView() {
        initMessagesContent();
        initMessagesCategory();
    }

    @Override
    public void refreshMessagesData() {
        // Reloads with whatever filter is currently stored in mFilter.
        refreshMessages();
    }

    private void initMessagesCategory() {
        mMessageCategory = (ListView) mMessagesView.findViewById(R.id.tablet_message_category);
        MessageCategoryAdapter adapter = new MessageCategoryAdapter();
        mMessageCategory.setAdapter(adapter);
        // Each tap goes through setCurrentId, which ignores taps on the category that is already
        // selected.
        mMessageCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MessageCategoryAdapter adapter = (MessageCategoryAdapter) parent.getAdapter();
                MessageCategoryItem item = (MessageCategoryItem) adapter.getItem(position);
                adapter.setCurrentId(item);
            }
        });
    }

    private void initMessagesContent() {
        mMessagesList = (ListView) mMessagesView.findViewById(R.id.account_home_messages_list);
        mMessagesList.setOnItemClickListener(this);
        // Long-pressing a message opens the context menu supplied by this fragment.
        registerForContextMenu(mMessagesList);
        initNoMessageLayout();
    }

    private void initNoMessageLayout() {
        mNoMessageLayout = mMessagesView.findViewById(R.id.account_home_messages_no_message);
        mNoMessageLayout.setEnabled(false);
        mNoMessageIcon = (ImageView) mMessagesView.findViewById(R.id.account_home_messages_no_message_icon);
        mNoMessageTitle = (TextView) mMessagesView.findViewById(R.id.account_home_messages_no_message_title);
        mNoMessageContent = (TextView) mMessagesView.findViewById(R.id.account_home_messages_no_message_detail);
    }

    private void refreshMessages() {
        // Pending notifications are cancelled on every refresh, including the first one.
        cancelAllNotification();
        WizMessagesView.MessageAdapter adapter = getCurrentMessageAdapter();
        // A null adapter means the list has never been populated, so WizMessagesView creates it
        // with the current filter and this fragment; later refreshes reuse that adapter and only
        // swap the filter.
        if (adapter == null) {
            WizMessagesView.initMessageList(mHomeActivity, mMessagesList, mFilter, this);
        } else {
            adapter.refreshData(mFilter);
        }
    }

    @Override
    protected ListView getCurrentMessageListView() {
        return mMessagesList;
    }

    @Override
    protected MessageAdapter getCurrentMessageAdapter() {
        // Returns null until the first initMessageList call has set an adapter; the cast expects
        // the list to hold a MessageAdapter.
        return (MessageAdapter) getCurrentMessageListView().getAdapter();
    }

    @Override
    protected MessageAdapter getMessageAdapter(ListView listView) {
        return (MessageAdapter) listView.getAdapter();
    }

    /**
     * Called only from setCurrentId; the filter is stored before the refresh because
     * refreshMessages reads it.
     */
    private void refreshFilerAndMessage(MessageFilter filter) {
        mFilter = filter;
        refreshMessages();
    }

    @Override
    protected void showMessages(MessageFilter msgFilter) {
        // Only hides the empty-state panel; the message list itself is left as it is.
        mNoMessageLayout.setVisibility(View.GONE);
    }

    @Override
    protected void showNoMessageTip(MessageFilter msgFilter) {
        // UNREAD gets its own icon and title with a blank detail line; every other filter shares
        // the generic "no messages" icon and texts.
        if (msgFilter == MessageFilter.UNREAD) {
            // 没有未读消息
            mNoMessageIcon.setImageResource(R.drawable.icon_no_new_messages);
            mNoMessageTitle.setText(R.string.no_unread_messages);
            mNoMessageContent.setText("");
        } else {
            mNoMessageIcon.setImageResource(R.drawable.icon_no_messages);
            mNoMessageTitle.setText(R.string.no_message_title);
            mNoMessageContent.setText(R.string.no_message_content);
        }
        mNoMessageLayout.setVisibility(View.VISIBLE);
    }

    /**
     * One row of the category list; strResId doubles as the category's identity, and name is
     * resolved through getString when the item is built, so the fragment must be attached to a
     * context at that point.
     */
    private class MessageCategoryItem {

        private String name;
        private int strResId;
        private int drawableId;
        private int pressedDrawablId;

        MessageCategoryItem(int nameResId, int drawableId, int pressedDrawableId){
            this.name = getString(nameResId);
            this.strResId = nameResId;
            this.drawableId = drawableId;
            this.pressedDrawablId = pressedDrawableId;
        }

        public String getName() {
            return name;
        }

        public int getStrId() {
            return strResId;
        }

        public int getDrawableId() {
            return drawableId;
        }

        public int getPressedDrawableId() {
            return pressedDrawablId;
        }
    }

    /**
     * Fixed list of five categories; mCurrentId holds the string resource id of the highlighted
     * one, and mDataHelper maps each id back to its item.
     */
    private class MessageCategoryAdapter extends BaseAdapter {

        private List<MessageCategoryItem> mData;
        /**
         * Lets setCurrentId find the previously selected item from mCurrentId alone.
         */
        private HashMap<Integer, MessageCategoryItem> mDataHelper;
        private int mCurrentId;

        MessageCategoryAdapter() {
            super();
            // The "all messages" category is highlighted first, matching the initial ALL filter.
            mCurrentId = R.string.message_type_all_messages;
            mData = new ArrayList<>();
            mDataHelper = new HashMap<>();
            mData.add(new MessageCategoryItem(
                    R.string.message_type_all_messages,
                    R.drawable.tablet_message_type_all,
                    R.drawable.tablet_message_type_all_pressed));
            // The unread category reuses the same drawables as the comments category.
            mData.add(new MessageCategoryItem(
                    R.string.message_type_unread_messages,
                    R.drawable.tablet_message_type_comments,
                    R.drawable.tablet_message_type_comments_pressed));
            mData.add(new MessageCategoryItem(
                    R.string.message_type_refer_to_me,
                    R.drawable.tablet_message_type_refer,
                    R.drawable.tablet_message_type_refer_pressed));
            mData.add(new MessageCategoryItem(
                    R.string.message_type_edit,
                    R.drawable.tablet_message_type_edit,
                    R.drawable.tablet_message_type_edit_pressed));
            mData.add(new MessageCategoryItem(
                    R.string.message_type_comments,
                    R.drawable.tablet_message_type_comments,
                    R.drawable.tablet_message_type_comments_pressed));
            // Keyed by string resource id; all five ids are distinct, so no entry overwrites
            // another.
            for (MessageCategoryItem item : mData) {
                mDataHelper.put(item.getStrId(), item);
            }
        }

        /**
         * categoryGuid records which category's string id the recycled row currently shows, so
         * getViewHolderByObjectGuid can find the row for a given category.
         */
        private class ViewHolder {
            TextView categoryName;
            ImageView categoryIcon;
            View categoryIndicator;
            View categoryContainer;
            View categoryShadow;
            Integer categoryGuid;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler works from position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MessageCategoryItem item = (MessageCategoryItem)getItem(position);
            ViewHolder holder;
            // Standard holder reuse: child views are looked up only when a row is first inflated,
            // and recycled rows get theirs back from the tag.
            if (convertView == null) {
                convertView = View.inflate(mHomeActivity, R.layout.list_item_tablet_message_category, null);
                holder = new ViewHolder();
                holder.categoryContainer = convertView.findViewById(R.id.tablet_message_category_container);
                holder.categoryName = (TextView) convertView.findViewById(R.id.tablet_message_category_name);
                holder.categoryIcon = (ImageView) convertView.findViewById(R.id.tablet_message_category_icon);
                holder.categoryIndicator = convertView.findViewById(R.id.tablet_message_category_indicator);
                holder.categoryShadow = convertView.findViewById(R.id.tablet_message_category_shadow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Reset on each bind because a recycled row may previously have shown another
            // category.
            holder.categoryGuid = item.getStrId();
            holder.categoryName.setText(item.getName());
            holder.categoryName.setTag(item.getStrId());
            int itemId = item.getStrId();
            // Both branches set icon, colours and visibilities, so a recycled row never keeps the
            // previous row's highlight.
            if (mCurrentId == itemId) {
                showPressedStatus(item, holder);
            } else {
                showNormalStatus(item, holder);
            }
            return convertView;
        }

        private void showNormalStatus(MessageCategoryItem item, ViewHolder holder) {
            // A null holder means the row is not on screen; the next getView draws it correctly
            // from mCurrentId.
            if (holder == null) {
                return;
            }
            holder.categoryIcon.setImageResource(item.getDrawableId());
            // Colours come from theme attributes, so they follow the current theme.
            holder.categoryName.setTextColor(ResourceUtils.getColor(
                    getActivity(), R.attr.colorWizPrimaryText));
            holder.categoryContainer.setBackgroundColor(ResourceUtils.getColor(
                    getActivity(), R.attr.colorListParent));
            holder.categoryIndicator.setVisibility(View.INVISIBLE);
            holder.categoryShadow.setVisibility(View.VISIBLE);
        }

        private void showPressedStatus(MessageCategoryItem item, ViewHolder holder) {
            if (holder == null) {
                return;
            }
            // The selected row gets the pressed background, a visible indicator, no shadow, the
            // pressed icon and white text.
            holder.categoryContainer.setBackgroundColor(ResourceUtils.getColor(
                    getActivity(), R.attr.colorListParentPressed));
            holder.categoryIndicator.setVisibility(View.VISIBLE);
            holder.categoryShadow.setVisibility(View.GONE);
            holder.categoryIcon.setImageResource(item.getPressedDrawableId());
            holder.categoryName.setTextColor(Color.WHITE);
        }

        /**
         * Example: with "all messages" selected, tapping "edit" finds the all-messages row among
         * the visible children and draws it normally, sets mCurrentId to the edit id, draws the
         * edit row as pressed, then reloads with MessageFilter.EDIT.
         */
        public void setCurrentId(MessageCategoryItem item) {
            int resId = item.getStrId();
            if (mCurrentId == resId)
                return;
            // Must run before mCurrentId is overwritten, because the lookup uses the old id.
            ViewHolder old = getViewHolderByObjectGuid(mCurrentId);
            MessageCategoryItem oldItem = mDataHelper.get(mCurrentId);
            showNormalStatus(oldItem, old);
            mCurrentId = resId;
            ViewHolder current = getViewHolderByObjectGuid(mCurrentId);
            showPressedStatus(item, current);
            // The "refer to me" category maps to MessageFilter.NEWS; any id outside the five
            // leaves the filter and list as they were.
            switch (mCurrentId) {
                case R.string.message_type_all_messages:
                    refreshFilerAndMessage(MessageFilter.ALL);
                    break;
                case R.string.message_type_unread_messages:
                    refreshFilerAndMessage(MessageFilter.UNREAD);
                    break;
                case R.string.message_type_refer_to_me:
                    refreshFilerAndMessage(MessageFilter.NEWS);
                    break;
                case R.string.message_type_edit:
                    refreshFilerAndMessage(MessageFilter.EDIT);
                    break;
                case R.string.message_type_comments:
                    refreshFilerAndMessage(MessageFilter.COMMENT);
                    break;
                default:
                    break;
            }
        }

        /**
         * Only rows currently attached to the ListView are searched, so it returns null for a
         * category scrolled off screen; any exception during the scan is printed and also gives
         * null.
         */
        private ViewHolder getViewHolderByObjectGuid(Integer objectGuid) {
            try {
                int count = mMessageCategory.getChildCount();
                for (int i = 0; i < count; i++) {
                    View view = mMessageCategory.getChildAt(i);
                    Object tag = view.getTag();
                    if (tag != null && tag instanceof ViewHolder) {
                        ViewHolder holder = (ViewHolder) tag;
                        if (holder.categoryGuid != null && holder.categoryGuid.equals(objectGuid)) {
                            return holder;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
