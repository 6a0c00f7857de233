package cn.lormeza.note.fragment;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import cn.lormeza.note.R;
import cn.lormeza.note.adapter.ViewPagerAdapter;
import cn.lormeza.note.sdk.WizMessagesView;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;
import java.util.List;

public class AccountHomeMessagesFragment extends AccountHomeMessagesBaseFragment {
    public static AccountHomeBaseFragment newInstance(boolean isShowWaveText){
        return newInstance(isShowWaveText, AccountHomeMessagesFragment.class);
    }

    private ListView mAllMessagesList;
    private ListView mUnreadMessagesList;
    private View mAllMessageView;
    private View mNoAllMessageTip;
    private View mNoUnreadMessageTip;

    private int mMessageFilteringIndex;

    private boolean isAllMessage = true;

    private WizMessagesView.MessageFilter mMessagesFilter = WizMessagesView.MessageFilter.ALL;
    private View mUnReadMessageView;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_account_home_messages, container, false);
    }

    @Override
    protected void initMessagesView() {
        initViewPager();
        initAllMessageList();
        initUnReadMessageList();
    }

    @Override
    public void refreshMessagesData() {
        refreshUnreadMessages();
        refreshAllMessages();
    }

    @Override
    protected void addDifferMenu(Menu menu) {
        menu.add(0, R.string.messages_filtering, 0, R.string.messages_filtering).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    @Override
    protected void showMessagesFilteringDialog() {
        FragmentActivity activity = getActivity();
        WizDialogHelper.OnClickListener onClickListener = new WizDialogHelper.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMessageFilteringIndex = which;
                switch (mMessageFilteringIndex){
                    case 0:
                        mMessagesFilter = WizMessagesView.MessageFilter.ALL;
                        dialog.dismiss();
                        break;
                    case 1:
                        mMessagesFilter = WizMessagesView.MessageFilter.NEWS;
                        dialog.dismiss();
                        break;
                    case 2:
                        mMessagesFilter = WizMessagesView.MessageFilter.COMMENT;
                        dialog.dismiss();
                        break;
                    case 3:
                        mMessagesFilter = WizMessagesView.MessageFilter.EDIT;
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
                refreshAllMessages();
            }
        };
        WizDialogHelper.showSingleChoiceDialog(activity,R.string.messages_filtering,R.array.messages_filtering,
                mMessageFilteringIndex, onClickListener);
    }

    private void initViewPager(){

        ViewPager viewPager = (ViewPager) mMessagesView.findViewById(R.id.account_home_messages_pager);

        mAllMessageView = View.inflate(getActivity(),R.layout.view_pager_item_account_home_messages_list,null);
        mUnReadMessageView = View.inflate(getActivity(), R.layout.view_pager_item_account_home_messages_list,null);

        ArrayList<View> viewList = new ArrayList<>(2);
        viewList.add(mAllMessageView);viewList.add(mUnReadMessageView);
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(viewList);
        viewPager.setAdapter(viewPagerAdapter);

        List<String> pageTitles = new ArrayList<>();
        pageTitles.add(getString(R.string.message_type_all_messages));
        pageTitles.add(getString(R.string.message_type_unread_messages));
        viewPagerAdapter.setPageTitles(pageTitles);

        mHelper.getSlidingTabLayout().setViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                isAllMessage = position == 0;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void initUnReadMessageList() {
        mUnreadMessagesList = (ListView) mUnReadMessageView.findViewById(R.id.account_home_messages_list);
        setClickListenerAndRegisterMenu(mUnreadMessagesList);

        mNoUnreadMessageTip = mUnReadMessageView.findViewById(R.id.account_home_messages_no_message);
        ImageView noMessageIcon = (ImageView) mNoUnreadMessageTip.findViewById(R.id.account_home_messages_no_message_icon);
        TextView noMessageTitle = (TextView) mNoUnreadMessageTip.findViewById(R.id.account_home_messages_no_message_title);
        TextView noMessageDetail = (TextView) mNoUnreadMessageTip.findViewById(R.id.account_home_messages_no_message_detail);
        noMessageIcon.setImageResource(R.drawable.icon_no_new_messages);
        noMessageTitle.setText(getResources().getString(R.string.no_unread_messages));
        noMessageDetail.setText("");
    }

    private void initAllMessageList() {
        mAllMessagesList = (ListView) mAllMessageView.findViewById(R.id.account_home_messages_list);
        setClickListenerAndRegisterMenu(mAllMessagesList);

        mNoAllMessageTip = mAllMessageView.findViewById(R.id.account_home_messages_no_message);
    }

    private void setClickListenerAndRegisterMenu(ListView listView){
        listView.setOnItemClickListener(this);
        registerForContextMenu(listView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mRefreshLayout.setEnabled(WizMisc.getScrollY(view)==0);
            }
        });
    }

    private void refreshAllMessages(){
        refreshMessagesListData(mAllMessagesList, mMessagesFilter);
    }

    private void refreshUnreadMessages(){
        refreshMessagesListData(mUnreadMessagesList, WizMessagesView.MessageFilter.UNREAD);
    }

    private void refreshMessagesListData(ListView listView, WizMessagesView.MessageFilter messagesFilter) {
        cancelAllNotification();
        WizMessagesView.MessageAdapter messageAdapter = getMessageAdapter(listView);
        if (messageAdapter == null){
            WizMessagesView.initMessageList(mHomeActivity, listView, messagesFilter, this);
        }
        else {
            messageAdapter.refreshData(messagesFilter);
        }
    }

    @Override
    protected ListView getCurrentMessageListView() {
        return isAllMessage ? mAllMessagesList : mUnreadMessagesList;
    }

    @Override
    protected WizMessagesView.MessageAdapter getCurrentMessageAdapter() {
        return (WizMessagesView.MessageAdapter) getCurrentMessageListView().getAdapter();
    }

    @Override
    protected WizMessagesView.MessageAdapter getMessageAdapter(ListView listView) {
        return (WizMessagesView.MessageAdapter)listView.getAdapter();
    }

    @Override
    protected void showMessages(WizMessagesView.MessageFilter messagesFilter) {
        if ( messagesFilter == WizMessagesView.MessageFilter.ALL ) {
            mNoAllMessageTip.setVisibility(View.GONE);
        }
        else {
            mNoUnreadMessageTip.setVisibility(View.GONE);
        }
    }

    @Override
    protected void showNoMessageTip(WizMessagesView.MessageFilter messagesFilter) {
        if (messagesFilter == WizMessagesView.MessageFilter.UNREAD){
            mNoUnreadMessageTip.setVisibility(View.VISIBLE);
        }
        else {
            mNoAllMessageTip.setVisibility(View.VISIBLE);
        }
    }
}
