/*
 * Shows a tablet list of messages, each row pointing at a note, and opens the note whose row is
 * tapped. onActivityCreated takes the messages from the host listener or, if it has none, loads
 * the selected message from the database, then hands them to MessageAdapter and scrolls to the
 * selected one. The adapter draws each row and stores the formatted title on each message. It
 * registers itself as an avatar listener in its constructor and repaints sender icons when avatars
 * arrive; onDestroyView unregisters it. A tap marks the message read and checks that its note
 * exists locally before it moves the highlight and reports the note to the listener.
 */
package cn.lormeza.note.tablet;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.ResourceUtils;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizAvatarCache;
import cn.lormeza.sdk.api.WizEventsCenter;
import cn.lormeza.sdk.api.WizEventsCenter.WizAvatarListener;
import cn.lormeza.sdk.api.WizObject.WizAvatar;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizObject.WizMessage;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewNoteTitlesForMessagesFragment extends ViewNoteTitlesBaseFragment {

    private MessageAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // When the host supplies no list, only the message with the selected id is shown; if the
        // database has no message with that id, the list stays empty.
        ArrayList<WizMessage> messages = mListener.getMessages(args);
        long selectMsgId = mListener.getMessageId(args);

        if (messages == null) {
            messages = new ArrayList<>();
            String userId = WizAccountSettings.getUserId(getActivity());
            WizDatabase db = WizDatabase.getDb(getActivity(),
                    userId, mListener.getKbGuid(args));
            WizMessage msg = db.getMessageByMsgId(selectMsgId);
            if (msg != null) {
                messages.add(msg);
            }
        }
        final MessageAdapter adapter = new MessageAdapter(getActivity(),
                messages);
        mAdapter = adapter;
        adapter.setSelectedMessageId(selectMsgId);
        mCategoryList.setAdapter(adapter);

        // Scrolls to the first row whose id matches the selected id; if none matches, the list
        // keeps its default position.
        int i = 0;
        for (WizMessage msg : messages) {
            if (selectMsgId == msg.messageId) {
                mCategoryList.setSelection(i);
                break;
            }
            i++;
        }

        mCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                WizMessage message = adapter.getItem(position);
                String userId = WizAccountSettings.getUserId(getActivity());
                // The read flag is written through the database opened with an empty kbGuid, while
                // the note is looked up below in the database for the message's own kbGuid.
                WizDatabase db = WizDatabase.getDb(getActivity(),
                        userId, "");
                db.setMessageRead(message);

                WizDocument doc = WizDatabase.getDb(getActivity(),
                        userId, message.kbGuid).getDocumentByGuid(
                        message.documentGuid);
                // A note missing from the local database only shows a toast; the highlight and the
                // listener stay on the previous message.
                if (doc == null) {
                    ToastUtil.showShortToast(getActivity(), R.string.tip_no_note);
                } else {
                    // The selected id drives the pressed state in getView, so the list is redrawn
                    // to move the highlight before the listener opens the note.
                    adapter.setSelectedMessageId(message.messageId);
                    adapter.notifyDataSetChanged();
                    mListener.onTitleSelected(message.kbGuid,
                            message.documentGuid);
                }
            }
        });
    }

    /**
     * The adapter built in onActivityCreated stops taking avatars with the view it fills.
     */
    @Override
    public void onDestroyView() {
        WizEventsCenter.removeAvatarListener(mAdapter);
        super.onDestroyView();
    }

    /**
     * Serves rows from its own mElements list rather than from ArrayAdapter's storage, which is
     * why getCount and getItem are overridden and the super constructor gets resource 0; getView
     * inflates its own layout.
     */
    public class MessageAdapter extends ArrayAdapter<WizMessage> implements
            WizAvatarListener {

        private ArrayList<WizMessage> mElements = new ArrayList<>();
        /**
         * Holds the same messages keyed by String.valueOf(messageId) for getItemById; refreshData
         * rebuilds it.
         */
        private HashMap<String, WizMessage> mElementsMap = new HashMap<>();
        private Context mContext;
        /**
         * The row whose messageId equals this value is drawn pressed; refreshData leaves it
         * unchanged.
         */
        private long mSelectedMessageId;


        public MessageAdapter(Context context, ArrayList<WizMessage> messages) {
            super(context, 0);
            mContext = context;
            refreshData(messages);
            // Registration happens on construction, so every adapter must later be passed to
            // removeAvatarListener, as onDestroyView does.
            WizEventsCenter.addAvatarListener(this);
        }

        public void setSelectedMessageId(long selectedMessageId) {
            mSelectedMessageId = selectedMessageId;
        }

        @Override
        public int getCount() {
            return mElements.size();
        }

        @Override
        public WizMessage getItem(int position) {
            return mElements.get(position);
        }

        public WizMessage getItemById(String messageId) {
            return mElementsMap.get(messageId);
        }

        /**
         * Returns the adapter's own list reference, so changes made to it change what the list
         * shows.
         */
        public ArrayList<WizMessage> getMessages() {
            return mElements;
        }

        /**
         * Stored on each recycled row view through setTag; senderId records which sender the row
         * currently shows, so a late avatar can find the row.
         */
        private class ViewHolder {
            ImageView messageDivider;
            ImageView senderIcon;
            TextView time;
            TextView messageTitle;
            View messageItemContainer;
            View messageItemIndicator;
            View messageItemShadow;
            String senderId;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            final WizMessage message = mElements.get(position);
            // A recycled view already carries its holder in its tag; a new view is inflated and
            // tagged once.
            ViewHolder holder = null;
            if (view == null) {
                view = View.inflate(getContext(),
                        R.layout.list_item_message_view_note_tablet, null);
                holder = new ViewHolder();

                holder.messageTitle = (TextView) view
                        .findViewById(R.id.messages_content);
                holder.time = (TextView) view
                        .findViewById(R.id.messages_create_time);
                holder.messageDivider = (ImageView) view
                        .findViewById(R.id.messages_divider);
                holder.senderIcon = (ImageView) view
                        .findViewById(R.id.messages_sender_icon);
                holder.messageItemContainer = view.findViewById(R.id.tablet_message_container);
                holder.messageItemIndicator = view.findViewById(R.id.tablet_message_item_indicator);
                holder.messageItemShadow = view.findViewById(R.id.tablet_message_item_shadow);

                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }

            // A readCount of zero picks the unread divider; any other count picks the read one.
            if (message.readCount == 0) {
                holder.messageDivider
                        .setBackgroundResource(R.drawable.icon_message_unread_divider);
            } else {
                holder.messageDivider
                        .setBackgroundResource(R.drawable.icon_message_readed_divider);
            }

            // An empty alias falls back to the raw sender id.
            String senderShowName = TextUtils.isEmpty(message.senderAlias) ? message.senderId
                    : message.senderAlias;
            // This must be set on every bind, because a recycled row may now show a different
            // sender.
            holder.senderId = message.senderId;
            setIcon(holder.senderIcon, message.senderId);
            setTitle(mContext, holder.messageTitle, message, senderShowName);

            String date = WizLocalMisc.getTimeHasPassed(mContext,
                    message.dateCreated);

            holder.time.setText(date);

            // Every row is put into one of the two states, so a recycled view never keeps an old
            // highlight.
            if (mSelectedMessageId == message.messageId) {
                showPressedStatus(holder);
            } else {
                showNormalStatus(holder);
            }

            return view;
        }

        /**
         * In the normal state the background is the white selector, the indicator is hidden but
         * keeps its space, and the shadow is shown; the pressed state swaps the two visibilities
         * and removes the shadow from the layout.
         */
        private void showNormalStatus(ViewHolder holder) {
            if (holder == null) return;
            holder.messageItemContainer.setBackgroundResource(R.drawable.selector_common_white_item);
            holder.messageItemIndicator.setVisibility(View.INVISIBLE);
            holder.messageItemShadow.setVisibility(View.VISIBLE);
        }

        private void showPressedStatus(ViewHolder holder) {
            if (holder == null) return;
            holder.messageItemContainer.setBackgroundColor(ResourceUtils.getColor(getActivity(), R.attr.colorListParentPressed));
            holder.messageItemIndicator.setVisibility(View.VISIBLE);
            holder.messageItemShadow.setVisibility(View.GONE);
        }

        public Spanned getAtNewTitle(String input) {
            String pattern = "@\\S+";
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(TextUtils.htmlEncode(input));

            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String s = m.group();
                String replacement = "<font color=\"#3498db\">" + s + "</font>";
                try {
                    m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            m.appendTail(sb);
            return Html.fromHtml(sb.toString());
        }

        /**
         * Shows the cached avatar bitmap, or the default avatar when the cache has none;
         * onAvatarDownloaded later puts the bitmap into visible rows.
         */
        private void setIcon(ImageView icon, String senderId) {
            String userId = WizAccountSettings.getUserId(mContext);
            WizAvatar avatar = WizAvatarCache.getAvatar(mContext, userId, senderId);
            if (avatar == null) {
                icon.setBackgroundDrawable(mContext.getResources()
                        .getDrawable(R.drawable.default_user_avatar_light));
            } else {
                icon.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), avatar.bitmap));
            }

        }

        @Override
        public void onAvatarDownloaded(WizAvatar avatar) {
            // An avatar can arrive after the list is gone, so a missing list ends the update.
            if (mCategoryList == null) return;
            int startIndex = 0;
            int headerViewsCount = mCategoryList.getHeaderViewsCount();
            // The child views include any visible header views, which carry no ViewHolder and are
            // skipped. With 2 headers and first visible position 0, children 0 and 1 are headers
            // and the loop starts at 2. With first visible position 1 it starts at 1, and from
            // position 2 on no header is visible, so it starts at 0.
            if (mCategoryList.getFirstVisiblePosition() >= headerViewsCount) {
                startIndex = 0;
            } else {
                startIndex = headerViewsCount - mCategoryList.getFirstVisiblePosition();
            }
            for (int index = startIndex; index < mCategoryList.getChildCount(); index++) {
                ViewHolder holder = (ViewHolder) mCategoryList.getChildAt(index).getTag();
                // Only rows currently bound to the sender whose avatar arrived are repainted;
                // other rows change on their next getView.
                if (TextUtils.equals(avatar.userId, holder.senderId)) {
                    holder.senderIcon.setBackgroundDrawable(new BitmapDrawable(getActivity().getResources(), avatar.bitmap));
                }
            }
        }

        private void setTitle(Context context, TextView title,
                              WizMessage message, String senderName) {
            // The formatted title is built once and stored in the message's formatedTitle; later
            // binds of the same message object reuse it.
            CharSequence spanTitle = null;
            if (TextUtils.isEmpty(message.formatedTitle)) {
                // News titles only get their mentions coloured. Edit and comment titles are
                // wrapped in a localized sentence that names the sender, and other types are
                // parsed as HTML unchanged.
                switch (message.getMessageType()) {
                    case NEWS:
                        spanTitle = getAtNewTitle(message.title);
                        break;
                    case EDIT:
                        spanTitle = Html.fromHtml(context.getString(
                                R.string.message_edit, senderName, message.title));
                        break;
                    case COMMENT:
                        spanTitle = Html.fromHtml(context.getString(
                                R.string.message_comment, senderName, message.title));
                        break;
                    default:
                        spanTitle = Html.fromHtml(message.title);
                        break;
                }
                message.formatedTitle = spanTitle;
            } else {
                spanTitle = message.formatedTitle;
            }

            // An empty result hides the title view entirely instead of leaving a blank line.
            if (TextUtils.isEmpty(spanTitle)) {
                title.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
                title.setText(spanTitle);
            }
        }

        /**
         * Keeps the given list by reference and rebuilds the id map from it; if a message id
         * appears twice, the map keeps the later message. It does not notify the list, so a redraw
         * needs notifyDataSetChanged from the caller.
         */
        public void refreshData(ArrayList<WizMessage> messages) {
            mElements = messages;
            if (mElementsMap == null) {
                mElementsMap = new HashMap<>();
            } else {
                mElementsMap.clear();
            }
            for (WizMessage msg : mElements) {
                mElementsMap.put(String.valueOf(msg.messageId), msg);
            }
        }

    }
}
