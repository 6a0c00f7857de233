package cn.lormeza.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lormeza.note.CreateAccountActivity;
import cn.lormeza.note.DesktopListenerActivity;
import cn.lormeza.note.EditNoteBaseActivity.AddAttachmentType;
import cn.lormeza.note.EditNoteByContentViewActivity;
import cn.lormeza.note.EditTitleActivity;
import cn.lormeza.note.NewNoteActivity;
import cn.lormeza.note.SelectAllLocationActivity;
import cn.lormeza.note.SelectFolderActivity;
import cn.lormeza.note.SelectTagActivity;
import cn.lormeza.note.SystemSettingActivity;
import cn.lormeza.note.ViewNoteForCommonActivity;
import cn.lormeza.note.ViewNoteForSmartBarActivity;
import cn.lormeza.note.password.PasswordProtectActivity;
import cn.lormeza.note.service.ClipboardWatchService;
import cn.lormeza.note.service.NotifyService;
import cn.lormeza.note.ui.WizWindow;
import cn.lormeza.note.ui.WizWindow.PromptWindow;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncThread;
import cn.lormeza.sdk.api.WizDownloadDocuments;
import cn.lormeza.sdk.api.WizEventsCenter;
import cn.lormeza.sdk.api.WizKSXmlRpcServer;
import cn.lormeza.sdk.api.WizLogger;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizObject.WizAttachment;
import cn.lormeza.sdk.api.WizObject.WizCert;
import cn.lormeza.sdk.api.WizObject.WizDataStatus;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizObject.WizKb;
import cn.lormeza.sdk.api.WizObject.WizLocation;
import cn.lormeza.sdk.api.WizObject.WizTag;
import cn.lormeza.sdk.api.WizObject.WizUserInfo;
import cn.lormeza.sdk.api.WizStatusCenter;
import cn.lormeza.sdk.api.WizSync;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.ImageUtil;
import cn.lormeza.sdk.util.TimeUtil;
import cn.lormeza.sdk.util.WizMisc;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.MenuDrawer.Type;
import net.simonvt.menudrawer.Position;

import redstone.xmlrpc.XmlRpcException;
import redstone.xmlrpc.XmlRpcFault;

/**
 * Holds only static members and nested helper types, so callers never create an instance; all
 * state lives in the objects passed in or in the settings classes.
 */
public class WizLocalMisc
{
    
    /**
     * Request code passed to startActivityForResult by the Activity overload of sendEmail, so the
     * caller's onActivityResult can recognise the return from the mail chooser.
     */
    public static final int SEND_EMAIL = 198;
    /**
     * Asset file names copied under img/ by copyIconFromAssetsToIndexFiles; the same name is used
     * both for the asset and for the copied file.
     */
    private static final String ICON_CHECKED_NAME = "checked.png";
    private static final String ICON_UNCHECKED_NAME = "unchecked.png";
    /**
     * Element ids that callers pass as jsId or cssId to the inject methods, so the injected script
     * and link elements can be found again in the page. These fields are public and not final.
     */
    public static String mInJectViewJSId = "viewnote.js";
    public static String mInJectEditJSId = "editnote.js";
    public static String mInJectEditCSSId = "editnote.css";
    public static String mInJectMarkDownJSId = "MarkDown.js";
    public static String mInJectMarkDownCSSId = "MarkDown.css";
    public static String mInJectMathJaxJSId = "MathJax.js";
    
    /**
     * Shares the heap's current free memory evenly across the images about to be loaded. For
     * example, 40 MB free and 4 images gives each image a budget of 10 MB.
     */
    public static long getImageMaxMemory(int imgCount)
    {
        // A count of zero or less is treated as one, which avoids dividing by zero and gives the
        // single image the whole free amount.
        if (imgCount <= 0) {
            imgCount = 1;
        }
        long imgMaxMemory = Runtime.getRuntime().freeMemory() / imgCount;
        return imgMaxMemory;
    }
    
    /**
     * Turns asset file names into URLs that the WebView can load from the APK's assets folder,
     * then injects them as script elements.
     */
    public static void injectAssetsScripts(WebView webView, String[] assetsScripts, String jsId)
    {
        ArrayList<String> arrFileName = new ArrayList<String>();
        for (String fileName : assetsScripts)
        {
            String line = "file:///android_asset/" + fileName;
            arrFileName.add(line);
        }
        injectScripts(webView, arrFileName.toArray(new String[0]), jsId);
    }
    
    /**
     * Builds one javascript: URL that appends a script element to the body for each entry, then
     * runs it through loadUrl. Each element gets the same id, jsId, and the scripts are added in
     * array order.
     */
    public static void injectScripts(WebView webView, String[] scripts, String jsId)
    {
        // "%1" is a placeholder that is replaced by each script's URL below; the URL ends up
        // inside single quotes, so it must not contain a single quote.
        String scriptLine = "{ var e = document.createElement('script'); e.id='" + jsId
                + "'; e.type='text/javascript'; e.charset='utf-8'; e.src='%1'; document.body.appendChild(e); }";
        ArrayList<String> arrScript = new ArrayList<String>();
        for (String x : scripts)
        {
            String line = scriptLine.replace("%1", x);
            arrScript.add(line);
        }
        // The blocks are joined with an empty separator, so three scripts become one long
        // javascript: statement with three braced blocks run in order.
        String scriptText = "javascript: " + WizMisc.stringArray2Strings(arrScript, "");
        webView.loadUrl(scriptText);
    }
    
    /**
     * Same as injectAssetsScripts, but the asset URLs are added as stylesheet links.
     */
    public static void injectAssetsCSS(WebView webView, String[] assetsCSS, String cssId)
    {
        ArrayList<String> arrFileName = new ArrayList<String>();
        for (String fileName : assetsCSS)
        {
            String line = "file:///android_asset/" + fileName;
            arrFileName.add(line);
        }
        injectCSS(webView, arrFileName.toArray(new String[0]), cssId);
    }
    
    private static void injectCSS(WebView webView, String[] css, String cssId)
    {
        // Stylesheets go into document.head as link elements. Each link shares the id cssId, and
        // "%1" is replaced by the file URL.
        String scriptLine = "{ var e = document.createElement('link'); e.id='" + cssId
                + "'; e.rel='stylesheet'; e.type='text/css'; e.href='%1'; document.head.appendChild(e); }";
        ArrayList<String> arrScript = new ArrayList<String>();
        for (String x : css)
        {
            String line = scriptLine.replace("%1", x);
            arrScript.add(line);
        }
        String scriptText = "javascript: " + WizMisc.stringArray2Strings(arrScript, "");
        webView.loadUrl(scriptText);
    }
    
    /**
     * Appends one div with the given id to the page body and fills its innerHTML with content.
     */
    public static void injectDiv(WebView webView, String divId, String content)
    {
        String scriptText = "javascript: ";
        // div
        scriptText += "{ var e = document.createElement('div'); e.id='" + divId + "'; ";
        // The content is placed inside a single-quoted JavaScript string literal, so callers must
        // pass text that is already escaped for that context (quotes and line breaks).
        scriptText += "e.innerHTML ='" + content + "'; document.body.appendChild(e); }";
        webView.loadUrl(scriptText);
    }
    
