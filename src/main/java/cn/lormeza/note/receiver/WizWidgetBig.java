/*
 * Drives a home-screen widget that lists recent notes three at a time, with previous and next
 * buttons. initNotesLayout loads the document list on a worker thread. When loading ends, it
 * applies any page-up or page-down action to the shared index, fills the three note slots, and
 * pushes the RemoteViews to the widget manager. The index is static, so paging carries over
 * between receiver instances. The document list is refreshed on every call.
 */
package cn.lormeza.note.receiver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import cn.lormeza.note.DesktopListenerActivity;
import cn.lormeza.note.R;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizDocumentAbstractCache;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.settings.WizSystemSettings;

import java.util.ArrayList;

/**
 * 最大的Widget
 */
public class WizWidgetBig extends LargeWidget {

    /**
     * Broadcast actions sent by the previous and next buttons. They come back to this receiver as
     * the intent action.
     */
    private static final String PGUP_ACTION = "wiz.action.PAGE_UP";
    private static final String PGDOWN_ACTION = "wiz.action.PAGE_DOWN";
    /**
     * Position in mCurrentDocuments of the first of the three visible notes. It is static so the
     * value survives from one broadcast to the next. It can go negative while paging but is
     * clamped to zero or more before any slot is filled.
     */
    private static int mIndex = 0;
    /**
     * Replaced in full by the background load each time. It is read only after onEnd runs.
     */
    private ArrayList<WizObject.WizDocument> mCurrentDocuments = new ArrayList<>();

