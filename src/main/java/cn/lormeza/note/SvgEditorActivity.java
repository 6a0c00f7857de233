/*
 * Hosts a web-based SVG drawing editor in a WebView and stores its output as a note. onCreate
 * picks a document GUID (new when creating, otherwise from the intent), registers this activity as
 * the JavaScript object WizNote, and loads the editor URL fetched off the main thread. Once the
 * page loads, any intent data is pushed in through importData, and the page calls saveData and
 * loadData to write and read files in the note's edit folder. Save, Home and Back all ask the page
 * to save with closeDialog, so saveData ends in closeActivity, which also writes a new note to the
 * database when creating.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SvgEditorActivity extends WizBaseActivity {
    /**
     * Request code used by startEdit, so the caller can recognise this editor's result.
     */
    public static final int ACTIVITY_ID = WizMisc.getActivityId();
    private WebView webView;
    /**
     * Guards closeActivity against a second save of a new note while one is in progress.
     */
    private boolean isSaving = false;

    /**
     * Names the note whose edit folder holds the editor's files.
     */
    private String docGuid;

    /**
     * Extras use the keys kbGuid and docGuid; only docGuid is read back here, while getKbGuid
     * reads kb_guid, which only startCreateNote sets.
     */
    public static void startEdit(Activity activity, String data, String kbGuid, String docGuid) {
        Intent intent = new Intent(activity, SvgEditorActivity.class);
        intent.putExtra("data", data);
        intent.putExtra("createNote", false);
        intent.putExtra("kbGuid", kbGuid);
        intent.putExtra("docGuid", docGuid);

        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    /**
     * Empty data means nothing is imported on page load, and startActivity means the caller gets
     * no result.
     */
    public static void startCreateNote(Activity activity, String kbGuid, String tags,
            String location) {
        Intent intent = new Intent(activity, SvgEditorActivity.class);
        intent.putExtra("kb_guid", kbGuid);
        intent.putExtra("tag_guid", tags);
        intent.putExtra("location", location);
        intent.putExtra("data", "");
        intent.putExtra("createNote", true);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_svg_editor);

        // A new note gets a new GUID, so its files go into a fresh edit folder.
        if (isCreateNote()) {
            docGuid = WizMisc.genGUID();
        } else {
            docGuid = getIntent().getStringExtra("docGuid");
        }

        webView = (WebView) findViewById(R.id.editor);

        // The bridge and client are set before loading, so the page can call WizNote and
        // onPageFinished fires for the first load.
        addListener();
        loadUrl();
    }

    private void loadUrl() {
        // The editor URL is fetched off the main thread; onEnd loads it, and an exception is
        // logged and closes the screen.
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, String>() {

            @Override
            public String work(
                    WizAsyncAction.WizAsyncActionThread<Object, String> thread,
                    Object input) throws Exception {
                return WizApiUrl2.getInstance().getSvgEditorUrl(isCreateNote());
            }

            @Override
            public void onEnd(Object input, String result) {
                webView.loadUrl(result);
            }

            @Override
            public void onException(Object input, Exception e) {
                Logger.printExceptionToFile(e);
                finish();
            }
        });
    }

    /**
     * Hides the editor and shows a dialog that can only be left through OK or Back, both of which
     * finish the activity.
     */
    private void showLoadErrorDialog() {
        webView.setVisibility(View.INVISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name)
        .setMessage(R.string.message_network_handwriting)
        .setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        finish();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog,
                                 int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                }
                // Returning false leaves the key event to the dialog's normal handling.
                return false;
            }
        });
        // Touching outside cannot dismiss the dialog without finishing.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private boolean isCreateNote() {
        return getIntent().getBooleanExtra("createNote", false);
    }

    private String getKbGuid() {
        return getIntent().getStringExtra("kb_guid");
    }

    private String getTagGuid() {
        return getIntent().getStringExtra("tag_guid");
    }

    private String getLocation() {
        return getIntent().getStringExtra("location");
    }

    private void addListener() {
        // Exposes this activity's @JavascriptInterface methods to the page as WizNote.
        webView.addJavascriptInterface(this, "WizNote");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String data = getIntent().getStringExtra("data");
                if (!TextUtils.isEmpty(data)) {
                    // data is put into the script unquoted, so it must already be a JavaScript
                    // value such as a JSON object; empty data skips the import.
                    String js = String.format("wizSvgPainter.importData(%s);", data);
                    exeJsMethod(js);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Only timeout, connect and host-lookup errors show the dialog; any other error
                // code is ignored.
                switch (errorCode) {
                    case WebViewClient.ERROR_TIMEOUT:
                    case WebViewClient.ERROR_CONNECT:
                    case WebViewClient.ERROR_HOST_LOOKUP:
                        showLoadErrorDialog();
                }
            }
        });
    }

    /**
     * Runs a script by loading it as a javascript: URL wrapped in a function. It is posted to the
     * UI thread because the bridge methods that call it run on a WebView background thread.
     */
    private void exeJsMethod(final String js) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = String.format("javascript:(function(){%s})();", js);
                webView.loadUrl(url);
            }
        });
    }

    @JavascriptInterface
    public void sendCmdToWizClient() {
        // Only logs; the page gets nothing back.
        Log.e("bug", "send cmd to wiz client");
    }

    /**
     * Called by the page with JSON options: fileName and oldFileName (null when absent),
     * isFullHtml and closeDialog (false when absent).
     */
    @JavascriptInterface
    public void saveData(String options, String fileContent, String html) {
        try {
            JSONObject json = new JSONObject(options);
            String fileName = json.optString("fileName", null);
            String oldFileName = json.optString("oldFileName", null);
            boolean isFullHtml = json.optBoolean("isFullHtml", false);
            boolean closeDialog = json.optBoolean("closeDialog");

            WizObject.WizDocument doc = new WizObject.WizDocument();
            doc.guid = docGuid;

            String indexFilePath = doc.getEditNoteIndexFilePath(this, true);

            // The new file is written only when fileName and fileContent are both non-empty and
            // the file lies inside the edit folder; the old file is deleted only after that write,
            // and only if it also lies inside.
            if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(fileContent)) {
                File newFile = new File(indexFilePath, fileName);
                if (isInFolder(indexFilePath, newFile)) {
                    FileUtils.writeStringToFile(newFile, fileContent);

                    if (!TextUtils.isEmpty(oldFileName)) {
                        File oldFile = new File(indexFilePath, oldFileName);
                        if (isInFolder(indexFilePath, oldFile)) {
                            FileUtil.deleteFileOrDirectoryQuietly(oldFile);
                        }
                    }
                }
            }
            String path = doc.getEditNoteFileName(this);
            // A fragment is wrapped by addBody2Html unless isFullHtml is set; empty html leaves
            // the note file as it was.
            if (!TextUtils.isEmpty(html)) {
                if (!isFullHtml) {
                    html = HTMLUtil.addBody2Html(html);
                }
                FileUtils.writeStringToFile(new File(path), html);
            }

            if (closeDialog) {
                // Without new html, the text already in the note file is passed on, so closing
                // still carries the current content.
                closeActivity(!TextUtils.isEmpty(html) ? html : FileUtil.loadTextFromFile(path));
            }

        } catch (JSONException e) {
            // A bad options string or a failed write is logged and shown as a toast, and the
            // activity stays open.
            Logger.printExceptionToFile(e);
            ToastUtil.showLongToastInThread(mActivity, R.string.tip_sava_failed);
        } catch (IOException e) {
            Logger.printExceptionToFile(e);
            ToastUtil.showLongToastInThread(mActivity, R.string.tip_sava_failed);
        }
    }

    @JavascriptInterface
    public void loadData(String fileName, String jsCallback) {
        WizObject.WizDocument doc = new WizObject.WizDocument();
        doc.guid = docGuid;
        String indexFilePath = doc.getEditNoteIndexFilePath(this, true);
        File file = new File(indexFilePath, fileName);
        if (!isInFolder(indexFilePath, file)) {
            return;
        }
        String data = FileUtil.loadTextFromFile(file);

        String js = String.format("%s(%s);", jsCallback, JSONObject.quote(data));
        exeJsMethod(js);
    }

    /**
     * Canonical paths resolve ".." and links before comparing. The added separator stops a sibling
     * from matching: with base /a/b, /a/bc/x fails while /a/b/x passes, and the folder itself
     * never counts as inside. An IOException counts as outside.
     */
    private static boolean isInFolder(String folder, File file) {
        try {
            String base = new File(folder).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            Logger.printExceptionToFile(e);
            return false;
        }
    }

    /**
     * Only asks the page to save; the screen closes later, when the page calls saveData with
     * closeDialog.
     */
    public void save() {
        String js = "wizSvgPainter.save({closeDialog: true});";
        exeJsMethod(js);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // R.string.save serves as both group and item id, and onOptionsItemSelected matches on it.
        menu.add(R.string.save, R.string.save, 0, R.string.save)
                .setIcon(R.drawable.icon_action_done)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.string.save) {
            save();
            return true;
        } else if (itemId == android.R.id.home) {
            // Home also saves, so it closes through the same path as the save button.
            save();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is never called, so Back always closes through save.
        save();
    }

    /**
     * In edit mode this only sets RESULT_OK and finishes, since the files are already written.
     * When creating, the note is saved to the database first. A failure shows a toast and returns
     * without finishing, and finally clears isSaving on every path, including the early return.
     */
    private void closeActivity(String data) {
        if (isCreateNote()) {
            try {
                if (isSaving) {
                    return;
                }
                isSaving = true;

                String userId = WizAccountSettings.getUserId(mActivity);
                String kbGuid = getKbGuid();
                WizDatabase db = WizDatabase.getDb(mActivity, userId, kbGuid);
                String location = getLocation();
                String tags = getTagGuid();
                String title = getString(R.string.finger_paint);
                boolean isEnc = db.getKb().isEncrypt();

                // Tags are passed to string2HashSet with '*' as the separator, and the KB's
                // isEncrypt flag is passed on to the save.
                db.saveDocument2(docGuid, location, WizMisc.string2HashSet(tags, '*'),
                        "svgpainter", "", null, 1, title, data, true, isEnc, null);

            } catch (Exception e) {
                Logger.printExceptionToFile(e);
                ToastUtil.showLongToast(mActivity, R.string.tip_sava_failed);
                return;
            } finally {
                isSaving = false;
            }
        }
        setResult(RESULT_OK);
        finish();
    }
}