    /**
     * Opens the URL with any app that handles ACTION_VIEW. Any exception, for example when no app
     * can handle the link, is swallowed, so the call never reports failure to the caller.
     */
    public static void openUrlByBrowser(Context ctx, String url)
    {
        try
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            ctx.startActivity(i);
        }
        catch (Resources.NotFoundException e)
        {
            // ignore...
        }
        catch (Exception e)
        {
            // ignore...
        }
    }
    
    /**
     * This Activity overload waits for a result, returning SEND_EMAIL to the caller's
     * onActivityResult; the Context overload below only starts the chooser.
     */
    public static void sendEmail(Activity ctx, String content)
    {
        Intent intent = getSendEmailIntent(ctx, content);
        String title = ctx.getString(R.string.message_email_select);
        ctx.startActivityForResult(Intent.createChooser(intent, title), SEND_EMAIL);
    }
    
    /**
     * Usable from a non-Activity context; no result comes back.
     */
    public static void sendEmail(Context ctx, String content)
    {
        Intent intent = getSendEmailIntent(ctx, content);
        String title = ctx.getString(R.string.message_email_select);
        ctx.startActivity(Intent.createChooser(intent, title));
    }
    
    /**
     * Builds the ACTION_SEND intent shared by both sendEmail overloads: a fixed feedback
     * recipient, the caller's text as the body, and a localized subject.
     */
    private static Intent getSendEmailIntent(Context ctx, String content)
    {
        String subuect = ctx.getString(R.string.message_email_subject);
        // The subject string is inserted into the thanks template, so the final subject is the
        // formatted message_email_thanks and not the raw subject text.
        subuect = ctx.getString(R.string.message_email_thanks, subuect);
        String[] emails = {"feedback@mail.example"};
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, emails);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.putExtra(Intent.EXTRA_SUBJECT, subuect);
        return intent;
    }
    
    /**
     * Fetches the user's encryption certificate in the background and stores it in the given
     * knowledge base. The certificate returned by work reaches event.onEnd as ret, and every other
     * callback is passed straight through to event.
     */
    public static void getEncryptionCertificate(final Context ctx, final String userId, final String kbGuid,
                                                final EventProcessing event)
    {
        WizAsyncAction.startAsyncAction(userId, new WizAction()
        {
            @Override
            public Object work(WizAsyncActionThread thread, Object actionData) throws Exception
            {
                // The stored account password is what the certificate request is made with, so
                // this fails if no password is saved for userId.
                String password = WizAccountSettings.getAccountPasswordByUserId(ctx, userId);
                WizASXmlRpcServer as = new WizASXmlRpcServer(ctx, userId);
                WizCert cert = as.getCert(password);
                WizDatabase.getDb(ctx, userId, kbGuid).saveCert(cert);
                return cert;
            }
            
            @Override
            public void onBegin(Object actionData)
            {
                event.onBegin(actionData);
            }
            
            @Override
            public void onEnd(Object actionData, Object ret)
            {
                event.onEnd(actionData, ret);
            }
            
            @Override
            public void onException(Object actionData, Exception e)
            {
                event.onException(actionData, e);
            }
            
            @Override
            public void onStatus(Object actionData, String statusMessage, int param1, int param2, Object data)
            {
                event.onStatus(actionData, statusMessage, param1, param2, data);
            }
        });
    }
    
    /**
     * Logs in, downloads one document or attachment into downloadData.ZipFile, and logs out, all
     * on a WizAsyncAction keyed by downloadData. The outer class can read the private fields of
     * WizDownloadData because it is nested here.
     */
    public static void startDownloadData(final WizDownloadData downloadData, final EventProcessing event)
    {
        WizAsyncAction.startAsyncAction(downloadData, new WizAction()
        {
            @Override
            public Object work(WizAsyncActionThread thread, Object actionData) throws Exception
            {
                // The cast relies on startAsyncAction handing back the same object it was given as
                // actionData.
                WizDownloadData downloadData = (WizDownloadData)actionData;
                WizASXmlRpcServer as = new WizASXmlRpcServer(downloadData.Context, downloadData.UserId);
                // The login result provides the personal knowledge base URL, token and GUID that
                // the WizKSXmlRpcServer below needs; the database hooks, however, use
                // downloadData.KbGuid.
                WizUserInfo user = as.clientLogin(downloadData.Password);
                WizKSXmlRpcServer ks = new WizKSXmlRpcServer(downloadData.Context, user.personalKbDatabaseUrl,
                        downloadData.UserId, user.token, user.personalKbGuid);
                // Status carries the data object, so the UI can tell which item is downloading
                // through event.onStatus.
                thread.sendStatusMessage("downloading data:" + downloadData.Title, 0, 0, downloadData.Data);
                File destFile = downloadData.ZipFile;
                WizDatabase db = WizDatabase.getDb(downloadData.Context, downloadData.UserId, downloadData.KbGuid);
                // The onBefore and onDownloaded hooks bracket the transfer. If the data is neither
                // a document nor an attachment, nothing is downloaded, but the login and logout
                // still happen.
                if (downloadData.Data instanceof WizDocument)
                {
                    db.onBeforeDownloadDocument((WizDocument)downloadData.Data);
                    ks.downloadDocument(downloadData.DataGuid, destFile);
                    db.onDocumentDownloaded((WizDocument)downloadData.Data);
                }
                else if (downloadData.Data instanceof WizAttachment)
                {
                    db.onBeforeDownloadAttachment((WizAttachment)downloadData.Data);
                    ks.downloadAttachment(downloadData.DataGuid, destFile);
                    db.onAttachmentDownloaded((WizAttachment)downloadData.Data);
                }
                // Reached only when the download did not throw; an exception skips straight to
                // onException.
                as.clientLogout();
                return downloadData;
            }
            
            @Override
            public void onBegin(Object actionData)
            {
                // Each callback forwards only when actionData is the very object given to this
                // call, so event hears about this download request alone.
                if (actionData instanceof WizDownloadData)
                {
                    if (actionData == downloadData)
                    {
                        event.onBegin(actionData);
                    }
                }
            }
            
            @Override
            public void onEnd(Object actionData, Object ret)
            {
                if (actionData instanceof WizDownloadData)
                {
                    if (actionData == downloadData)
                    {
                        event.onEnd(actionData, ret);
                    }
                }
            }
            
            @Override
            public void onException(Object actionData, Exception e)
            {
                if (actionData instanceof WizDownloadData)
                {
                    if (actionData == downloadData)
                    {
                        event.onException(actionData, e);
                    }
                }
            }
            
            @Override
            public void onStatus(Object actionData, String statusMessage, int param1, int param2, Object data)
            {
                if (actionData instanceof WizDownloadData)
                {
                    if (actionData == downloadData)
                    {
                        event.onStatus(actionData, statusMessage, param1, param2, data);
                    }
                }
            }
        });
    }
    
    /**
     * 在后台删除Tag及其所有子Tag,只把属于本次删除请求的事件转发给event
     */
    public static void onDelTagAndChildrenTag(final WizDelTags delTag, final EventProcessing event)
    {
        // Runs the recursive delete on a background action keyed by delTag; the thread is passed
        // to the database so it can report progress through onStatus.
        WizAsyncAction.startAsyncAction(delTag, new WizAction()
        {
            @Override
            public Object work(WizAsyncActionThread thread, Object actionData) throws Exception
            {
                WizDelTags del = (WizDelTags)actionData;
                WizDatabase db = WizDatabase.getDb(del.mContext, del.mUserId, del.mKbGuid);
                // The GUID, user and knowledge base all come from the WizDelTags object, not from
                // the closure.
                db.deleteTagAndChildren(thread, del.mTagGUid);
                return actionData;
            }
            
            @Override
            public void onBegin(Object actionData)
            {
                // Events are forwarded only when actionData is the same WizDelTags instance that
                // started this deletion; the same identity check guards all four callbacks.
                if (actionData instanceof WizDelTags)
                {
                    if (actionData == delTag)
                    {
                        event.onBegin(actionData);
                    }
                }
            }
            
            @Override
            public void onEnd(Object actionData, Object ret)
            {
                if (actionData instanceof WizDelTags)
                {
                    if (actionData == delTag)
                    {
                        event.onEnd(actionData, ret);
                    }
                }
            }
            
            @Override
            public void onException(Object actionData, Exception e)
            {
                if (actionData instanceof WizDelTags)
                {
                    if (actionData == delTag)
                    {
                        event.onException(actionData, e);
                    }
                }
            }
            
            @Override
            public void onStatus(Object actionData, String statusMessage, int param1, int param2, Object data)
            {
                if (actionData instanceof WizDelTags)
                {
                    if (actionData == delTag)
                    {
                        event.onStatus(actionData, statusMessage, param1, param2, data);
                    }
                }
            }
        });
    }
    
    /**
     * Seeds a new account with default folders, three tags and the default notes, but only while
     * the personal database has no documents. A second call therefore does nothing.
     */
    @SuppressLint("DefaultLocale")
    public static void createDefaultNotes(Context ctx, String userId)
    {
        // An empty kbGuid is passed to getDb here; the same empty value is used for the personal
        // knowledge base elsewhere in this class.
        WizDatabase db = WizDatabase.getDb(ctx, userId, "");
        if (!db.hasDocuments())
        {
            // 创建默认文件夹
            db.localCreateLocation("/My Notes/");
            // The first two localized folders are created at the top level, and the last two are
            // created under the work folder through makeMultiLocation.
            db.localCreateLocation(WizDatabase.makeSingleLocation(ctx.getString(R.string.folder_life_notes)));
            db.localCreateLocation(WizDatabase.makeSingleLocation(ctx.getString(R.string.folder_work_notes)));
            db.localCreateLocation(WizDatabase.makeMultiLocation(ctx.getString(R.string.folder_work_notes)),
                    ctx.getString(R.string.folder_study));
            db.localCreateLocation(WizDatabase.makeMultiLocation(ctx.getString(R.string.folder_work_notes)),
                    ctx.getString(R.string.folder_journal));
            // 创建默认标签
            ArrayList<WizObject.WizTag> tags = new ArrayList<WizObject.WizTag>();
            // Kept in its own variable so it can be attached to the second note below after it has
            // been saved with the others.
            WizObject.WizTag inspirationTag = new WizObject.WizTag(ctx.getString(R.string.tag_inspiration),
                    WizMisc.genGUID());
            tags.add(new WizObject.WizTag(ctx.getString(R.string.tag_shopping), WizMisc.genGUID()));
            tags.add(inspirationTag);
            tags.add(new WizObject.WizTag(ctx.getString(R.string.tag_important), WizMisc.genGUID()));
            db.saveLocalTags(tags);
            // 创建默认数据
            String language = Locale.getDefault().toString().toLowerCase();
            ArrayList<String> namesArray = new ArrayList<String>();
            namesArray.add(ctx.getString(R.string.mDefaultNoteTitle0));
            namesArray.add(ctx.getString(R.string.mDefaultNoteTitle1));
            // The index i picks both the asset file and whether the inspiration tag is added, so
            // the order of namesArray matters.
            for (int i = 0; i < namesArray.size(); i++)
            {
                String element = namesArray.get(i);
                // An empty title skips the note, but i still advances, so the remaining notes keep
                // their own asset index.
                if (TextUtils.isEmpty(element))
                {
                    continue;
                }
                WizDocument document = new WizDocument();
                document.guid = WizMisc.genGUID();
                document.title = element;
                document.attachmentCount = 0;
                document.dateCreated = TimeUtil.getCurrentSQLDateTimeString();
                document.dateModified = document.dateCreated;
                document.location = WizSystemSettings.getDefaultDirectory(ctx);
                document.localChanged = 1;
                document.serverChanged = 0;
                document.type = "document";
                document.fileType = "att";
                String srcDefault = "default_data_" + i + ".ziw";
                // The locale string is lowercased; for example, en_US gives
                // "default_data_0_en_us.ziw", and that file is tried before "default_data_0.ziw".
                String srcLocal = "default_data_" + i + "_" + language + ".ziw";
                // The note body is an asset copied straight into the document's zip file path, so
                // the file must be in place before the document row is saved.
                String dest = document.getZipFileName(ctx, userId);
                // 如果在全局资源文件中没找到(有的语言可能没有翻译)则查找默认的default_data
                if (!FileUtil.copyAssetsFile(ctx, srcLocal, dest))
                {
                    // The fallback copy's result is not checked, so the note is saved even if
                    // neither asset exists.
                    FileUtil.copyAssetsFile(ctx, srcDefault, dest);
                }
                db.saveLocalDocument(document, true);
                //为第二篇笔记加一个标签
                if (i == 1) {
                    // Tags are attached after saveLocalDocument, because the document row must
                    // already exist.
                    db.addDocumentTag(document.guid, inspirationTag);
                }
            }
        }
    }
    
    /**
     * Places a launcher shortcut for one note. On devices where WizLogger.isMeizuMx is true, it
     * shows an "unsupported" message and stops; the success toast is skipped where
     * WizLogger.isMeizu is true.
     */
    public static void addDocument2Desktop(Context context, WizObject.WizDocument selectedDocument, String kbGuid)
    {
        if (WizLogger.isMeizuMx(context))
        {
            WizWindow.showMessage(context, R.string.prompt_mx_does_not_support_shortcuts);
            return;
        }
        createShorcutCore(context, selectedDocument, kbGuid);
        if (!WizLogger.isMeizu(context))
        {
            WizWindow.showMessage(context, R.string.add_successfully);
        }
    }
    
    /**
     * Batch form of addDocument2Desktop: the same device checks, one broadcast per document, and
     * at most one success message for the whole list.
     */
    public static void addDocuments2Desktop(Context context, List<WizDocument> selectedDocuments, String kbGuid)
    {
        if (WizLogger.isMeizuMx(context))
        {
            WizWindow.showMessage(context, R.string.prompt_mx_does_not_support_shortcuts);
            return;
        }
        // The launcher gets no feedback from the broadcast, so the success message means only that
        // the broadcasts were sent.
        for (WizObject.WizDocument selectedDocument : selectedDocuments)
        {
            createShorcutCore(context, selectedDocument, kbGuid);
        }
        if (!WizLogger.isMeizu(context))
        {
            WizWindow.showMessage(context, R.string.add_successfully);
        }
    }
    
    /**
     * Sends the launcher's INSTALL_SHORTCUT broadcast with the note title, the app's shortcut icon
     * and an intent that opens this note in this knowledge base.
     */
    private static void createShorcutCore(Context context, WizObject.WizDocument selectedDocument, String kbGuid)
    {
        Intent shortcutIntent = new Intent();
        shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, selectedDocument.title);
        ShortcutIconResource iconRes = ShortcutIconResource.fromContext(context, R.drawable.icon_wiz_shortcut);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        // deleteShortcut must rebuild exactly this name and intent for the launcher to match and
        // remove the shortcut.
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                DesktopListenerActivity.getViewNoteIntent(context, kbGuid, selectedDocument.guid));
        context.sendBroadcast(shortcutIntent);
    }
    
    public static void deleteShortcut(Context context, WizObject.WizDocument selectedDocument, String kbGuid)
    {
        // Mirrors createShorcutCore with the UNINSTALL action; the title and the view intent must
        // match the ones used at install time.
        Intent shortcutIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, selectedDocument.title);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                DesktopListenerActivity.getViewNoteIntent(context, kbGuid, selectedDocument.guid));
        context.sendBroadcast(shortcutIntent);
    }
    
    public static void modifyTagName(final Activity ctx, final WizDatabase db, WizTag tag)
    {
    }
    
    /**
     * Opens the title editor only when the database allows editing this document; otherwise
     * nothing happens and no message is shown. The new title comes back through ctx's
     * onActivityResult.
     */
    public static void modifyDocumentName(final Activity ctx, final WizDatabase db, final String documentGuid, String title)
    {
        if (db.canEditCurrentDocument(documentGuid))
        {
        	EditTitleActivity.startForResult(ctx, title, false, db.getKbGuid());
        }
    }
    
    /**
     * Opens the folder picker with a generic prompt title, gated on edit permission like
     * modifyDocumentName; the chosen folder arrives in the caller's onActivityResult.
     */
    public static void modifyDocumentFolder(final Activity activity, final WizDatabase db,
                                            final String documentGuid)
    {
        if (db.canEditCurrentDocument(documentGuid))
        {
        	SelectFolderActivity.startForResult(activity, db.getKbGuid(),
                    activity.getString(R.string.modify_document_folder));
        }
    }
    
    /**
     * 显示当前Document已有的文件夹
     */
    public static void modifyDocumentFolderWithCurrentLocationShow(final Activity activity, final WizDatabase db,
                                            final String documentGuid, String currentLocation)
    {
        // Same as modifyDocumentFolder, but the picker's title shows the display name of
        // currentLocation instead of a fixed prompt.
        if (db.canEditCurrentDocument(documentGuid))
        {
        	SelectFolderActivity.startForResult(activity, db.getKbGuid(),
                    new WizLocation(currentLocation).getDisplayName());
        }
    }
    
    /**
     * Moves a list of documents to newFolder on an AsyncTask, with a prompt window visible for the
     * whole run. An empty or null folder does nothing at all, not even the prompt.
     */
    public static void onModifyDocumentsFolder(final Activity activity, final List<WizObject.WizDocument> documents,
                                                      final String newFolder, final WizDatabase db)
    {
        if (!TextUtils.isEmpty(newFolder))
        {
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected void onPreExecute()
                {
                    PromptWindow.showPromptWindow(activity, R.string.prompt_modifying_folders, "");
                };
                
                @Override
                protected Void doInBackground(Void... params)
                {
                    // Runs on the background thread; documents already in newFolder are skipped
                    // inside onModifyDocumentFolder.
                    for (WizObject.WizDocument document : documents)
                    {
                        onModifyDocumentFolder(document, newFolder, db);
                    }
                    return null;
                }
                
                @Override
                protected void onPostExecute(Void result)
                {
                    PromptWindow.dismissPromptWindow();
                }
            }.execute();
        }
    }
    
    /**
     * Writes the document only when the folder actually changes. The in-memory document is changed
     * as well, so callers holding the same object see the new location.
     */
    public static void onModifyDocumentFolder(WizObject.WizDocument document, String newFolder, WizDatabase db)
    {
        // For example, moving a note from "/My Notes/" to "/My Notes/" saves nothing, while moving
        // it to another path sets localChanged to 2 and saves.
        if ((!TextUtils.isEmpty(newFolder)) && (!TextUtils.equals(newFolder, document.location)))
        {
            document.location = newFolder;
            document.localChanged = 2;
            db.saveLocalDocument(document, true);
        }
    }
    
    /**
     * Opens the picker that lists every location, seeded with the document's current location,
     * only when the document is editable.
     */
    public static void modifyGroupDocumentFolder(final Activity ctx, final WizDatabase db, final String documentGuid)
    {
        if (db.canEditCurrentDocument(documentGuid))
        {
            SelectAllLocationActivity.startForResult(ctx, R.string.modify_document_folder, db.getKbGuid(), db.getDocumentLocation(documentGuid));
        }
    }
    
    
    /**
     * 为笔记选择标签,跳转到选择标签的界面
     */
    public static void modifyGroupDocumentFolder2(final Activity ctx, final WizDatabase db, final String documentGuid)
    {
        // documentGuid and the permission check are not used here; the picker opens with nothing
        // pre-selected.
        SelectTagActivity.startForResult(ctx, db.getKbGuid(), /* 没有初始化选中, */ null);
        
    }
    
    /**
     * 笔记可编辑时,跳转到选择标签的界面
     */
    public static void modifyDocumentTag(final Activity ctx, final WizDatabase db, final String documentGuid, final String tagsGuids)
    {
      // The current tag GUIDs are passed to the picker so it can open with them selected.
      if (db.canEditCurrentDocument(documentGuid))
      {
      	SelectTagActivity.startForResult(ctx, db.getKbGuid(), tagsGuids);
      }
    }
    
    /**
     * Applies the chosen tag set to every document on an AsyncTask and reports once if any of them
     * could not be edited. A null set returns before any UI appears.
     */
    public static void onModifyGroupDocumentsLocation(final Activity activity, final List<WizObject.WizDocument> documents,
            final HashSet<String> newTags, final WizDatabase db)
    {
        if (newTags == null)
        {
            return;
        }
        
        new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                // The prompt appears only for non-personal knowledge bases, but onPostExecute
                // always calls dismiss.
                if (!db.isPersonalKb())
                {
                    PromptWindow.showPromptWindow(activity, R.string.prompt_modifying_folders, "");
                }
            }
            
            @Override
            protected Boolean doInBackground(Void... params)
            {
                // A document without permission does not stop the loop; the others are still
                // updated, and only the final flag records the failure.
                boolean isAllDocumentsHasPermission = true;
                for (WizObject.WizDocument document : documents)
                {
                    boolean hasPermission = onModifyDocumentTag(document, newTags, db);
                    if (!hasPermission)
                    {
                        isAllDocumentsHasPermission = hasPermission;
                    }
                }
                return Boolean.valueOf(isAllDocumentsHasPermission);
            }
            
            @Override
            protected void onPostExecute(Boolean isAllDocumentsHasPermission)
            {
                // The prompt is dismissed before the permission warning so that the two do not
                // overlap.
                PromptWindow.dismissPromptWindow();
                if (!isAllDocumentsHasPermission)
                {
                    WizWindow.showMessage(activity, R.string.no_modify_other_notes_permission);
                }
            }
        }.execute();
    }
    
    /**
     * Returns false only when the document is not editable. A null tag set counts as success and
     * changes nothing.
     */
    public static boolean onModifyDocumentTag(WizObject.WizDocument document, HashSet<String> newTags, WizDatabase db)
    {
        boolean hasPermission = true;
        
        if (newTags == null)
        {
            return hasPermission;
        }
        
        hasPermission = db.canEditCurrentDocument(document.guid);
        
        if (!hasPermission)
        {
            return hasPermission;
        }
        
        // Tags are stored as one '*'-separated string; as sets, "a*b" and {b, a} compare equal, so
        // a change of order alone does not trigger a save.
        HashSet<String> oldTags = WizMisc.string2HashSet(document.tagGUIDs, '*');
        if (oldTags == null)
        {
            oldTags = new HashSet<String>();
        }
        // The document is saved only when the set really differs, which avoids marking unchanged
        // documents as locally changed.
        if (!oldTags.equals(newTags))
        {
            document.tagGUIDs = WizMisc.hashSet2String(newTags, '*');
            // 同步数据库笔记的tagGuids、localChanged
            document.localChanged = 2;
            db.saveLocalDocument(document, true);
        }
        
        return hasPermission;
    }
    
    /**
     * Gets a server token for userId with the stored password. On any failure it shows the error,
     * may send the user to log in again or finish ctx, and returns an empty string, so callers
     * must check for "" instead of catching.
     */
    public static String getToken(Activity ctx, String userId)
    {
        String password = WizAccountSettings.getAccountPasswordByUserId(ctx, userId);
        String token;
        try
        {
            token = WizASXmlRpcServer.getToken(ctx, userId, password);
        }
        catch (Exception e)
        {
            WizWindow.showException(ctx, e);
            // A user error leads to a fresh login, while a missing network closes the calling
            // activity.
            WizWindow.showNetworkException(ctx, e, new WizWindow.NetworkErrorAction()
            {
                @Override
                public void userError()
                {
                    WizWindow.loginAccountAgain(ctx);
                }
                
                @Override
                public void networkNotAvailable()
                {
                    ctx.finish();
                }
            });
            token = "";
        }
        return token;
    }
    
    /**
     * Shows a name dialog and creates a tag under parentTag, or at the top level when parentTag is
     * null; the work is done in onCreateTag.
     */
    public static void createTag(final Context context, final WizDatabase db, final WizTag parentTag) {
        View view = View.inflate(context, R.layout.dialog_enter_text, null);
        ((EditText)view.findViewById(R.id.dialog_name_editText)).setHint(R.string.new_tag_name);
        WizWindow.createAlertDialog(context, R.string.new_tag, view, 
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The name is trimmed, so a name of spaces only counts as empty and is
                        // rejected.
                        String tagName = ((EditText)view.findViewById(R.id.dialog_name_editText)).getText().toString().trim();
                        onCreateTag(context, db, parentTag, tagName);
                        dialog.dismiss();
                    }
                },
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).show();
    }
    
    /**
     * 创建Tag
     * 
     * @param tag
     *            要创建的tag的上一级的tag
     */
    private static void onCreateTag(Context context, WizDatabase db, WizTag tag, String name) {
        // Personal knowledge bases call these tags, other knowledge bases call them folders, so
        // the empty-name message uses the matching word.
        if (TextUtils.isEmpty(name)) {
            if (db.isPersonalKb()) {
                WizWindow.showMessage(context, R.string.prompt_cannot_empty,
                        R.string.tags_name);
            } else {
                WizWindow.showMessage(context, R.string.prompt_cannot_empty,
                        R.string.folder_name);
            }
        } else {
            // An empty parent GUID marks a top-level tag; it is also the scope for the duplicate
            // check below.
            String parent = "";
            if (tag != null) {
                parent = tag.guid;
            }
            // Names must be unique among siblings, so the same name may still exist under a
            // different parent.
            if (db.tagExistsByName(name, parent)) {
                WizWindow.showMessage(context, R.string.prompt_already_exist, name);
            } else {
                // A new GUID and the current timestamp are set before createTag, which receives
                // true as its second argument.
                WizTag newTag = new WizTag();
                newTag.guid = WizMisc.genGUID();
                newTag.name = name;
                newTag.parentGuid = parent;
                newTag.dateModified = TimeUtil.getCurrentSQLDateTimeString();
                db.createTag(newTag, true);
            }
        }
    }
    
    /**
     * Shows the name dialog filled with the current tag name; a confirmed edit goes through
     * onUpdateTag.
     */
    public static void updateTag(final Context context, final WizDatabase db, final WizTag tag) {
        View view = View.inflate(context, R.layout.dialog_enter_text, null);
        ((EditText)view.findViewById(R.id.dialog_name_editText)).setText(tag.name);
        int title = R.string.motified_tag;
        WizWindow.createAlertDialog(context, title, view, 
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String tagname = ((EditText)view
                                .findViewById(R.id.dialog_name_editText)).getText().toString();
                        onUpdateTag(context, db, tag, tagname);
                        dialog.dismiss();
                    }
                },
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).show();
    }
    
    /**
     * 修改Tag的name
     * @param tag 要被修改的Tag
     */
    private static void onUpdateTag(Context context, WizDatabase db, WizTag tag, String tagName)
    {
        // The empty-name check and its wording match onCreateTag.
        if (TextUtils.isEmpty(tagName)) {
            if (db.isPersonalKb()) {
                WizWindow.showMessage(context, R.string.prompt_cannot_empty,
                        R.string.tags_name);
            } else {
                WizWindow.showMessage(context, R.string.prompt_cannot_empty,
                        R.string.folder_name);
            }
        } else if (db.tagExistsByName(tagName, tag.parentGuid))
        {
            // Duplicates are checked among the tag's siblings, using its existing parentGuid.
            WizWindow.showMessage(context, R.string.prompt_already_exist, tagName);
        }
        else
        {
            // The object is changed in place before modifyTag, so any caller holding this tag sees
            // the new name.
            tag.name = tagName;
            tag.dateModified = TimeUtil.getCurrentSQLDateTimeString();
            db.modifyTag(tag, true);
        }
    }
    
    /**
     * Refuses to delete while a full sync is running for this user; otherwise it asks for
     * confirmation and then deletes the tag and its children in the background.
     */
    public static void deleteTag(final Activity activity, final WizDatabase db, final WizTag tag)
    {
        if (WizStatusCenter.isSyncingAll(db.getUserId()))
        {
            WizWindow.showMessage(activity, R.string.prompt_cancel_delete);
            return;
        }
        WizWindow.createAlertDialog(
                activity,
                R.string.app_name,
                activity.getString(R.string.prompt_del_tag, tag.name),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onDelTag(activity, db, tag);
                    }
                }, R.string.ok, null, R.string.cancel).show();
    }
    
    private static void onDelTag(final Activity activity, final WizDatabase db, final WizTag tag)
    {
        // actionData is null because no caller filters the events; the callbacks here drive the
        // prompt window directly.
        WizAsyncAction.startAsyncAction(null, new WizAction()
        {
            @Override
            public void onBegin(Object actionData)
            {
                PromptWindow.showPromptWindow(activity, R.string.prompt_del_current_tag, "");
            }
            
            @Override
            public void onEnd(Object actionData, Object ret)
            {
                PromptWindow.dismissPromptWindow();
            }
            
            @Override
            public void onStatus(Object actionData, String statusMessage, int param1, int param2, Object data)
            {
                // Status events from deleteTagAndChildren carry the tag currently being removed,
                // whose name updates the prompt.
                if (data instanceof WizObject.WizTag)
                {
                    WizObject.WizTag tag = (WizObject.WizTag)data;
                    PromptWindow.showPromptWindow(activity, R.string.prompt_del_current_tag, tag.name);
                }
            }
            
            @Override
            public Object work(WizAsyncActionThread thread, Object actionData) throws Exception
            {
                // The thread is handed over so the database can send the per-tag status shown
                // above.
                db.deleteTagAndChildren(thread, tag.guid);
                return null;
            }
            
            @Override
            public void onException(Object actionData, Exception e)
            {
                // The prompt is closed before the error dialog; the exception message is inserted
                // into the retry text.
                PromptWindow.dismissPromptWindow();
                String errorMessage = activity.getString(R.string.prompt_error_tryagain, e.getMessage());
                WizWindow.createSimpleTipAlertDialog(activity, R.string.app_name, errorMessage);
            }
        });
    }

    /**
     * Group folders are stored as tags, so creation reuses onCreateTag. Only users for whom
     * db.isSuper is true get the dialog.
     */
    public static void createGroupLocation(final Context context, final WizDatabase db, final WizTag parentLocation) {
        if (!db.isSuper()) {
            WizWindow.showMessage(context, R.string.no_permission, R.string.new_location);
            return;
        }
        
        View view = View.inflate(context, R.layout.dialog_enter_text, null);
        EditText editText = (EditText)view.findViewById(R.id.dialog_name_editText);
        editText.setHint(R.string.dialog_new_location);
        WizWindow.createAlertDialog(context, R.string.new_location, view, 
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String folderName = ((EditText)view.findViewById(R.id.dialog_name_editText)).getText().toString().trim();
                        // The entered name is trimmed, and parentLocation is used as the parent
                        // tag.
                        onCreateTag(context, db, parentLocation, folderName);
                        dialog.dismiss();
                    }
                },
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).show();
    }
    
    /**
     * Renames a group folder. It needs super rights and a non-empty GUID, and a tag with an empty
     * GUID is refused with a separate message.
     */
    public static void updateGroupLocation(final Context context, final WizDatabase db, final WizTag groupLocation) {
        if (!db.isSuper()) {
            WizWindow.showMessage(context, R.string.no_permission, R.string.motified_folder);
            return;
        }
        
        if (TextUtils.isEmpty(groupLocation.guid)) {
            WizWindow.showMessage(context, R.string.prompt_no_power_operate_dir);
            return;
        }
        
        View view = View.inflate(context, R.layout.dialog_enter_text, null);
        ((EditText)view.findViewById(R.id.dialog_name_editText)).setText(groupLocation.name);
        WizWindow.createAlertDialog(context, R.string.motified_folder, view, 
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String tagName = ((EditText)view
                                .findViewById(R.id.dialog_name_editText)).getText().toString();
                        onUpdateTag(context, db, groupLocation, tagName);
                        dialog.dismiss();
                    }
                },
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).show();
    }
    
    /**
     * Shows the new-folder dialog for a personal knowledge base and warns about forbidden
     * characters while the user types. The text is checked again on confirm, and line breaks and
     * tabs are removed before onCreateLocation.
     */
    public static void createLocation(final Context context, final WizDatabase db, final WizLocation parentLocation) {        
        View view = View.inflate(context, R.layout.dialog_enter_text, null);
        EditText editText = (EditText)view.findViewById(R.id.dialog_name_editText);
        editText.setHint(R.string.dialog_new_location);
        // count is the number of characters just inserted: one typed character is checked alone
        // and named in the warning, while a larger insertion such as a paste checks the whole
        // trimmed text.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > 0) {
                    String folderName = s.toString().trim();
                    if (count == 1) {
                        String lastInputStr = s.subSequence(start, start + count).toString();
                        // For example, typing "/" matches the pattern and shows a warning naming
                        // "/"; the text itself is left unchanged.
                        if (lastInputStr.matches(CREATE_LOCATION_INVALID_CHARACTERS)) {
                            WizWindow.showMessage(context, context.getString(R.string.prompt_create_location_with_invalid_character, lastInputStr), true);
                        }
                    } else {
                        if (folderName.matches(CREATE_LOCATION_INVALID_CHARACTERS)) {
                            WizWindow.showMessage(context, R.string.prompt_create_location_with_invalid_characters, true);
                        }
                    }
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {}
            
            @Override
            public void afterTextChanged(Editable s) {
                
            }
        });
        WizWindow.createAlertDialog(context, R.string.new_location, view,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String folderName = ((EditText) view
                                .findViewById(R.id.dialog_name_editText))
                                .getText().toString().trim();
                        // A name still containing a forbidden character is not created; the dialog
                        // status is set to true on this path and to false on the others.
                        if (folderName.matches(CREATE_LOCATION_INVALID_CHARACTERS)) {
                            WizWindow.setDialogStatus(dialog, true);
                            WizWindow.showMessage(context, R.string.prompt_create_location_with_invalid_characters, true);
                        } else {
                            // Line breaks and tabs are removed only after validation, so
                            // "Work\nNotes" is created as "WorkNotes".
                            folderName = folderName.replaceAll("[\\r\\n\\t]+", "");
                            onCreateLocation(context, db, parentLocation, folderName);
                            WizWindow.setDialogStatus(dialog, false);
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WizWindow.setDialogStatus(dialog, false);
                    }
                }).show();
    }
    
    /**
     * Acts only on personal knowledge bases; for other knowledge bases it does nothing. The full
     * path comes from makeLocation(parent, name), and an empty parent means the top level.
     */
    private static void onCreateLocation(Context context, WizDatabase db, WizLocation parentLocation, String name) {
        if(db.isPersonalKb()) {
            String parent = "";
            if (parentLocation != null) {
                parent = parentLocation.getLocation();
            }
            if (TextUtils.isEmpty(name)) {
                WizWindow.showMessage(context, R.string.prompt_cannot_empty,
                        R.string.folder_name);
            } else {
                try {
                    // The existence check and the create can both throw, and either error is shown
                    // to the user instead of being passed on.
                    boolean locationExisted = db.locationExistsLocal(
                            WizDatabase.makeLocation(parent, name));
                    if (locationExisted) {
                        WizWindow.showMessage(context,
                                R.string.prompt_already_exist, name);
                    } else {
                        db.localCreateLocation(parent, name);
                    }
                } catch (Exception err) {
                    WizWindow.showException(context, err);
                }
            }
        }
    }
    
    /**
     * Same guard and confirmation as deleteTag, but it removes a personal folder together with the
     * documents inside it.
     */
    public static void deleteLocation(final Activity activity, final WizDatabase db, final WizLocation location)
    {
        if (WizStatusCenter.isSyncingAll(db.getUserId()))
        {
            WizWindow.showMessage(activity, R.string.prompt_cancel_delete);
            return;
        }
        WizWindow.createAlertDialog(
                activity,
                R.string.app_name,
                activity.getString(R.string.prompt_delete_folder, location.getFullDisplayName()),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onDeleteLocation(activity, db, location);
                    }
                }, R.string.ok, null, R.string.cancel).show();
    }
    
    private static void onDeleteLocation(final Activity activity, final WizDatabase db, final WizLocation location)
    {
        WizAsyncAction.startAsyncAction(null, new WizAction()
        {
            @Override
            public void onBegin(Object actionData)
            {
                // " " rather than "" is passed as the detail text before the first document name
                // is known.
                PromptWindow.showPromptWindow(activity, R.string.status_deleting_document, " ");
            }
            
            @Override
            public void onEnd(Object actionData, Object ret)
            {
                PromptWindow.dismissPromptWindow();
            }
            
            @Override
            public void onStatus(Object actionData, String statusMessage, int param1, int param2, Object data)
            {
                // Status events carry the document being deleted, so its title updates the prompt.
                if (data instanceof WizObject.WizDocument)
                {
                    WizObject.WizDocument document = (WizObject.WizDocument)data;
                    PromptWindow.showPromptWindow(activity, R.string.status_deleting_document, document.title);
                }
            }
            
            @Override
            public Object work(WizAsyncActionThread thread, Object actionData) throws Exception
            {
                // Works from the folder's full location string, so subfolders that share this
                // prefix are handled by the database call.
                db.localDeleteFolderAndDocuments(thread, location.getLocation());
                return null;
            }
            
            @Override
            public void onException(Object actionData, Exception e)
            {
                PromptWindow.dismissPromptWindow();
                String errorMessage = activity.getString(R.string.prompt_error_tryagain, e.getMessage());
                WizWindow.createSimpleTipAlertDialog(activity, R.string.app_name, errorMessage);
            }
        });
    }
    
    /**
     * Asks once for the whole list, then deletes in the background. A null or empty list returns
     * with no dialog.
     */
    public static void deleteDocuments(final Activity activity, final List<WizDocument> docs, final WizDatabase db, final OnDeleteDocumentCompleteListener listener) {
        if (WizMisc.isEmptyArray(docs)) {
            return;
        }
        WizWindow.createAlertDialog(
                activity,
                R.string.app_name,
                activity.getString(R.string.prompt_del_documents),
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDelDocuments(activity, docs, db, listener);
                    }
                }, R.string.ok, null, R.string.cancel).show();
    }
    
    /**
     * Deletes documents on an AsyncTask, showing each title as it goes, and calls the listener
     * exactly once at the end.
     */
    private static void onDelDocuments(final Activity activity, final List<WizDocument> docs, final WizDatabase db, final OnDeleteDocumentCompleteListener listener) {
        new AsyncTask<Void, String, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                PromptWindow.showPromptWindow(activity, R.string.status_deleting_document, " ");
            }
            
            @Override
            protected Boolean doInBackground(Void... params)
            {
                boolean isAllDocumentsHasPermission = true;
                for (WizDocument doc : docs)
                {
                    // Null entries are skipped without affecting the permission result.
                    if (doc == null)
                    {
                        continue;
                    }
                    publishProgress(doc.title);
                    // A null listener is passed so deleteDocumentCore does not fire once per
                    // document; onPostExecute calls the real listener a single time.
                    boolean hasPermission = deleteDocumentCore(activity, doc, db, null);
                    if (!hasPermission)
                    {
                        isAllDocumentsHasPermission = hasPermission;
                    }
                }
                return Boolean.valueOf(isAllDocumentsHasPermission);
            }
            
            @Override
            protected void onProgressUpdate(String... documentTitles)
            {
                PromptWindow.showPromptWindow(activity, R.string.status_deleting_document, documentTitles[0]);
            }
            
            @Override
            protected void onPostExecute(Boolean isAllDocumentsHasPermission)
            {
                PromptWindow.dismissPromptWindow();
                // The listener runs even when some deletions were refused, before the permission
                // warning appears.
                if (listener != null)
                {
                    listener.onDeleteDocumentComplete();
                }
                if (!isAllDocumentsHasPermission)
                {
                    WizWindow.showMessage(activity, R.string.no_delete_other_notes_permission);
                }
            }
        }.execute();
    }
    
    /**
     * Confirms and deletes one document by title; the deletion itself runs on the UI thread from
     * the dialog click.
     */
    public static void deleteDocument(final Activity activity, final WizDocument doc, final WizDatabase db, final OnDeleteDocumentCompleteListener listener) {
        WizWindow.createAlertDialog(
                activity,
                R.string.app_name,
                activity.getString(R.string.prompt_del_document, doc.title),
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDelDocument(activity, doc, db, listener);
                    }
                }, R.string.ok, null, R.string.cancel).show();
    }
    
    private static void onDelDocument(Activity activity, final WizDocument doc, final WizDatabase db, final OnDeleteDocumentCompleteListener listener) {
        // A null document is ignored; otherwise a refusal shows the permission message.
        if (doc != null) {
            boolean hasPermission = deleteDocumentCore(activity, doc, db, listener);
            if (!hasPermission) {
                WizWindow.showMessage(activity, R.string.no_delete_other_notes_permission);
            }
        }
    }
    
    /**
     * Returns whether the document was editable. Only when it was are the row removed, its desktop
     * shortcut removed and the listener called; removeDocument receives true as its second
     * argument.
     */
    private static boolean deleteDocumentCore(Activity activity, WizDocument doc, WizDatabase db, OnDeleteDocumentCompleteListener listener) {
        boolean hasPermission = db.canEditCurrentDocument(doc.guid);
        if (hasPermission) {
            db.removeDocument(doc.guid, true);
            // The shortcut is removed by broadcast whether or not one was ever created for this
            // document.
            deleteShortcut(activity, doc, db.getKbGuid());
            if (listener != null) {
                listener.onDeleteDocumentComplete();
            }
        }
        return hasPermission;
    }
    
    /**
     * 获取可变Bitmap
     */
    public static Bitmap getMutableBitmap(Context ctx, String path) {
        Bitmap bitmap = null;
        try {
            // The image is scaled with 1024 by 1024 as the bounds and then copied into a mutable
            // bitmap. An OutOfMemoryError in either step returns null, so callers must handle
            // null.
            Bitmap oldBmp = ImageUtil.zoomBitmap(ctx, path, 1024, 1024);
            bitmap = ImageUtil.convertToMutable(oldBmp);
        } catch (OutOfMemoryError e) {
        }
        return bitmap;
    }
    
    /**
     * Called after deletions finish; see onDelDocuments for when it fires once and
     * deleteDocumentCore for when it fires per document.
     */
    public static interface OnDeleteDocumentCompleteListener {
        public void onDeleteDocumentComplete();
    }
    
    /**
     * Supplied by screens that host the right-hand menu drawer: it gives the night-mode
     * controller, the current database, and the tag and folder that new notes start in.
     */
    public static interface MenuDrawerHelper {
        /** 获取NightModeHelper */
        public NightModeHelper getNightModeHelper();
        public WizDatabase getCurrentDb();
        public String getNewNoteTag();
        public String getNewNoteLocation();
    }
    
    /**
     * Queues, for background download, every document in this folder whose data is not yet local;
     * false is passed as the second argument to the query.
     */
    public static void downloadCurrentFolderDocuments(Context ctx, WizDatabase db, String location) {
        ArrayList<WizDocument> listDocument = db.getUnDownloadDocumentsByLocation(location, false);
        WizDownloadDocuments.addDownloadActions(ctx, db.getUserId(), db.getKbGuid(), listDocument);
    }
    
    /**
     * Same as downloadCurrentFolderDocuments, but selects documents by tag GUID.
     */
    public static void downloadCurrentTagDocuments(Context ctx, WizDatabase db, String tagGuid) {
        ArrayList<WizDocument> listDocument = db.getUnDownloadDocumentsByTag(tagGuid, false);
        WizDownloadDocuments.addDownloadActions(ctx, db.getUserId(), db.getKbGuid(), listDocument);
    }
    
    /**
     * Downloads the attachments of one document whose status is DOWNLOADDATA, on the calling
     * thread, and lets any failure propagate. The token is fetched at most once, and only when at
     * least one attachment needs it.
     */
    public static void downloadDocumentAttachments(Context ctx, WizDatabase db, String documentGuid, WizAsyncThread thread) throws Exception {
        String userId = WizAccountSettings.getUserId(ctx);
        String password = WizAccountSettings.getAccountPasswordByUserId(ctx, userId);
        String token = "";
        ArrayList<WizAttachment> attachments = db.getDocumentAttachments(documentGuid);
        for (WizAttachment attachment : attachments) {
            if (attachment.getAttachmentStatus(ctx, db.getUserId()) == WizDataStatus.DOWNLOADDATA) {
                // Lazy token: a document whose attachments are all present makes no network call.
                if (TextUtils.isEmpty(token)) {
                    token = WizASXmlRpcServer.getToken(ctx, userId, password);
                }
                downloadAttacumentData(ctx, db, attachment, token, thread);
            }
        }
    }
    
    /**
     * Convenience overload that fetches a fresh token for the current user on every call before
     * downloading.
     */
    public static void downloadAttacumentData(Context ctx, WizDatabase db, WizAttachment att, WizAsyncThread thread) throws XmlRpcException, XmlRpcFault, IOException, Exception {
        String userId = WizAccountSettings.getUserId(ctx);
        String password = WizAccountSettings.getAccountPasswordByUserId(ctx, userId);
        String token = WizASXmlRpcServer.getToken(ctx, userId, password);
        downloadAttacumentData(ctx, db, att, token, thread);
    }
    
    public static void downloadAttacumentData(Context ctx, WizDatabase db, WizAttachment att, String token, WizAsyncThread thread) throws XmlRpcException, XmlRpcFault, IOException, Exception {
        String userId = WizAccountSettings.getUserId(ctx);
        // The knowledge base record supplies the server URL and GUID for this database, so group
        // and personal knowledge bases each reach their own server.
        WizKb kb = db.getKbByGuid(db.getKbGuid());
        WizKSXmlRpcServer ks = new WizKSXmlRpcServer(ctx, kb.kbDatabaseUrl, userId, token, kb.kbGuid);
        // The before and after hooks bracket the transfer. If downloadAttachment throws,
        // onAttachmentDownloaded is not called.
        db.onBeforeDownloadAttachment(att);
        File destFile = att.getZipFile(ctx, userId);
        // The progress callbacks are empty, so no progress is reported from here; the thread
        // argument is not used in this method.
        ks.downloadAttachment(att.guid, destFile, new WizKSXmlRpcServer.WizDownloadDataEvents() {
            @Override
            public void onProgress(int percent) {
            }
            
            @Override
            public void onDataSize(long dataSize, long progressSize) {
            }
        });
        db.onAttachmentDownloaded(att);
    }

    // 获取tags的完整路径标签
    public static String getDocumentTagsFullName(WizDatabase db, WizObject.WizDocument doc) {
        // Only the first GUID in the '*'-separated list is used. For example, "g1*g2" gives the
        // path of g1, a document with no tags looks up the knowledge base GUID, and a GUID with no
        // tag gives "/".
        String tagGuids = doc.tagGUIDs;
        String tagGuid;
        if (TextUtils.isEmpty(tagGuids)) {
            tagGuid = db.getKbGuid();
        } else {
            tagGuid = WizMisc.string2ArrayList(tagGuids, '*').get(0);
        }
        WizObject.WizTag tag = db.getTagByGuid(tagGuid);
        return tag == null ? "/" : tag.getFullPath(db);
    }
    
    // 获取tags的完整路径标签
    public static String getDocumentTagsFullName(WizDatabase db, String tagGuids) {
        // Same rules as the document overload, applied to a raw tag GUID string.
        String tagGuid;
        if (TextUtils.isEmpty(tagGuids)) {
            tagGuid = db.getKbGuid();
        } else {
            tagGuid = WizMisc.string2ArrayList(tagGuids, '*').get(0);
        }
        WizObject.WizTag tag = db.getTagByGuid(tagGuid);
        return tag == null ? "/" : tag.getFullPath(db);
    }
    
    /**
     * Attaches a MenuDrawer on the right, behind the content, draggable over the whole window,
     * then fills and wires it through changeMenuDrawerView.
     */
    public static MenuDrawer getDefaultMenuDrawer(final Activity activity, final MenuDrawerHelper helper) {
        final MenuDrawer menu = MenuDrawer.attach(activity, Type.BEHIND, Position.RIGHT, MenuDrawer.MENU_DRAG_WINDOW);
        changeMenuDrawerView(activity, helper, menu);
        // The menu width is 66 dp converted to pixels, so it keeps the same physical size across
        // screen densities.
        menu.setMenuSize(WizMisc.dip2px(activity, 66));
        return menu;
    }

    /**
     * Replaces the drawer's view and wires every button. Calling it again rebuilds the view, so
     * listeners are attached to the new view each time.
     */
    public static void changeMenuDrawerView(final Activity activity, final MenuDrawerHelper helper, final MenuDrawer menu)
    {
        // getMenuView may wrap the layout in a ScrollView; findViewById below still finds the
        // buttons inside it.
        menu.setMenuView(getMenuView(activity, helper));
        menu.getMenuView().findViewById(R.id.global_right_menu_settings).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SystemSettingActivity.start(activity);
                
            }
        });
        
        
        menu.getMenuView().findViewById(R.id.global_right_menu_mode).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button always shows the mode it will switch to, so after night mode is
                // opened it shows the day icon and label, and the other way round.
                NightModeHelper nightModeHelper = helper.getNightModeHelper();
                TextView modeView = (TextView) v;
                if (nightModeHelper.isNightModeOpen()) {
                    // 当前是夜间模式，切换到白天模式
                    nightModeHelper.close();
                    modeView.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.sliding_menu_tools_night_mode), null, null);
                    modeView.setText(R.string.night_mode);
                } else {
                    // 当前是白天模式，切换到夜间模式
                    nightModeHelper.open();
                    modeView.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.sliding_menu_tools_day_mode), null, null);
                    modeView.setText(R.string.day_mode);
                }
            }
        });
        
        menu.getMenuView().findViewById(R.id.global_right_menu_new_note).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WizLogger.logActionOneDay(activity, "new_text_note");
                // Each create button logs its action once a day, starts the editor with the
                // helper's current tag and folder, and closes the drawer; only the attachment type
                // differs between them.
                startEditNoteActivity(activity, helper.getCurrentDb(), helper.getNewNoteTag(), helper.getNewNoteLocation(), AddAttachmentType.Null);
                menu.closeMenu();
            }
        });
        menu.getMenuView().findViewById(R.id.global_right_menu_take_photo).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WizLogger.logActionOneDay(activity, "new_photo_note");
                startEditNoteActivity(activity, helper.getCurrentDb(), helper.getNewNoteTag(), helper.getNewNoteLocation(), AddAttachmentType.Camera);
                menu.closeMenu();
            }
        });
        menu.getMenuView().findViewById(R.id.global_right_menu_record).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WizLogger.logActionOneDay(activity, "new_voice_note");
                startEditNoteActivity(activity, helper.getCurrentDb(), helper.getNewNoteTag(), helper.getNewNoteLocation(), AddAttachmentType.Audio);
                menu.closeMenu();
            }
        });
        menu.getMenuView().findViewById(R.id.global_right_menu_finger_paint).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WizLogger.logActionOneDay(activity, "new_finger_paint_note");
                startEditNoteActivity(activity, helper.getCurrentDb(), helper.getNewNoteTag(), helper.getNewNoteLocation(), AddAttachmentType.Paint);
                menu.closeMenu();
            }
        });
        menu.getMenuView().findViewById(R.id.global_right_menu_voice_to_text).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WizLogger.logActionOneDay(activity, "new_voice_to_text_note");
                startEditNoteActivity(activity, helper.getCurrentDb(), helper.getNewNoteTag(), helper.getNewNoteLocation(), AddAttachmentType.VoiceToText);
                menu.closeMenu();
            }
        });
    }
    
    /**
     * Inflates the menu and measures its natural height. If it is taller than the screen it is
     * wrapped in a ScrollView; otherwise it is stretched to fill the drawer.
     */
    private static View getMenuView(Activity activity, MenuDrawerHelper helper) {
        View view = View.inflate(activity, R.layout.global_right_menu, null);
        LinearLayout.LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params );
        
        // The first layout params (width MATCH_PARENT, height WRAP_CONTENT) must be set before
        // measuring, so measureView reports the full unconstrained height.
        measureView(view);
        int viewHeight = view.getMeasuredHeight();
        int screenhHight = WizSystemSettings.getScreenHeight(activity);
        View contentView = view;
        
        // For example, an 1100 px menu on a 960 px screen is returned inside a ScrollView, while a
        // 700 px menu gets MATCH_PARENT height.
        if (viewHeight > screenhHight) {
            contentView = addScrollView(activity, view);
        } else {
            params.width = android.widget.LinearLayout.LayoutParams.MATCH_PARENT;
            params.height = android.widget.LinearLayout.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(params);
        }
        // The mode button's first state is chosen the same way as on click: it shows the mode it
        // would switch to.
        NightModeHelper nightModeHelper = helper.getNightModeHelper();
        TextView modeView = (TextView) contentView.findViewById(R.id.global_right_menu_mode);
        if (nightModeHelper.isNightModeOpen()) {
            // 当前是夜间模式，按钮显示为白天模式
            modeView.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.sliding_menu_tools_day_mode), null, null);
            modeView.setText(R.string.day_mode);
        } else {
            // 当前是白天模式，按钮显示为夜间模式
            modeView.setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.sliding_menu_tools_night_mode), null, null);
            modeView.setText(R.string.night_mode);
        }
        
        return contentView;
    }
    
    /**
     * Wraps the view in a full-size ScrollView with the menu's background colour, so the area
     * around a short menu matches the menu.
     */
    private static View addScrollView(Context ctx, View view) {
        ScrollView scrollView = new ScrollView(ctx);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(layoutParams);
        scrollView.setBackgroundResource(R.color.background_sliding_menu_normal);
        scrollView.addView(view);
        return scrollView;
    }
    
    private static void startEditNoteActivity(Activity activity, WizDatabase db, String initTagGuid, String initLocation, AddAttachmentType attType) 
    {
        // Users for whom db.isAuthor is false get a no-permission message, and no editor is
        // opened.
        if (!db.isAuthor())
        {
            WizWindow.showMessage(activity, R.string.no_permission, R.string.new_note);
        }
        else
        {
            // Null tag and folder become "", so the new-note activities always receive strings.
            String tagGuid = initTagGuid == null ? "" : initTagGuid;
            String location = initLocation == null ? "" : initLocation;
            startNewNoteActivity(activity, db.getKbGuid(), tagGuid, location, attType);
        }
    }
    
    
    /**
     * 返回昨天、几小时/几分钟/几秒之前或者为时间<br>
     * 如果当前天与此天不同,则返回格式化时间<br>
     */
    public static String getTimeHasPassed(Context context, String sqlDateTimeString) {
        // Returns "" when the date is not in the past, "yesterday" for the previous day of the
        // same month, and hours, minutes or seconds ago for earlier today. Any other case gets a
        // formatted date.
        Date dateCreated = TimeUtil.getDateFromSqlDateTimeString(sqlDateTimeString);
        Date date = new Date();
        String time = "";
        if (dateCreated.before(date)) {
            String dateCreatedStr = TimeUtil.getStringTimeByDateTimeString(dateCreated, "yyyy-MM");
            String dateStr = TimeUtil.getStringTimeByDateTimeString(date, "yyyy-MM");
            // 同一年的同一个月中
            if (TextUtils.equals(dateCreatedStr, dateStr)) {
                // Day numbers are compared only within the same year and month, so the first of a
                // month followed by the last of the previous month falls through to the formatted
                // date.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                int today = calendar.get(Calendar.DAY_OF_MONTH);
                calendar.setTime(dateCreated);
                int dayCreated = calendar.get(Calendar.DAY_OF_MONTH);
                if (today - dayCreated == 1) {
                    return context.getString(R.string.yesterday);
                }
                if (today == dayCreated) { // 同一天
                    // For example, a note created at 10:00 and viewed at 13:30 gives 12600
                    // seconds, so hours is 3 and the result is the hours-ago text with 3.
                    int time2 = (int) ((date.getTime() - dateCreated.getTime()) / 1000);
                    // The largest non-zero unit wins; a 45-second gap with 0 hours and 0 minutes
                    // gives the seconds text.
                    int hours = time2 / 3600 % 24; // 时
                    if (hours > 0) {
                        return String.format(context.getString(R.string.hours_ago), hours);
                    }
                    int minutes = time2 / 60 % 60; // 分
                    if (minutes > 0) {
                        return String.format(context.getString(R.string.minutes_ago), minutes);
                    }
                    int seconds = time2 % 60; // 秒
                    if (seconds > 0) {
                        return String.format(context.getString(R.string.seconds_ago), seconds);
                    }
                }
            }
            // Also reached on the same day when the gap is zero seconds, since every unit is 0.
            time = TimeUtil.getCurrentDayTimeString(dateCreated);
        }
        return time;
    }
    
    /**
     * Starts or stops the full sync for the current user. The anonymous account cannot sync and is
     * offered account creation instead. A running sync is asked to stop only when stopSyncAll is
     * true; otherwise the call does nothing.
     */
    public static void accountSync(final Activity activity, boolean stopSyncAll) {
        final String userId = WizAccountSettings.getUserId(activity);
        if (TextUtils.equals(userId, "anonymous@lormeza.cn")) {
            // Sync-end events are sent first, so screens waiting on a sync stop waiting even
            // though none ran.
            WizEventsCenter.sendSyncEndMessage(false);
            WizEventsCenter.sendMessagesSyncEndMessage(null);
            String appName = activity.getString(R.string.app_name);
            WizWindow.createAlertDialog(activity, R.string.user_id,
                    activity.getString(R.string.hint_no_account_sync, appName),
                    activity.getString(R.string.ok),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // 重要,全局状态置为false
                            WizStatusCenter.stopAll(userId);
                            // Before the account screen opens, the global status is cleared and
                            // the background services are stopped.
                            NotifyService.stop(activity);
                            ClipboardWatchService.stop(activity);
                            CreateAccountActivity.startForResult(activity, true);
                        }
                    },
                    activity.getString(R.string.cancel),
                    null).show();
        } else if (WizStatusCenter.isSyncingAll(userId)) {
            // When a sync is running and stopSyncAll is false, nothing happens, which keeps
            // repeated taps from restarting it.
            if(stopSyncAll) {
                WizStatusCenter.setStoppingSyncAll(userId, true);
                WizWindow.showMessage(activity, R.string.stopping_sync);
            }
        } else {
            manualSyncAll(activity, userId);
        }
    }
    
    /**
     * Starts a manual full sync and shows a start message; the false argument is passed through to
     * showMessage.
     */
    private static void manualSyncAll(Context context, String userId) {
        WizSync.manualSyncAll(context, userId);
        WizWindow.showMessage(context, R.string.action_sync_start, false);
    }
    
    public static void forceSyncAll(Context context) {
        String userId = WizAccountSettings.getUserId(context);
        // The stopping flag is set before the new manual sync is started.
        WizStatusCenter.setStoppingSyncAll(userId, true);
        manualSyncAll(context, userId);
    }
    
    /**
     * Runs createDefaultNotes on its own thread when start() is called, so the asset copies and
     * database writes happen off the caller's thread.
     */
    public static class CreateDefaultNote extends Thread
    {
        Context mContext;
        String mUserId;
        
        public CreateDefaultNote(Context ctx, String userId)
        {
            mContext = ctx;
            mUserId = userId;
        }
        
        @Override
        public void run()
        {
            WizLocalMisc.createDefaultNotes(mContext, mUserId);
        }
        
    }
    
    /**
     * Chooses the editor activity from WizSystemSettings.isSDKVersion4; both receive the same
     * knowledge base, tag, folder and attachment type.
     */
    public static void startNewNoteActivity(Activity ctx, String kbGuid, String initTagGuid, String initLocation, AddAttachmentType attType)
    {
        if(WizSystemSettings.isSDKVersion4(ctx)){
            EditNoteByContentViewActivity.start(ctx, kbGuid, initTagGuid, initLocation, attType);
        } else {
            NewNoteActivity.start(ctx, kbGuid, initTagGuid, initLocation, attType);
        }
    }
    
    /**
     * Request object for onDelTagAndChildrenTag; its identity is what that method's callbacks
     * compare against, so each deletion needs its own instance.
     */
    public static class WizDelTags
    {
        public Context mContext;
        public String mUserId;
        public String mKbGuid;
        public String mTagGUid;
        
        public WizDelTags(Context ctx, String userId, String kbGuid, String tagGuid)
        {
            mContext = ctx;
            mUserId = userId;
            mKbGuid = kbGuid;
            mTagGUid = tagGuid;
        }
    }
    
    /**
     * Request object for startDownloadData; its fields are private but readable there because the
     * class is nested in WizLocalMisc.
     */
    public static class WizDownloadData
    {
        private Context Context;
        private String UserId;
        private String KbGuid;
        private String Password;
        private String DataGuid;
        /**
         * Either a WizDocument or a WizAttachment; the type chooses which download and database
         * hooks are used.
         */
        private Object Data;
        private String Title;
        private File ZipFile;
        
        public WizDownloadData(Context context, String userId, String kbGuid, String password,
                String dataGuid, Object data, String title, File zipFile)
        {
            Context = context;
            UserId = userId;
            KbGuid = kbGuid;
            Password = password;
            Title = title;
            DataGuid = dataGuid;
            ZipFile = zipFile;
            Data = data;
        }
    }
    
    /**
     * Callbacks forwarded by the background helpers above, with the same arguments WizAction
     * receives.
     */
    public interface EventProcessing
    {
        public abstract void onBegin(Object actionData);
        
        public abstract void onEnd(Object actionData, Object ret);
        
        public abstract void onException(Object actionData, Exception e);
        
        public abstract void onStatus(Object actionData, String statusMessage, int param1, int param2, Object data);
    }
    
    /**
     * Maps an attachment's name to a type icon using FileUtil's detection by file path; unknown
     * and OTHERS both get the generic attachment icon.
     */
    public static int getIconByAttachment(WizObject.WizAttachment attachment)
    {
        int iconId;
        FileUtil.FileType attachmentType = FileUtil.getFileTypeByFilePath(attachment.name);
        switch (attachmentType)
        {
            case WORD:
                iconId = R.drawable.icon_word;
                break;
            case IMAGE:
                iconId = R.drawable.icon_image;
                break;
            case PDF:
                iconId = R.drawable.icon_pdf;
                break;
            case EXCEL:
                iconId = R.drawable.icon_excel;
                break;
            case PPT:
                iconId = R.drawable.icon_ppt;
                break;
            case VIDEO:
                iconId = R.drawable.icon_video;
                break;
            case AUDIO:
                iconId = R.drawable.icon_audio;
                break;
            case WEB_PAGE:
                iconId = R.drawable.icon_web_page;
                break;
            case TXT:
                iconId = R.drawable.icon_txt;
                break;
            case OTHERS:
                iconId = R.drawable.icon_attachment;
                break;
            default:
                iconId = R.drawable.icon_attachment;
                break;
        }
        return iconId;
    }
    
    /** 使用ActionBar */
    public static void showViewAtContentCenterWhenUsingActionBar(SherlockFragmentActivity activity, View view)
    {
        // There are two overloads because the two Sherlock activity types expose
        // getSupportActionBar separately; both share the core below.
        showViewAtContentCenterWhenUsingActionBarCore(activity, activity.getSupportActionBar(), view);
    }
    
    /** 使用ActionBar */
    public static void showViewAtContentCenterWhenUsingActionBar(SherlockActivity activity, View view)
    {
        showViewAtContentCenterWhenUsingActionBarCore(activity, activity.getSupportActionBar(), view);
    }
    
    /**
     * Sets a top margin so the view appears vertically centred on the area made up of the content
     * plus the action bar.
     */
    private static void showViewAtContentCenterWhenUsingActionBarCore(Activity activity, ActionBar bar, View view)
    {
        int actionBarHeight = bar.getHeight();
        measureView(view);
        
        View contentView = activity.findViewById(android.R.id.content);
        
        // For example, content 1000 px, bar 100 px and view 200 px gives (1000 + 100 − 200) / 2 −
        // 100 = 350 px of top margin. The content view must already have been measured, or its
        // height reads 0.
        int targetHeight = (contentView.getMeasuredHeight() + actionBarHeight - view.getMeasuredHeight()) / 2 - actionBarHeight;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = targetHeight;
        params.gravity = Gravity.CENTER;
        
        view.setLayoutParams(params);
    }
    
    /**
     * 因为View.measure(int widthMeasureSpec, int heightMeasureSpec)这个方法中的MeasureSpec不太好理解
     * 我们自己来封装这样一个方法
     * */
    public static void measureView(View child)
    {
        // 1,World_wrap 2,Match_Parent 3,依固定值(以dp为单位)
        ViewGroup.LayoutParams p = child.getLayoutParams();
        // A view without layout params is measured as full width and wrap-content height.
        if (p == null)
        {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // With a parent spec of 0, only a positive fixed width gives an exact spec; MATCH_PARENT
        // and WRAP_CONTENT leave the width unconstrained.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec = 0;
        // A positive fixed height is measured exactly. MATCH_PARENT and WRAP_CONTENT are both
        // measured unconstrained, so getMeasuredHeight gives the view's natural height.
        if (lpHeight > 0)
        {
            // 精确测量
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        }
        else
        {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * 从text中获取title
     * 1.截取“，；。！”符号前的一部分字符 <br>
     * 2.最多截取256个字符 <br>
     * 如果没有以上因素存在,则返回原内容
     */
    public static String getTitleFromTextContent(String text) {
        // Fullwidth Chinese punctuation and line breaks also end the title, and empty or null text
        // is returned unchanged.
        String[] punctuations = {",", "，", ";", "；", ".", "。", "!", "！", "\n"};
        
        if (!TextUtils.isEmpty(text)) {
            int start = 0;
            int end = 0;
            
            for (int i = 0; i < punctuations.length; i++) {
                String punctuation = punctuations[i];
                // Searches from start for the earliest occurrence among all marks; end keeps the
                // smallest position found after start.
                int currentEnd = text.indexOf(punctuation, start);
                if (currentEnd >= start) {
                    // For example, ",abc. def": the leading comma moves start to 1, the comma is
                    // checked again from 1, and "." at 4 becomes end, giving "abc".
                    if (currentEnd == start) {//标点位于开头时，跳过该字符
                        i--;//跳过之后，重新检查当前的标点
                        start++;
                    }
                    // end is replaced when it is not yet past start or when this mark comes
                    // earlier.
                    if(end <= start || end > currentEnd) {
                        end = currentEnd;                        
                    }
                }
            }
            
            // No mark after start, as in "Hello world", means the whole rest of the text is used.
            if (end <= start) {
                end = text.length();
            }
            
            if (start > end) {
                text = "";
            } else {
                // The title is capped at 256 characters from start, so a 400-character sentence
                // with no punctuation gives its first 256 characters.
                if(end - start > 256) {
                    end = start + 256;
                }
                text = text.substring(start, end);
            }
        }
        return text;
    }
    
    /**
     * Picks the badge icon for a document's attachment count: separate images for 0 to 9, and the
     * "n" image for anything else. isSmartBar selects the _mx set instead of _gray.
     */
    private static int getAttachmentNumDrawableResId(boolean isSmartBar,WizDatabase db,String documentGuid){
        int attachemtnDrawableId;
        switch(db.getAttachmentsCountFromDb(documentGuid)){
            case 0:
                if(isSmartBar){
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_mx;
                }else{
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_gray;
                }
                break;
            case 1:
                if(isSmartBar){
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_1_mx;
                }else{
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_1_gray;
                }
                break;
            case 2:
                if(isSmartBar){
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_2_mx;
                }else{
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_2_gray;
                }
                break;
            case 3:
                if(isSmartBar){
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_3_mx;
                }else{
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_3_gray;
                }
                break;
            case 4:
                if(isSmartBar){
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_4_mx;
                }else{
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_4_gray;
                }
                break;
            case 5:
                if(isSmartBar){
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_5_mx;
                }else{
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_5_gray;
                }
                break;
            case 6:
                if(isSmartBar){
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_6_mx;
                }else{
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_6_gray;
                }
                break;
            case 7:
                if(isSmartBar){
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_7_mx;
                }else{                    
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_7_gray;
                }
                break;
            case 8:  
                if(isSmartBar){
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_8_mx;
                }else{
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_8_gray;
                }
                break;
            case 9:  
                if(isSmartBar){
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_9_mx;
                }else{
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_9_gray;
                }
                break;
            // For example, 12 attachments give the "n" icon; any count outside 0 to 9 lands here.
            default:
                if(isSmartBar){
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_n_mx;
                }else{
                    attachemtnDrawableId = R.drawable.icon_action_view_attachments_n_gray;
                }
                break;
        }
        return attachemtnDrawableId;
    }
    
    /**
     * Badge for the _mx icon set; see getAttachmentNumDrawableResIdForNormal for the gray set.
     */
    public static int getAttachmentNumDrawableResIdForMX(WizDatabase db,String documentGuid){
        return getAttachmentNumDrawableResId(true, db, documentGuid);
    }
    
    public static int getAttachmentNumDrawableResIdForNormal(WizDatabase db,String documentGuid){
        return getAttachmentNumDrawableResId(false, db, documentGuid);
    }
    
    /**
     * 为我们的ContextMenu设置HeaderView
     */
    public static void setWizContextMenuHeaderView(Context ctx,ContextMenu menu,String title){
        // The header is inflated without a parent and set on the menu before its title is filled
        // in.
        View contextMenuHeaderView = View.inflate(ctx, R.layout.wiz_context_menu_header, null);
        menu.setHeaderView(contextMenuHeaderView);
        TextView titleView = (TextView) contextMenuHeaderView.findViewById(R.id.wiz_context_menu_header_title);
        titleView.setText(title);
    }
    
    /**
     * 判断app是否在前台(主要为了锁屏相关的密码功能设置,运行的app是否处于这个前后台时通过此方法决定)
     */
    public static boolean isApplicationForeground(Context ctx, String packageName) {
        // Compares the package of the base activity of the most recent task with packageName; an
        // empty name or no task gives false.
        boolean result = false;
        if (!TextUtils.isEmpty(packageName)) {
            RunningTaskInfo info = getFirstRunningTaskInfo(ctx);
            if (info != null) {
                result = TextUtils.equals(info.baseActivity.getPackageName(), packageName);
            }
        }
        return result;
    }
    
    /**
     * 第一个运行的task
     */
    public static RunningTaskInfo getFirstRunningTaskInfo(Context ctx) {
        // Asks only for the single most recent task and returns null when the list is null or
        // empty.
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> infos = activityManager.getRunningTasks(1);
        if (infos != null && infos.size() > 0) {
            return infos.get(0);
        } else {
            return null;
        }
    }
     
    /**
     * 获取运行的第一个Activity（返回的是全路径。如：com.wiz.note.LogoActivity）
     */
    public static String getTopActivityName(Context ctx) {
        // Returns null when there is no running task, otherwise the top activity's full class
        // name.
        String topActivityClassName = null;
        RunningTaskInfo runningTaskInfo = getFirstRunningTaskInfo(ctx);
        if (runningTaskInfo != null) {
            ComponentName topActivity = runningTaskInfo.topActivity;
            topActivityClassName = topActivity.getClassName();
        }
        return topActivityClassName;
    }

    /**
     * 当满足密码保护的条件时，启动密码保护的Activity,并重置后台运行和暂停密码保护的状态
     */
    public static void onRestartActionStartPasswordProtect(Activity ctx) {
        // The finally block clears both flags on every path, including the early return, so a
        // pause or a background mark lasts for one restart only.
        try {
            if (WizSystemSettings.isPasswordProtection(ctx)) {
                // 密码保护开启且未暂停时，若app曾进入后台或锁屏，且当前不在密码界面，则弹出密码保护Activity
                if (WizSystemSettings.isStopPasswordProtection(ctx)) {
                    return;
                } else if (WizSystemSettings.isBackgrounderRunning(ctx) && !getTopActivityName(ctx).startsWith("cn.lormeza.note.password.")) {
                    PasswordProtectActivity.startForResult(ctx);
                }
            }
        } finally {
            WizSystemSettings.setBackgrounderRunningValue(ctx, false);
            WizSystemSettings.setStopPasswordProtection(ctx, false);
        }
    }
    
    public interface OnStopActionCheck {
        public void onScreenOff();
        public void onSwitch2Back();
    }
    
    /**
     * 在Activity的onStop中调用,密码保护开启时检查app是否已进入后台或锁屏,
     * 是则记录后台运行状态,以便之后通过onRestartActionStartPasswordProtect(ctx)启动密码保护
     */
    public static void onStopActionCheckAppForeground(Context ctx) {
        // Does nothing unless password protection is on; both outcomes set the same background
        // flag that onRestartActionStartPasswordProtect reads.
        if (WizSystemSettings.isPasswordProtection(ctx)) {
            // The 500 ms delay lets the stop settle before the screen and task state are checked.
            onStopActionCheck(ctx, new OnStopActionCheck() {
                @Override
                public void onSwitch2Back() {
                    WizSystemSettings.setBackgrounderRunningValue(ctx, true);
                }
                
                @Override
                public void onScreenOff() {
                    WizSystemSettings.setBackgrounderRunningValue(ctx, true);
                }
            }, 500);
        }
    }
    
    /**
     * 等待waitTime后检查屏幕是否关闭或app是否已切换到后台,并调用相应的回调
     */
    public static void onStopActionCheck(final Context ctx, final OnStopActionCheck onStopActionCheck, long waitTime) {
        // The check runs on the main looper after waitTime, so the result reflects the state after
        // the calling activity has stopped.
        Handler handler = new Handler(ctx.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PowerManager manager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                // Screen off takes priority: when it applies, the foreground check is skipped and
                // only onScreenOff is called.
                if (!manager.isScreenOn()) {
                    onStopActionCheck.onScreenOff();
                }
                else 
                {
                    // Uses this app's own package, so switching between its own activities does
                    // not count as going to the background.
                    if (!isApplicationForeground(ctx, ctx.getPackageName())) 
                    {
                        onStopActionCheck.onSwitch2Back();
                    }
                }
            }
        }, waitTime);
    }
    
    /**
     * Chooses the note viewer by WizLogger.hasSmartBar; both variants take the same knowledge base
     * and document.
     */
    public static void startViewNoteActivity(Context ctx,String kbGuid, String documentGuid)
    {
        if(WizLogger.hasSmartBar(ctx)){
            ViewNoteForSmartBarActivity.start(ctx, kbGuid, documentGuid);
        }else{
            ViewNoteForCommonActivity.start(ctx, kbGuid, documentGuid);
        }
    }
    
    /**
     * The list of GUIDs is passed along with the selected document to whichever viewer is chosen.
     */
    public static void startViewNoteActivity(Context ctx, String kbGuid, String documentGuid, ArrayList<String> documentGuids)
    {
        if(WizLogger.hasSmartBar(ctx)){
            ViewNoteForSmartBarActivity.start(ctx, kbGuid, documentGuid, documentGuids);
        }else{
            ViewNoteForCommonActivity.start(ctx, kbGuid, documentGuid, documentGuids);
        }
    }
    
    /**
     * 判断App是否是在分享笔记部分进入
     */
    public static boolean isFromShare(Intent intent) {
        // Both the single and the multiple share actions count; a null action returns false.
        String intentAction = intent.getAction();
        return TextUtils.equals(Intent.ACTION_SEND, intentAction)
                || TextUtils.equals(Intent.ACTION_SEND_MULTIPLE, intentAction);
    }
    
    /**
     * 从分享的Intent中获取标题,没有标题时取主题
     */
    public static String getTitleFromShareIntent(Intent intent) {
        // An empty EXTRA_TITLE, not only a missing one, falls back to EXTRA_SUBJECT, which may
        // itself be null.
        String title = intent.getStringExtra(Intent.EXTRA_TITLE);
        if (TextUtils.isEmpty(title)) {
            title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        }
        return title;
    }
    
    /**
     * Matches any whole string containing \ / * ? : < > " ' | , or %; for example "a/b" and "50%"
     * match, while "Work Notes" does not.
     */
    private static final String CREATE_LOCATION_INVALID_CHARACTERS = ".*[\\\\/\\*\\?:<>\"'|,%].*";
    
    /**
     * Returns "index_files/checked.png" for use as a relative reference, copying the icon into the
     * folder first if it is missing.
     */
    public static String copyCheckedIconFromAssetsToIndexFiles(Context context, String indexFilesAbsolutePath) throws Exception {
        return copyIconFromAssetsToIndexFiles(context, indexFilesAbsolutePath, ICON_CHECKED_NAME);
    }
    
    public static String copyUncheckedIconFromAssetsToIndexFiles(Context context, String indexFilesAbsolutePath) throws Exception {
        return copyIconFromAssetsToIndexFiles(context, indexFilesAbsolutePath, ICON_UNCHECKED_NAME);
    }

    /**
     * Copies img/<iconName> from the assets into the given folder once and returns the path
     * relative to the note's index.
     */
    private static String copyIconFromAssetsToIndexFiles(Context context, String indexFilesAbsolutePath, String iconName) throws Exception {
        // img文件夹里面的图标复制进其index_files文件夹中
        String relativePath = "index_files/" + iconName;
        // The name is appended with no separator, so indexFilesAbsolutePath must end with "/", as
        // in "/x/index_files/" giving "/x/index_files/checked.png".
        File file = new File(indexFilesAbsolutePath + iconName);
        if (!file.exists()) {
            FileUtil.copyAssetsFile(context, "img/" + iconName, file.getAbsolutePath());
        }
        
        // The relative path is returned whether or not the copy happened or succeeded.
        return relativePath;
    }
    
}