    @Override
    protected void initNotesLayout(final Context context, final RemoteViews views, final Intent intent, String userId) {

        // The load runs off the main thread. The views are built and sent only in onEnd, so the
        // paging math always sees the freshly loaded list.
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, Object>() {
            @Override
            public Object work(
                    WizAsyncAction.WizAsyncActionThread<Object, Object> thread,
                    Object which) throws Exception {
                mCurrentDocuments = WizWidget.loadDocumentsForWidget(context, null);
                return null;
            }

            @Override
            public void onEnd(Object data, Object e) {
                String action = intent.getAction();
                // Paging must run before showWizDocument, which reads the index it updates.
                initPageSelectButton(context, action, views);
                showWizDocument(context, views);
                updateWidgetByAppWidgetManager(context, views);

            }
        });
    }

    /**
     * 初始化上下页选择的按钮。
     */
    private void initPageSelectButton(Context context, String action, RemoteViews views) {
        // Page down moves three notes and stops at the last full page. With 10 documents, an index
        // of 6 becomes 9, which is at least 7, so it is set to 7 and the next button is hidden.
        // With fewer than 3 documents the result is negative, and showWizDocument clamps it to 0.
        if (PGDOWN_ACTION.equals(action)) {
            int docsCount = mCurrentDocuments.size();
            mIndex = mIndex + 3;
            if (mIndex >= docsCount - 3) {
                mIndex = docsCount - 3;
                views.setViewVisibility(R.id.big_widget_next, View.GONE);
            }
            views.setViewVisibility(R.id.big_widget_pre, View.VISIBLE);
        } else if (PGUP_ACTION.equals(action)) {
            // Page up moves back three notes. From an index of 2 it goes to -1, is clamped to 0,
            // and the previous button is hidden.
            mIndex = mIndex - 3;
            if (mIndex <= 0) {
                mIndex = 0;
                views.setViewVisibility(R.id.big_widget_pre, View.GONE);
            }
            views.setViewVisibility(R.id.big_widget_next, View.VISIBLE);
        }

        // Both buttons are rebound on every update, whatever the action. They share request code 0
        // but stay separate PendingIntents because their actions differ.
        PendingIntent pgdown = PendingIntent.getBroadcast(context, 0, new Intent(PGDOWN_ACTION), 0);
        views.setOnClickPendingIntent(R.id.big_widget_next, pgdown);
        PendingIntent pgup = PendingIntent.getBroadcast(context, 0, new Intent(PGUP_ACTION), 0);
        views.setOnClickPendingIntent(R.id.big_widget_pre, pgup);
    }

    /**
     * 设置文档。
     */
    private void showWizDocument(Context context, RemoteViews views) {
        // With fewer than three documents, every slot and both buttons are reset first, so slots
        // that showWizNote skips stay blank.
        if (mCurrentDocuments.size() < 3) {
            clearAll(context, views);
        }
        // Keeps the last page full. With 5 documents and an index of 3, the index becomes max(0,
        // 2) = 2, showing notes 2, 3 and 4.
        if (mIndex > mCurrentDocuments.size() - 3) {
            mIndex = Math.max(0, mCurrentDocuments.size() - 3);
        }
        // Slots use request codes 101 to 103, so with FLAG_UPDATE_CURRENT each slot keeps its own
        // open-note PendingIntent instead of overwriting another.
        showWizNote(context, views, mIndex, R.id.big_widget_note_title1,
                R.id.big_widget_note_content1, R.id.widget_summarypic1, 101, R.id.big_widget_note1);
        showWizNote(context, views, mIndex + 1, R.id.big_widget_note_title2,
                R.id.big_widget_note_content2, R.id.widget_summarypic2, 102, R.id.big_widget_note2);
        showWizNote(context, views, mIndex + 2, R.id.big_widget_note_title3,
                R.id.big_widget_note_content3, R.id.widget_summarypic3, 103, R.id.big_widget_note3);
    }

    /**
     * 设置文档标题和摘要。
     *
     * @param noteIndex 笔记序号
     * @param title     标题id
     * @param content   摘要id
     * @param picId     缩略图id
     * @param requestId 打开PendingIntent使用的requestid
     * @param dexId     笔记视图id
     */
    private void showWizNote(Context context, RemoteViews views,
                             int noteIndex, int title, int content, int picId, int requestId, int dexId) {
        // Out-of-range or null entries leave the slot untouched. This is also what makes the index
        // check in onClickOfNote hold.
        if (noteIndex > mCurrentDocuments.size() - 1 || noteIndex < 0)
            return;
        WizObject.WizDocument doc = mCurrentDocuments.get(noteIndex);
        if (doc == null) return;
        showNote(context, views, doc, title, content, picId);
        onClickOfNote(context, views, noteIndex, requestId, dexId);

    }

    /**
     * 显示笔记
     */
    private void showNote(Context context, RemoteViews views, WizObject.WizDocument doc, int title, int content, int picId) {
        if (doc == null) return;
        views.setTextViewText(title, doc.title);

        // When the app password is on or the note is encrypted, the summary is hidden and only a
        // lock icon is shown. The cached abstract is never read in that case.
        if (WizSystemSettings.isPasswordProtection(context)
                || doc.encrypted) {
            views.setViewVisibility(content, View.GONE);
            views.setViewVisibility(picId, View.VISIBLE);
            views.setImageViewResource(picId, R.drawable.icon_encrypt_note);
            return;
        }

        WizObject.WizAbstract blockAbstract = WizDocumentAbstractCache.getAbstractDirect(context, getUserId(), doc.guid);
        String abs = "";
        Bitmap thumb = null;
        if (null != blockAbstract) {
            abs = blockAbstract.abstractText;
            thumb = blockAbstract.abstractImage;
        }

        // With no abstract text, the picture view is shown instead. It holds the thumbnail if one
        // exists and is not recycled, otherwise a white fill.
        if (TextUtils.isEmpty(abs)) {
            views.setViewVisibility(content, View.GONE);
            views.setViewVisibility(picId, View.VISIBLE);
            if (thumb != null && !thumb.isRecycled()) {
                views.setImageViewBitmap(picId, thumb);
            } else {
                views.setImageViewResource(picId, R.color.wiz_white);
            }
        } else {
            views.setViewVisibility(content, View.VISIBLE);
            views.setViewVisibility(picId, View.GONE);
            views.setTextViewText(content, abs);
        }
    }

    /**
     * 点击的时候打开相应的笔记，requestCode值用来区分点击行为。
     *
     * @param index       笔记序号
     * @param requestCode 点击行为标识码
     * @param dexId       笔记视图id
     */
    private void onClickOfNote(Context context, RemoteViews views, int index, int requestCode, int dexId) {
        // index must be valid. It is only reached through showWizNote's bounds check.
        PendingIntent pen = PendingIntent.getActivity(context, requestCode, DesktopListenerActivity
                .getViewNoteIntent(context, "", mCurrentDocuments.get(index).guid), PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(dexId, pen);
    }

    /**
     * 清除所有的文档。
     */
    private void clearAll(final Context context, RemoteViews views) {
        views.setTextViewText(R.id.big_widget_note_title1, "");
        views.setTextViewText(R.id.big_widget_note_title2, "");
        views.setTextViewText(R.id.big_widget_note_title3, "");
        views.setTextViewText(R.id.big_widget_note_content1, "");
        views.setTextViewText(R.id.big_widget_note_content2, "");
        views.setTextViewText(R.id.big_widget_note_content3, "");
        views.setImageViewResource(R.id.widget_summarypic1, R.color.wiz_white);
        views.setImageViewResource(R.id.widget_summarypic2, R.color.wiz_white);
        views.setImageViewResource(R.id.widget_summarypic3, R.color.wiz_white);
        views.setViewVisibility(R.id.big_widget_next, View.GONE);
        views.setViewVisibility(R.id.big_widget_pre, View.GONE);
        // All three note areas share one PendingIntent for an empty Intent under request code 100,
        // which replaces the open-note intents from earlier updates.
        PendingIntent tempPendingIntent = PendingIntent.getActivity(context, 100, new Intent(), 0);
        views.setOnClickPendingIntent(R.id.big_widget_note1, tempPendingIntent);
        views.setOnClickPendingIntent(R.id.big_widget_note2, tempPendingIntent);
        views.setOnClickPendingIntent(R.id.big_widget_note3, tempPendingIntent);
    }

    @Override
    protected DesktopListenerActivity.WidgetActionFrom getWidgetActionFrom() {
        return DesktopListenerActivity.WidgetActionFrom.BIG_WIDGET;
    }

    @Override
    protected int getNotesLayoutId() {
        return R.id.widget_recent_notes;
    }

    @Override
    protected int getWidgetLayoutId() {
        return R.layout.widget_recent;
    }

    @Override
    protected String getWidgetStatusKey() {
        // Key naming this widget's running state. The small widget uses a different key, so the
        // two are tracked separately.
        return "isWidgetRun";
    }
}
