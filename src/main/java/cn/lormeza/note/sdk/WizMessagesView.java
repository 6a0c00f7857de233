/*
 * Builds and fills a ListView of account messages. initMessageList attaches an AllMessageAdapter,
 * whose constructor starts an asynchronous load. The loaded list replaces the adapter's data, the
 * id lookup map is rebuilt, the OnMessagesLoadedListener is told, and the list redraws. getView
 * binds each row, formats the title once per message, and tags the icon and divider views with the
 * sender id and the message id. The static updateAvatar and updateReadStatus later walk the
 * visible rows and use those tags to patch icons and read markers in place without reloading.
 */
package cn.lormeza.note.sdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormeza.note.R;
import cn.lormeza.note.fragment.AccountHomeMessagesBaseFragment;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizAvatarCache;
import cn.lormeza.sdk.api.WizObject.WizAvatar;
import cn.lormeza.sdk.api.WizObject.WizKb;
import cn.lormeza.sdk.api.WizObject.WizMessage;
import cn.lormeza.sdk.api.WizObject.WizObjectBase;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WizMessagesView {

    /**
     * Sentinel used in place of a type code when the filter is UNREAD. getDataByMessageType checks
     * for it and queries unread messages instead of one message type.
     */
    private static final String UNREAD = "unread";

    /**
     * Always installs an AllMessageAdapter. The list starts empty and fills when the load started
     * in the adapter constructor delivers data.
     */
    public static void initMessageList(Context context, ListView listView, MessageFilter messageFilter, OnMessagesLoadedListener onMessagesLoadedListener) {
        MessageAdapter adapter = new AllMessageAdapter(context, messageFilter, onMessagesLoadedListener);
        listView.setAdapter(adapter);
    }

    /**
     * Subclasses decide through getDataByMessageType how a type string becomes a database query.
     * The adapter keeps its own list instead of ArrayAdapter's storage, which is why getCount and
     * getItem are overridden.
     */
    public static abstract class MessageAdapter extends ArrayAdapter<WizMessage> {

        /**
         * Current rows. Each load replaces the whole list instead of editing it.
         */
        private ArrayList<WizMessage> mElements = new ArrayList<>();
        /**
         * Keyed by the decimal string of messageId and rebuilt whenever mElements is replaced.
         */
        private HashMap<String, WizMessage> mElementsMap = new HashMap<>();
        private Context mContext;
        private String mUserId;
        private OnMessagesLoadedListener mListener;
        /**
         * Guid of the user's personal knowledge base. setTitle compares task expiry messages
         * against it.
         */
        private String personalKbGuid;

        public MessageAdapter(Context context, MessageFilter messageFilter, OnMessagesLoadedListener listener) {
            super(context, 0);
            this.mContext = context;
            this.mUserId = WizAccountSettings.getUserId(mContext);
            this.mListener = listener;
            // The database is opened for the user id read just above, so the personal guid stays
            // fixed for this adapter's life.
            WizDatabase db = WizDatabase.getDb(mContext, mUserId, null);
            personalKbGuid = db.getUserInfo().personalKbGuid;
            // Loading starts as soon as the adapter exists, and it runs the subclass's
            // getDataByMessageType.
            refreshData(messageFilter);
        }

        @Override
        public int getCount() {
            return mElements.size();
        }

        @Override
        public WizMessage getItem(int position) {
            return mElements.get(position);
        }

        /**
         * Keys are String.valueOf(messageId), so a message with id 42 is found with "42". Returns
         * null before the first load or for an unknown id.
         */
        public WizMessage getItemById(String id) {
            return mElementsMap.get(id);
        }

        /**
         * @return 当前消息数据集
         */
        public ArrayList<WizMessage> getMessages() {
            // Returns the live list, not a copy. A later load swaps in a different list object, so
            // a reference held from here can go stale.
            return mElements;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final WizMessage message = mElements.get(position);
            ViewHolder viewHolder;
            // Child views are looked up once per row view. Recycled views reuse the ViewHolder
            // stored in their tag.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.list_item_message, null);
                viewHolder = new ViewHolder();
                viewHolder.messageTitle = (TextView) convertView.findViewById(R.id.messages_content);
                viewHolder.time = (TextView) convertView.findViewById(R.id.messages_create_time);
                viewHolder.messageDivider = (ImageView) convertView.findViewById(R.id.messages_divider);
                viewHolder.senderIcon = (ImageView) convertView.findViewById(R.id.messages_sender_icon);
                // Keeps the layout's original title colors so each bind can restore them.
                // updateReadStatus recolors titles in place, and a recycled row would otherwise
                // keep that color.
                viewHolder.titleColors = viewHolder.messageTitle.getTextColors();
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            WizDatabase db = WizDatabase.getDb(mContext, mUserId, null);
            // Unread total for the whole database, fetched again on every bind.
            int count = db.getUnreadMessagesCount();
            // An unread message gets the unread divider only while the database reports at least
            // one unread message. If the count is 0, the read divider is used even when readCount
            // is 0.
            if (message.readCount == 0) {
                viewHolder.messageDivider.setBackgroundResource(R.drawable.icon_message_unread_divider);
                if(count == 0) {
                    viewHolder.messageDivider.setBackgroundResource(R.drawable.icon_message_readed_divider);
                }
            } else {
                viewHolder.messageDivider.setBackgroundResource(R.drawable.icon_message_readed_divider);
            }
            // The alias is shown when present; otherwise the raw sender id is shown.
            String senderName = TextUtils.isEmpty(message.senderAlias) ? message.senderId : message.senderAlias;
            setIcon(viewHolder.senderIcon, message);
            setTitle(mContext, viewHolder.messageTitle, message, senderName, db);
            viewHolder.messageTitle.setTextColor(viewHolder.titleColors);
            viewHolder.time.setText(
                    WizLocalMisc.getTimeHasPassed(mContext, message.dateCreated)
            );

            // updateAvatar finds rows by this sender id. Messages drawn with a fixed system icon
            // carry no id.
            final WizMessage.MessageType iconType = message.getMessageType();
            boolean fixedIcon = iconType == WizMessage.MessageType.SYSTEM
                    || iconType == WizMessage.MessageType.APPLY_TO_JOIN
                    || iconType == WizMessage.MessageType.DEAL_JOIN_REQUEST;
            viewHolder.senderIcon.setTag(fixedIcon ? null : message.senderId);
            // Boxed messageId that updateReadStatus reads back to find this row.
            viewHolder.messageDivider.setTag(message.messageId);
            return convertView;
        }

        /**
         * Three system-style types look up fixed cache keys instead of the sender id; all other
         * types use senderId.
         */
        private void setIcon(ImageView messageSenderIcon, WizMessage message) {
            final WizMessage.MessageType messageType = message.getMessageType();
            String id = message.senderId;
            if (messageType == WizMessage.MessageType.SYSTEM) {
                id = "message_icons_system";
            } else if (messageType == WizMessage.MessageType.APPLY_TO_JOIN) {
                id = "message_icons_apply_group";
            } else if (messageType == WizMessage.MessageType.DEAL_JOIN_REQUEST) {
                id = "message_icons_admin_permit";
            }
            WizAvatar avatar = WizAvatarCache.getAvatar(mContext, mUserId, id);
            if (avatar == null) {
                //no cached avatar, fall back to the default one
                messageSenderIcon.setBackgroundDrawable(
                        mContext.getResources().
                                getDrawable(R.drawable.default_user_avatar_light));
            } else {
                messageSenderIcon.setBackgroundDrawable(
                        new BitmapDrawable(mContext.getResources(), avatar.bitmap));
            }
        }

        /**
         * Formats the title once and stores it in message.formatedTitle, so later binds of the
         * same message reuse it and ignore later changes to title or body. Most branches pass a
         * localized template through Html.fromHtml, but SYSTEM is plain string concatenation.
         */
        private void setTitle(Context context, TextView messageTitle, WizMessage message, String senderName, WizDatabase db) {
            CharSequence charSequence;
            if (TextUtils.isEmpty(message.formatedTitle)) {
                switch (message.getMessageType()) {
                    case NEWS:
                        charSequence = WizLocalMisc.getDisplayTitleWithAtFormat(message.title);
                        break;
                    case EDIT:
                        charSequence = Html.fromHtml(context.getString(R.string.message_edit, senderName, message.title));
                        break;
                    case COMMENT:
                        charSequence = Html.fromHtml(context.getString(R.string.message_comment, senderName, message.title));
                        break;
                    case REPLY_COMMENT:
                        // Titles longer than nine characters are cut. A 12-character title keeps
                        // its first 9 characters followed by "...", while a title of exactly 9
                        // stays whole.
                        if (message.title.length() > 9) {
                            charSequence = Html.fromHtml(context.getString(R.string.message_reply_comment, senderName, message.title.substring(0, 9) + "..."));
                        } else {
                            charSequence = Html.fromHtml(context.getString(R.string.message_reply_comment, senderName, message.title));
                        }
                        break;
                    case AT_IN_COMMENT:
                        if (message.title.length() > 9) {
                            charSequence = Html.fromHtml(context.getString(R.string.message_at_in_comment, senderName, message.title.substring(0, 9) + "..."));
                        } else {
                            charSequence = Html.fromHtml(context.getString(R.string.message_at_in_comment, senderName, message.title));
                        }
                        break;
                    case APPLY_TO_JOIN:
                        // Uses senderAlias directly, not the senderName fallback. The group name
                        // comes from getKbName and is empty when the group is not found.
                        charSequence = Html.fromHtml(context.getString(R.string.vertification_message)
                                + context.getString(R.string.message_apply_to_join, message.senderAlias, getKbName(db, message.kbGuid)));
                        break;
                    case DEAL_JOIN_REQUEST:
                        charSequence = Html.fromHtml(context.getString(R.string.verified_message)
                                + context.getString(R.string.message_deal_join_request, message.senderAlias, getKbName(db, message.kbGuid)));
                        break;
                    case SYSTEM:
                        charSequence = context.getString(R.string.system_message) + message.body;
                        break;
                    case FAVORITE:
                        charSequence = Html.fromHtml(context.getString(R.string.message_favorite_doc, senderName, message.title));
                        break;
                    case TASK_CREATE:
                        charSequence = Html.fromHtml(mContext.getString(R.string.remind_message_group_create, message.senderAlias, message.title));
                        break;
                    case TASK_EXPIRE:
                        // A reminder in the personal knowledge base, or one with no kb guid, uses
                        // the personal template without a sender. Group reminders name the sender.
                        if (TextUtils.equals(personalKbGuid, message.kbGuid) || TextUtils.isEmpty(message.kbGuid)) {
                            charSequence = Html.fromHtml(mContext.getString(R.string.remind_message_personal_create, message.title));
                        } else {
                            charSequence = Html.fromHtml(mContext.getString(R.string.remind_message_expired, message.senderAlias, message.title));
                        }
                        break;
                    default:
                        charSequence = Html.fromHtml(message.title);
                }
                message.formatedTitle = charSequence;
            } else {
                charSequence = message.formatedTitle;
            }

            // An empty result hides the title view instead of leaving a blank line.
            if (TextUtils.isEmpty(charSequence)) {
                messageTitle.setVisibility(View.GONE);
            } else {
                messageTitle.setVisibility(View.VISIBLE);
                messageTitle.setText(charSequence);
            }
        }

        /**
         * Scans every group on each call and returns an empty string when no group's guid matches.
         */
        private String getKbName(WizDatabase db, String kbGuid) {
            for (WizKb group : db.getAllGroups()) {
                if (TextUtils.equals(kbGuid, group.kbGuid)) {
                    return group.name;
                }
            }
            return "";
        }

        /**
         * Runs getMessagesData on the async worker and sends both intermediate status data and the
         * final result through onDataLoaded. Exceptions are only logged, which leaves the current
         * rows as they were.
         */
        public void refreshData(final MessageFilter filter) {
            WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizAction() {
                @Override
                public void onBegin(Object result) {

                }

                @Override
                public Object work(WizAsyncAction.WizAsyncActionThread thread, Object arg) throws Exception {
                    return getMessagesData(filter);
                }

                @Override
                public void onEnd(Object action, Object result) {
                    ArrayList<WizMessage> messageList = (ArrayList<WizMessage>) result;
                    onDataLoaded(messageList, true);
                }

                @Override
                public void onException(Object action, Exception exc) {
                    Logger.printExceptionToFile(exc);
                }

                @Override
                public void onStatus(Object action, String strStatus, int nPercent, int nSpeed, Object data) {
                    ArrayList<WizMessage> messageList = (ArrayList<WizMessage>) data;
                    onDataLoaded(messageList, false);
                }

                private void onDataLoaded(ArrayList<WizMessage> messages, boolean isLast) {
                    // Skips the rebuild when the same list object arrives again, for example a
                    // status update followed by a final result carrying that same list. The
                    // listener call and the redraw still happen.
                    if (mElements != messages) {
                        mElements = messages;
                        mElementsMap.clear();
                        for (WizMessage messageServer : mElements) {
                            mElementsMap.put(String.valueOf(messageServer.messageId), messageServer);
                        }
                    }
                    // Emptiness is judged on the new list. The filter is passed back so the
                    // listener knows which load produced it.
                    mListener.onMessageLoaded(WizMisc.isEmptyArray(mElements), filter);
                    notifyDataSetChanged();
                }

                private ArrayList<WizMessage> getMessagesData(MessageFilter filter) {
                    WizDatabase db = WizDatabase.getDb(mContext, mUserId, "");
                    String messageType = "";
                    // ALL has no case and leaves the type empty. UNREAD becomes the sentinel
                    // instead of a type code.
                    switch (filter) {
                        case NEWS:
                            messageType = WizMessage.MessageType.NEWS.getMessageTypeCodeStr();
                            break;
                        case COMMENT:
                            messageType = WizMessage.MessageType.COMMENT.getMessageTypeCodeStr();
                            break;
                        case EDIT:
                            messageType = WizMessage.MessageType.EDIT.getMessageTypeCodeStr();
                            break;
                        case UNREAD:
                            messageType = UNREAD;
                            break;
                    }
                    ArrayList<WizMessage> messageList = getDataByMessageType(db, messageType);
                    return messageList;
                }
            });
        }

        public abstract boolean isAllMessages();

        /**
         * Receives a message type code, an empty string for ALL, or the UNREAD sentinel.
         */
        protected abstract ArrayList<WizMessage> getDataByMessageType(WizDatabase db, String messageType);

        public class ViewHolder {
            public ImageView messageDivider;
            public TextView messageTitle;
            public TextView time;
            public ImageView senderIcon;
            /**
             * Text colors captured at inflation and restored on every bind.
             */
            public ColorStateList titleColors;
        }
    }

    public static class AllMessageAdapter extends MessageAdapter {

        public AllMessageAdapter(Context context, MessageFilter messageFilter, OnMessagesLoadedListener listener) {
            super(context, messageFilter, listener);
        }

        @Override
        public boolean isAllMessages() {
            return true;
        }

        /**
         * The UNREAD sentinel becomes an unread query with an empty type. Any other value is
         * passed on as a type code.
         */
        @Override
        protected ArrayList<WizMessage> getDataByMessageType(WizDatabase db, String messageType) {
            ArrayList<WizMessage> messageList;
            if (TextUtils.equals(UNREAD,messageType)) {
                messageList = db.getUnreadMessagesByMessageType("");
            } else {
                messageList = db.getMessagesByMessageType(messageType);
            }
            return messageList;
        }
    }



    /**
     * Touches only the rows currently attached to the list. Off-screen rows get their icon from
     * setIcon when they are next bound. Null avatars, avatars without a bitmap, and recycled
     * bitmaps are ignored.
     */
    public static void updateAvatar(Context context, ListView messagesListView, WizAvatar avatar) {
        if (avatar == null || avatar.bitmap == null || avatar.bitmap.isRecycled()) {
            return;
        }
        int count = messagesListView.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = messagesListView.getChildAt(i);
            MessageAdapter.ViewHolder h = (MessageAdapter.ViewHolder) v.getTag();
            if (h != null && h.senderIcon != null) {
                String id = (String) h.senderIcon.getTag();
                // Compares with the sender id tag set in getView. Fixed-icon rows carry a null
                // tag.
                if (TextUtils.equals(avatar.userId, id)) {
                    h.senderIcon.setBackgroundDrawable(
                            new BitmapDrawable(context.getResources(), avatar.bitmap)
                    );
                }
            }
        }
    }


    /**
     * For each WizMessage in the list, scans every visible row and marks as read the row whose
     * divider tag equals its messageId. It also recolors that row's title with the theme's
     * secondary text color. Other object types are skipped. The work grows as messages times
     * visible rows.
     */
    public static void updateReadStatus(final AccountHomeMessagesBaseFragment fragment, ListView messagesListView, List<WizObjectBase> messages) {
        for (WizObjectBase base : messages) {
            if (base instanceof WizMessage) {
                WizMessage m = (WizMessage) base;
                int count = messagesListView.getChildCount();
                for (int i = 0; i < count; i++) {
                    View v = messagesListView.getChildAt(i);
                    MessageAdapter.ViewHolder h = (MessageAdapter.ViewHolder) v.getTag();
                    long id = (long) h.messageDivider.getTag();
                    if (m.messageId == id) {
                        h.messageDivider.setBackgroundResource(R.drawable.icon_message_readed_divider);
                        // The restore of titleColors in getView undoes this color when the row is
                        // rebound.
                        h.messageTitle.setTextColor(ResourceUtils.getColor(fragment.getActivity(), R.attr.colorWizSecondText));
                    }
                }
            }
        }
    }
    /**
     * Called after each load step with whether the loaded list is empty.
     */
    public interface OnMessagesLoadedListener {
        void onMessageLoaded(boolean isEmpty, MessageFilter messageFilter);
    }

    /**
     * Chooses which messages a load requests; getMessagesData maps each value to a type string.
     */
    public enum MessageFilter {
        ALL,
        NEWS,
        EDIT,
        COMMENT,
        UNREAD

    }
}
