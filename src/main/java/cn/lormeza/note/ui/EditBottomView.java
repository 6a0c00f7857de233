/*
 * Runs the bottom bar shown while viewing a note, built around comments. Construction also creates
 * the outline and share handlers with the same interface and starts a background fetch of the
 * comment count, which redraws the comment icon. Tapping the comment button checks the network and
 * the account, fetches the comment data off the main thread and opens it in WebViewActivity;
 * returning from that activity fetches the count again.
 */
package cn.lormeza.note.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.lormeza.note.R;
import cn.lormeza.note.WebViewActivity;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizKSXmlRpcServer;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.NetworkUtil;
import cn.lormeza.sdk.util.ToastUtil;

public class EditBottomView extends EditBase {

    /**
     * The two helper instances are not kept in fields here.
     */
    EditBottomView(EditViewInterface evi) {
        super(evi);
        new EditBottomViewOutline(evi);
        new EditViewShare(evi);
        refreshComment();
    }

    @Override
    public void onViewClick(View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.view_note_action_comment:
                startComment();
                break;
        }
    }

    /**
     * Two early exits, each with a toast: no network, then a user ID equal to a fixed anonymous
     * account ID.
     */
    private void startComment() {
        if(!NetworkUtil.isOnline()) {
            ToastUtil.showShortToast(getActivity(), R.string.error_message_no_network);
            return;
        }
        if(TextUtils.equals(getUserId_2(), "anonymous@lormeza.cn")) {
            ToastUtil.showShortToast(getActivity(), R.string.hint_no_account_comment, WizLocalMisc.getAppName());
            return;
        }
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, String>() {
            @Override
            public String work(WizAsyncAction.WizAsyncActionThread<Object, String> action, Object param) throws Exception {
                String token = WizASXmlRpcServer.getInstance().getToken();
                return WizApiUrl2.getInstance().getComment(token, getKbGuid(), getDocument().guid);
            }
            @Override
            public void onEnd(Object param, String res) {
                if(isDestroyed())
                    return;
                int titleId = getDb().isPersonalKb() ? R.string.remark : R.string.action_comment;
                WebViewActivity.start(getActivity(), titleId, res, true);
            }
        });
    }

    private void refreshComment() {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, Integer>() {
            @Override
            public Integer work(WizAsyncAction.WizAsyncActionThread<Object, Integer> action, Object param) {
                if (getDb().isAnonymous())
                    return null;
                try {
                    WizKSXmlRpcServer server = WizKSXmlRpcServer.getInstance(getDb().getKbGuid());
                    return server.getCommentCount(getDocument().guid);
                } catch (Exception e) {
                    Logger.printExceptionToFile(e);
                }
                return null;
            }
            @Override
            public void onEnd(Object param, Integer res) {
                if(isDestroyed())
                    return;
                if(res != null) {
                    ImageView icon = (ImageView) findViewById(R.id.view_note_action_comment);
                    icon.setImageDrawable(WizLocalMisc.getIconNumberDrawable(getActivity(), R.drawable.ic_comment, res));
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //评论返回。
        if(requestCode == WebViewActivity.ACTIVITY_ID) {
            refreshComment();
        }
    }
}
