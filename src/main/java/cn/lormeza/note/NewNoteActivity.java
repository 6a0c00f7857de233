/*
 * Opens the note editor for a brand-new note, taking the target group, tag guids, location and an
 * attachment type to add from the start intent. On first creation, and not after an orientation
 * change, it runs the default action and schedules processing of Android share data two seconds
 * later; onDestroy cancels that pending task. Any non-empty text counts as a local change, because
 * the baseline text is empty.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import cn.lormeza.sdk.util.WizMisc;

public class NewNoteActivity extends EditTextNoteBaseActivity {
    public static final int ACTIVITY_ID = WizMisc.getActivityId();
    /**
     * Runs the delayed share-data task; created during activity construction, so it posts to the
     * main thread.
     */
    Handler mTimerHandler = new Handler();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending share-data runnable so it cannot run after the activity is
        // destroyed.
        mTimerHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 新建笔记允许默认行为
     */
    @Override
    protected void onCreateTask(final boolean orientationChanged) {
        super.onCreateTask(orientationChanged);
        // After an orientation change the default action and the share timer are skipped, so they
        // run only once per new note.
        if (!orientationChanged) {
            defaultAction();
            setTimerForPretreatmentShareData();
        }
    }

    @Override
    public boolean onCreateThumbnail(final Bitmap outBitmap, final Canvas canvas) {
        return super.onCreateThumbnail(outBitmap, canvas);
    }

    /**
     * 新建笔记
     *
     * @param ctx
     * @param addAttachmentType
     *            将要在新建笔记界面直接添加的附件类型
     */
    public static void start(final Activity ctx, String groupKbGuid,
            String tagGuids, String location,
            final EditNoteBaseActivity.AddAttachmentType addAttachmentType) {
        // The extra keys must match those read by the editor base classes.
        Intent intent = new Intent(ctx, NewNoteActivity.class);
        intent.putExtra("keyOfGroupKbGuid", groupKbGuid);
        intent.putExtra("keyOfNoteTagGuids", tagGuids);
        intent.putExtra("keyOfNotePath", location);
        intent.putExtra("keyOfAddAttachmentType", addAttachmentType);
        ctx.startActivity(intent);
    }

    /**
     * 编辑笔记界面新建完成后，延时处理来自 Android 分享的数据。
     * <p>
     * <b>注意：因为和用户交互，为保证用户体验，需要设置定时器，来操作相应代码</b>
     */
    private void setTimerForPretreatmentShareData() {
        // The share data is processed 2000 ms after the editor is set up.
        mTimerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initIfFromAndroidShare();
            }
        }, 2000);

    }

    protected void setNoteData() {
        super.setNoteData();
        // An empty baseline means any typed text differs from the old text.
        mNoteOldText = "";
    }

    @Override
    protected boolean isLocalChanged() {
        boolean localChanged = false;
        // Non-empty text marks the document changed at once; otherwise the base class decides.
        if (!TextUtils.isEmpty(getNoteTextContent())) {
            localChanged = true;
        } else {
            localChanged = super.isLocalChanged();
        }
        if (localChanged)
            updateDocumentLocalChange(1);
        // Reads the stored flag rather than localChanged, so a flag set earlier stays set even if
        // the text is later cleared.
        return mDocument.localChanged != 0;
    }
}
