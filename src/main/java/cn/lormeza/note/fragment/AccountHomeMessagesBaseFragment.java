/*
 * Runs the account home's message list. The subclass builds the layout, and this class then
 * registers with the event center, sets up the title, pull-to-refresh and message view, and loads
 * data if asked to; the same listeners are removed in onDetach. Subclasses supply the current
 * adapter, the list view and the data loading. Taps, context actions and status updates all read
 * messages from that adapter by position. Opening a message marks it read in the personal
 * database, then shows it as a document, or in a web page whose address is built by an async
 * action.
 */
package cn.lormeza.note.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.lormeza.note.R;
import cn.lormeza.note.WebViewActivity;
import cn.lormeza.note.sdk.LaunchEditDocumentHelper;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.note.sdk.WizMessagesView;
import cn.lormeza.note.service.WizNotification;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizEventsCenter;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizSync;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class
    AccountHomeMessagesBaseFragment extends AccountHomeBaseFragment
    implements WizEventsCenter.WizDatabaseEventsListener, WizEventsCenter.WizMessagesListener,
    WizEventsCenter.WizReadStausChangedListener ,
    WizEventsCenter.WizAvatarListener,WizMessagesView.OnMessagesLoadedListener,
    AdapterView.OnItemClickListener{
    /**
     * Compared with the helper's current kbGuid to tell whether the message page is showing.
     * Avatar and read-status updates are dropped otherwise.
     */
    public static String MESSAGES_KBGUID = "Messages";

    protected View mMessagesView;
    protected SwipeRefreshLayout mRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subclass layout must be assigned before init(), because initRefreshLayout looks up
        // the swipe layout inside mMessagesView.
        mMessagesView = onCreateView(inflater, container);

        // Listeners are registered first. Views are set up before initData, so the refresh layout
        // and the message view exist when loading starts.
        init();

        return mMessagesView;
    }

    protected abstract View onCreateView(LayoutInflater inflater, ViewGroup container);

    private void init(){
        addListeners();
        initViews();
        initData();
    }

    private void initData() {
        // Data is loaded here only when isRefreshData() is true. Otherwise the list waits for a
        // later refreshAllData call.
        if(isRefreshData()) {
            refreshAllData();
        }
    }

    @Override
    public void refreshAllData() {
        // A home-level refresh goes to the subclass's messages refresh hook.
        refreshMessagesData();
    }

    protected abstract void refreshMessagesData();

    private void initViews() {
        setTitle();
        initRefreshLayout();
        initMessagesView();
    }

    private void initRefreshLayout() {
        // The subclass layout must contain this id. findViewById would otherwise give null, and
        // the next call would fail on it.
        mRefreshLayout = mMessagesView.findViewById(R.id.account_home_messages_list_swipe_refresh);

        WizLocalMisc.initWizSwipeRefreshLayout(mRefreshLayout);

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh only starts a message sync. The spinner is stopped in
                // onMessagesSyncEnd, not here.
                WizSync.syncMessage(WizAccountSettings.getUserId(mHomeActivity));
            }
        });

    }

    private void setTitle() {
        mHomeActivity.setTitle(R.string.messages);
    }

    protected abstract void initMessagesView ();

    protected void cancelAllNotification(){
        WizNotification.getInstance(getActivity()).cancelMessageNotification();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item ids reuse string resource ids, so onMenuItemSelected can switch on R.string values.
        // Sync always shows as an icon, and mark-as-read sits in the overflow.
        MenuItem item = menu.add(0, R.string.action_sync, 0, R.string.action_sync);
        item.setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, R.string.message_mark_as_read, 0, R.string.message_mark_as_read).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        addDifferMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Hook for subclasses to add items before the superclass adds its own. It is empty here.
     */
    protected void addDifferMenu(Menu menu){

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options and context selections share one handler.
        return onMenuItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu opens on an AdapterView. The position picks the message in the current adapter,
        // and its title becomes the menu header.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        WizObject.WizMessage message = this.getCurrentMessageAdapter().getItem(info.position);

        WizLocalMisc.setWizContextMenuHeaderView(mHomeActivity,menu,message.title);

        menu.add(0, R.string.delete_message, 0, R.string.delete_message);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return onMenuItemSelected(item);
    }

    protected boolean onMenuItemSelected(MenuItem item){
        // info is only filled for context-menu items. It is read only in the delete case, which
        // comes from the context menu.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()){
            case R.string.action_sync:
                WizSync.syncMessage(WizAccountSettings.getUserId(mHomeActivity));
                break;
            case R.string.delete_message:
                WizObject.WizMessage message = getCurrentMessageAdapter().getItem(info.position);
                // Delete and mark-all-read change the database directly, then reload the list
                // through the subclass hook.
                mHelper.getPersonalDb().deleteMessageByMessageId(message.messageId);
                refreshMessagesData();
                break;
            case R.string.messages_filtering:
                showMessagesFilteringDialog();
                break;
            case R.string.message_mark_as_read:
                mHelper.getPersonalDb().setAllMessageRead();
                refreshMessagesData();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Empty by default. Subclasses override it to offer their filter choice.
     */
    protected void showMessagesFilteringDialog() {

    }

    private void addListeners() {
        WizEventsCenter.addAvatarListener(this);
        WizEventsCenter.addDatabaseListener(this);
        WizEventsCenter.addMessagesListener(this);
        WizEventsCenter.addReadStausChangedListener(this);
    }

    @Override
    public void onDetach() {
        // Removes the four listeners that addListeners registered.
        removeListeners();
        super.onDetach();
    }

    private void removeListeners() {
        WizEventsCenter.removeDatabaseListener(this);
        WizEventsCenter.removeMessagesListener(this);
        WizEventsCenter.removeReadStausChangedListener(this);
        WizEventsCenter.removeAvatarListener(this);
    }

    @Override
    public void onMessagesSyncBegin() {

    }

    @Override
    public void onMessagesSyncEnd() {
        // The null check covers a sync that ends before onCreateView has set the refresh layout.
        if (mRefreshLayout != null){
            mRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onDatabaseRefreshObject(WizDatabase db, WizEventsCenter.WizDatabaseObjectType type) {
        // Only MESSAGE changes reload the list and let the helper offer a switch to messages.
        // Other object types are ignored.
        switch (type){
            case MESSAGE:
                refreshMessagesData();
                mHelper.showSwitch2MessagesDialogIfNeed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAvatarDownloaded(final WizObject.WizAvatar avatar) {
        // Skipped unless the message page is current, so the update targets the message list.
        if(!isInMessagePage()){
            return;
        }
        WizMessagesView.updateAvatar(mHomeActivity, getCurrentMessageListView(), avatar);
    }

    @Override
    public void onReadStausChanged(List<WizObject.WizObjectBase > list) {
        if(!isInMessagePage()){
            return;
        }
        // A null or empty list leaves nothing to update.
        if ( list != null && !list.isEmpty() ) {
            WizMessagesView.updateReadStatus(this, getCurrentMessageListView(), list);
        }
    }

    private boolean isInMessagePage() {
        // TextUtils.equals treats two nulls as equal, and a null against the constant as unequal.
        return TextUtils.equals(mHelper.getKbGuid(), MESSAGES_KBGUID);
    }

    @Override
    public void onMessageLoaded(boolean empty, WizMessagesView.MessageFilter filter) {
        if (empty){
            showNoMessageTip(filter);
        }
        else {
            showMessages(filter);
        }
    }

    protected abstract void showMessages(WizMessagesView.MessageFilter filter);

    protected abstract void showNoMessageTip(WizMessagesView.MessageFilter filter);

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A null item means there is nothing to open, so the click is ignored.
        WizObject.WizMessage message = getCurrentMessageAdapter().getItem(position);
        if(message == null) {
            return;
        }
        // The full adapter list is passed along, though the document path uses only the tapped
        // message.
        ArrayList<WizObject.WizMessage> messages =getCurrentMessageAdapter().getMessages();

        startViewMessage(mHomeActivity, message, messages);
    }

    protected void startViewMessage(Activity activity, WizObject.WizMessage message, ArrayList<WizObject.WizMessage> messages) {
        // The message is marked read and the list reloaded before either viewer starts.
        mHelper.getPersonalDb().setMessageRead(message);
        refreshMessagesData();
        if(message.isUrlMessage()) {
            startViewMessageByWebView(activity, message);
        } else {
            startViewMessageDocument(activity, message, messages);
        }
    }

    private void startViewMessageDocument(Activity activity, WizObject.WizMessage message, ArrayList<WizObject.WizMessage> messages) {
        LaunchEditDocumentHelper.startView(activity, message.kbGuid, message.documentGuid);
    }

    private void startViewMessageByWebView(final Activity activity, final WizObject.WizMessage message) {
        // getUrl runs in work() on the async action's thread. onEnd receives its result and opens
        // the page.
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object param) throws Exception {
                return getUrl(message);
            }

            @Override
            public void onEnd(Object param, Object result) {
                String url = (String) result;
                // getUrl gives null after some failures, and an empty string when a system message
                // has no link. In either case nothing opens.
                if(TextUtils.isEmpty(url)) {
                    return;
                }
                WebViewActivity.start(activity, R.string.app_name, url, true);
            }

            @Override
            public void onException(Object param, Exception e) {
                Logger.printExceptionToFile(e);
            }

            private String getUrl(WizObject.WizMessage message){
                String url = null;
                try {
                    // System messages carry JSON in note, and its link field has a {token}
                    // placeholder that is replaced with the current token. Other types get an open
                    // URL built from the message's ids.
                    if(message.getMessageType() == WizObject.WizMessage.MessageType.SYSTEM) {
                        JSONObject json = new JSONObject(message.note);
                        url = json.optString("link");
                        url = url.replace("{token}", WizASXmlRpcServer.getInstance().getToken());
                    } else {
                        url = WizApiUrl2.getInstance().getMessageOpenUrl(message.messageType, message.kbGuid, message.documentGuid,
                                message.bizGuid, message.senderGuid, message.receiverGuid, message.senderId, message.receiverId);
                    }
                } catch (Exception e) {
                    // Any failure, such as note not being valid JSON, is logged. url keeps
                    // whatever value it held before the failure.
                    Logger.printExceptionToFile(e);
                }
                // For the two join-request types, the extra parameter is appended to the end of
                // the built URL.
                if(url != null && (message.getMessageType() == WizObject.WizMessage.MessageType.APPLY_TO_JOIN
                        || message.getMessageType() == WizObject.WizMessage.MessageType.DEAL_JOIN_REQUEST)) {
                    url += "&webView=1";
                }
                return url;
            }
        });
    }

    /**
     * Subclasses decide which adapter and list view are current. Clicks, context menus and status
     * updates all read from them.
     */
    protected abstract WizMessagesView.MessageAdapter getCurrentMessageAdapter();
    protected abstract ListView getCurrentMessageListView();
    protected abstract WizMessagesView.MessageAdapter getMessageAdapter(ListView listView);
}
