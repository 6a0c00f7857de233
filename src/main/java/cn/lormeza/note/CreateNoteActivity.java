/*
 * Quick text-note entry screen. On each resume it inspects the clipboard after half a second. If a
 * text item parses as a URL, it fills the editor with that URL and shows a clip button that saves
 * the link through ClipboardWatchService instead. Saving writes the text as a new local document
 * in a background action and, once that succeeds, starts a second background action that uploads
 * it. Cancel and back ask for confirmation whenever the editor is not empty.
 */
package cn.lormeza.note;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.lormeza.note.password.PasswordProtectActivity;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.note.service.ClipboardWatchService;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizKSXmlRpcServer;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.InputManagerUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.NetworkUtil;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMedalUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.net.MalformedURLException;
import java.net.URL;

public class CreateNoteActivity extends WizBaseActivity implements View.OnClickListener,
        PasswordProtectActivity.IgnorePasswordProtect

{
    /**
     * The Handler is created with the activity on the main thread, so the delayed clipboard check
     * runs on the UI thread and can touch views.
     */
    private Handler handler = new Handler();
    public static final int ACTIVITY_ID = WizMisc.getActivityId();
    private EditText mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithoutBaseLayout(R.layout.activity_create_note);
        hideToolbar();
        mContent = (EditText) findViewById(R.id.create_note_notify_content);
        findViewById(R.id.create_note_cancle).setOnClickListener(this);
        findViewById(R.id.create_note_save).setOnClickListener(this);
        findViewById(R.id.create_note_clip).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        // The check repeats on every resume, so a URL copied while this screen was in the
        // background is picked up on return.
        super.onResume();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = cmb.getPrimaryClip();
                if (null == clip)
                    return;
                int count = clip.getItemCount();
                for (int i = 0; i < count; i++) {
                    CharSequence text = clip.getItemAt(i).getText();
                    // items holding only a uri or intent have no text
                    if (text == null)
                        continue;
                    String data = text.toString();
                    try {
                        new URL(data);
                        mContent.setText(data);
                        findViewById(R.id.create_note_clip).setVisibility(View.VISIBLE);
                        break;
                    } catch (MalformedURLException e) {
                        findViewById(R.id.create_note_clip).setVisibility(View.GONE);
                    }
                }
            }
        }, 500);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_note_cancle:
                onFinish();
                break;
            case R.id.create_note_save:
                saveNote();
                break;
            case R.id.create_note_clip:
                // When offline the activity stays open after the toast. When online, the URL goes
                // to the service and the screen closes without saving a text note.
                if (!NetworkUtil.isOnline()) {
                    ToastUtil.showLongToast(this, R.string.no_network_tip);
                    return;
                }
                ClipboardWatchService.saveByUrl2Wiz(getApplicationContext(), mContent.getText()
                        .toString(), null);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // If onFinish showed the save prompt, the back press is consumed and the dialog decides
        // whether to close.
        if (onFinish()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * return true if need prompt for save; otherwise return false;
     */
    private boolean onFinish() {
        // Nothing is saved on this path. With text present, the dialog's listener closes the
        // screen and discards the text; with an empty editor the keyboard is hidden and the screen
        // closes at once.
        if (!TextUtils.isEmpty(getConent())) {
            WizDialogHelper.showTwoOkCancelWizDialog(this, R.string.prompt_save_cancel_note, null,
                    new WizDialogHelper.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            return true;
        }
        InputManagerUtil.hideSoftInputWindow(this);
        finish();
        return false;
    }

    private void saveNote() {
        // Empty content is never stored: the user gets a toast and the screen closes.
        if (TextUtils.isEmpty(getConent())) {
            ToastUtil.showShortToast(this, R.string.prompt_donot_save_empty);
            finish();
            return;
        }
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            // These fields are initialised on the UI thread when the action is created. work and
            // onEnd therefore share the same guid and database, and onEnd uses that guid to read
            // back the saved document.
            String guid = WizMisc.genGUID();
            Context ctx = getApplication();
            String userId = WizAccountSettings.getUserId(ctx);
            WizDatabase db = WizDatabase.getDb(ctx, userId, null);

            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object args) throws Exception {
                // The body is HTML-encoded, so "a<b" is stored as "a&lt;b", while the title is
                // taken from the raw text.
                WizLocalMisc.saveTextAsDocument(ctx, TextUtils.htmlEncode(getConent()), WizLocalMisc.getTitleFromTextContent(getConent()), guid, db);
                return null;
            }

            @Override
            public void onEnd(Object arg0, Object result) {
                // The screen closes only after the local save has succeeded. The upload continues
                // in its own background action after the screen has closed.
                WizMedalUtil.getNewMedal(30, true);
                uploadDocument(db.getDocumentByGuid(guid), db);
                finish();
            }

            @Override
            public void onException(Object arg0, Exception err) {
                // The activity is not finished on failure, so the typed text stays in the editor.
                Logger.printExceptionToFile(CreateNoteActivity.this, err);
                ToastUtil.showShortToast(CreateNoteActivity.this, R.string.tip_sava_failed);
            }
        });
    }

    /**
     * Uploads to the server of the knowledge base that owns the database. No end or exception
     * handler is attached to this action.
     */
    private void uploadDocument(final WizObject.WizDocument doc, final WizDatabase db) {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object arg1) throws Exception {
                WizKSXmlRpcServer.getInstance(db.getKbGuid()).uploadDocument(doc);
                return null;
            }
        });
    }

    private String getConent() {
        return mContent.getText().toString();
    }

    private static Intent getIntent(Context context) {
        return new Intent(context, CreateNoteActivity.class);
    }

    public static void start(Context context) {
        Intent intent = getIntent(context);
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is not
        // an Activity, such as a service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
