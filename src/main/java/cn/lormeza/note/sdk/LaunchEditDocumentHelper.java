/*
 * Starts the note screens for creating, copying, templating, sharing and viewing documents. Each
 * public entry point hands WizAsyncAction an anonymous WizAsyncActionFroEdit whose work method
 * prepares a WizDocument through WizDatabase, checking cert passwords first where needed. Its
 * onEnd then opens WizDocumentActivity, SvgEditorActivity or CoReactActivity with that result. All
 * launches share the static preparing flag, which the base action sets in onBegin and clears in
 * onEnd or onException, so a second launch is refused while one is pending. The public methods are
 * also synchronized on the class.
 */
package cn.lormeza.note.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;

import cn.lormeza.note.CoReactActivity;
import cn.lormeza.note.R;
import cn.lormeza.note.SvgEditorActivity;
import cn.lormeza.note.WizDocumentActivity;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread;
import cn.lormeza.sdk.api.WizKSXmlRpcServer;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizObject.WizKbInfo;
import cn.lormeza.sdk.api.WizObject.WizTemplate2;
import cn.lormeza.sdk.api.WizObject.WizUserInfo;
import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.exception.PrepareException;
import cn.lormeza.sdk.exception.ServerDocumentNotExistsException;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.CertHelper.CertListener;
import cn.lormeza.sdk.util.CertHelper.CertResult;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.NetworkUtil;
import cn.lormeza.sdk.util.TimeUtil;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LaunchEditDocumentHelper {

    /**
     * Shared by every launch; true from a successful onBegin until that launch's onEnd or
     * onException.
     */
    private static boolean preparing = false;
    /**
     * Serves as both the refusal exception's message and its toast text, and onException compares
     * against it to recognise a refused launch.
     */
    private static final String preparing_message = "starting....";

    private static String getUserId(Context context) {
        return WizAccountSettings.getUserId(context);
    }

    /**
     * Opens the database for the current account and the given kb guid; callers pass null for the
     * database that supplies user info and the default kb.
     */
    private static WizDatabase getDb(Context context, String kbGuid) {
        return WizDatabase.getDb(context, getUserId(context), kbGuid);
    }

    /**
     * Asks for the cert password only when the whole kb is encrypted or when docGuid is non-empty
     * and that document is flagged encrypted. With a non-empty docGuid the document must already
     * be in the local database, or the lookup has nothing to read the flag from.
     */
    private static void inputPassword(Activity activity, String kbGuid,
            String docGuid) throws Exception {
        WizDatabase db = getDb(activity, kbGuid);
        if (db.getKb().isEncrypt()
                || (!TextUtils.isEmpty(docGuid) && db.getDocumentByGuid(docGuid).encrypted)) {
             // A one-element array lets the anonymous listener record the outcome for the check
             // below.
             boolean[] result={false};
            InputCertPassword.inputPasswordInThread(activity, true,
                    db.getBizGuid(), new CertListener() {
                        @Override
                        public void onResult(CertResult certResult) {
                            result[0] = certResult == CertResult.SUCCESS;
                        }
                    });
            // If the listener has not reported SUCCESS when inputPasswordInThread returns, the
            // launch ends in onException and no screen is opened.
            if (!result[0])
                throw new Exception("cert password cancel");
        }
    }

    /**
     * Duplicates an existing document into kbGuid and opens the copy for editing. Collaboration
     * documents are ignored without any message.
     */
    public synchronized static void startCopy(final Activity activity,
            final WizDocument editDoc, final String kbGuid) {
        if (editDoc.isCollaboration())
            return;
        WizAsyncAction.startAsyncAction(
                null,
                new WizAsyncActionFroEdit<Object, WizDocument>() {
                    @Override
                    public void onBegin(Object params) {
                        super.onBegin(params);
                        // Only this launch shows the loading view itself; the base onEnd and
                        // onException dismiss it.
                        WizLoading.showLoading(activity, R.string.loading_note);
                    }

                    @Override
                    public WizDocument work(
                            WizAsyncActionThread<Object, WizDocument> thread,
                            Object params) throws Exception {
                        // The source document's guid is passed, so an encrypted source prompts
                        // even in an unencrypted kb.
                        inputPassword(activity, kbGuid, editDoc.guid);

                        WizDocument newDoc = WizLocalMisc.copyDocument(editDoc,
                                activity, getDb(activity, kbGuid));
                        if (newDoc != null) {
                            // Marks the copy as changed locally so it is treated as new content.
                            newDoc.localChanged = 1;
                            return newDoc;
                        }
                        // A null copy surfaces as a DOC_ERROR through onException, which clears
                        // the preparing flag.
                        throw new PrepareException(
                                PrepareException.ErrorType.DOC_ERROR);
                    }

                    @Override
                    public void onEnd(Object params, WizDocument newDoc) {
                        super.onEnd(params, newDoc);
                        WizDocumentActivity
                                .start(activity, newDoc, kbGuid, LaunchType.Edit);
                    }
                });
    }

    /**
     * Creates a blank note of the given type, except Paint and Collaboration, which open their own
     * editors without creating a row here. Every type needs the network, and the check runs before
     * any async work, so an offline attempt never touches the preparing flag.
     */
    public synchronized static void startNormal(final Activity activity,
            final String _kbGuid, final String tagGuid,
            final String tagLocation, final LaunchType launchType) {
        if (!NetworkUtil.isOnline()) {
            ToastUtil.showShortToast(activity, R.string.err_network_unavailable);
            return;
        }
        WizAsyncAction.startAsyncAction(null,
                new WizAsyncActionFroEdit<Object, WizObject.WizDocument>() {
                    // Filled in by work and read later by onEnd for the Collaboration intent.
                    private String userGuid;
                    private String displayName;
                    private String realKbGuid;

                    public WizObject.WizDocument work(
                            WizAsyncActionThread<Object, WizObject.WizDocument> thread,
                            Object params) throws Exception {
                        // With a null document guid only the kb's own encryption can trigger the
                        // prompt.
                        inputPassword(activity, _kbGuid, null);
                        WizDatabase database = getDb(activity, null);
                        WizUserInfo u = database.getUserInfo();
                        userGuid = u.userGuid;
                        displayName = u.displayName;

                        WizDatabase db = getDb(activity, _kbGuid);
                        realKbGuid = db.getRealKbGuid();

                        // These two types get no document row; onEnd receives null and opens its
                        // own screen.
                        if (launchType == LaunchType.Paint
                                || launchType == LaunchType.Collaboration)
                            return null;

                        WizDocument doc = new WizDocument();
                        doc.dateCreated = TimeUtil
                                .getCurrentStringWithSqlPattern();
                        doc.dateModified = doc.dateCreated;
                        doc.guid = WizMisc.genGUID();
                        doc.tagGUIDs = tagGuid;
                        WizDatabase db2 = getDb(activity, _kbGuid);
                        String location = tagLocation;
                        // An empty tag location falls back to the settings directory for a
                        // personal kb, or to the group's default location otherwise.
                        if(TextUtils.isEmpty(location)){
                        	if(db2.isPersonalKb()){
                        		location = WizSystemSettings.getDefaultDirectory(activity);
                        	}
                        	else{
                        		location = db2.getDefaultGroupLocation();
                        	}
                        }
                        doc.location = location;
                        doc.type = "document";

                        if (launchType == LaunchType.Outline) {
                            doc.type = "outline";
                        } else if (launchType == LaunchType.Collaboration) {
                            doc.localChanged = 2;
                            doc.type = "collaboration";
                        }

                        // The title depends on the launch type; for example Markdown gives the
                        // new_note string followed by ".md".
                        doc.title = launchType.getTitle(
                                activity);
                        doc.fileType = "";
                        doc.encrypted = db2.getKb().isEncrypt();
                        // Saves the row with an empty body from text2Html(null). The tag string is
                        // split on '*' into a set.
                        db2.saveDocument2(doc.guid, doc.location,
                                WizMisc.string2HashSet(doc.tagGUIDs, '*'),
                                doc.type, doc.fileType, doc.dateCreated,
                                doc.localChanged, doc.title, HTMLUtil.text2Html(null), false,
                                doc.encrypted, doc.url);
                        return doc;
                    }

                    @Override
                    public void onEnd(Object params, WizDocument doc) {
                        super.onEnd(params, doc);
                        // doc is null for Paint and Collaboration here, so those branches rely
                        // only on the captured arguments and fields.
                        if (launchType == LaunchType.Paint) {
                            SvgEditorActivity.startCreateNote(activity,
                                    _kbGuid, tagGuid, tagLocation);
                        } else if (launchType == LaunchType.Collaboration) {
                        	//协作判断超限
                        	String userId = WizAccountSettings.getUserId(activity);
                            WizDatabase database = WizDatabase.getDb(activity, userId, _kbGuid);
                            WizKbInfo info = database.getKbInfo();
                            // An uploadSizeLimit of 1 or 2 shows a free-sync error and stops. The
                            // code passed depends on both the value and whether the kb is
                            // personal, and groups get the same code for both values.
                            if(info.uploadSizeLimit == 1){
                            	if(database.isPersonalKb()){
                            		WizDialogHelper.showFreeSyncError(activity, String.valueOf(30321));
                            	}
                            	else{
                            		WizDialogHelper.showFreeSyncError(activity, String.valueOf(30323));
                            	}
                            	return;
                            }
                            else if(info.uploadSizeLimit == 2){
                            	if(database.isPersonalKb()){
                            		WizDialogHelper.showFreeSyncError(activity, String.valueOf(30322));
                            	}
                            	else{
                            		WizDialogHelper.showFreeSyncError(activity, String.valueOf(30323));
                            	}
                            	return;
                            }                        
                            // Passes the raw tagLocation, so an empty location is not replaced by
                            // the default here.
                            Intent i = new Intent(activity.getApplicationContext(),
                                    CoReactActivity.class);
                            i.putExtra("kbGuid", _kbGuid);
                            i.putExtra("realKbGuid", realKbGuid);
                            i.putExtra("userGuid", userGuid);
                            i.putExtra("displayName", displayName);
                            i.putExtra("tagGuid", tagGuid);
                            i.putExtra("location", tagLocation);
                            activity.startActivity(i);
                        } else {
                            WizDocumentActivity.start(activity, doc, _kbGuid,
                                    launchType);
                        }
                    }
                });
    }

    /**
     * Creates a blank note in the database opened with a null kb guid and opens it with the
     * incoming share intent.
     */
    public synchronized static void startShare(final Activity activity,
            final Intent shareIntent) {
        // A one-element holder lets work hand the database's kb guid to onEnd, since captured
        // locals must be final.
        final String[] kbGuid = { "" };
        WizAsyncAction.startAsyncAction(null,
                new WizAsyncActionFroEdit<Object, WizObject.WizDocument>() {
                    public WizObject.WizDocument work(
                            WizAsyncActionThread<Object, WizObject.WizDocument> thread,
                            Object params) throws Exception {
                        final WizDocument doc = new WizDocument();
                        doc.dateCreated = TimeUtil
                                .getCurrentStringWithSqlPattern();
                        doc.dateModified = doc.dateCreated;
                        doc.guid = WizMisc.genGUID();
                        doc.tagGUIDs = "";
                        WizDatabase db = getDb(activity, null);
                        // Always the default directory from settings; shared notes get no tags.
                        doc.location = WizSystemSettings.getDefaultDirectory(activity);
                        doc.type = "document";

                        doc.title = LaunchType.Share
                                .getTitle(activity);
                        doc.fileType = "";
                        doc.encrypted = db.getKb().isEncrypt();
                        db.saveDocument2(doc.guid, doc.location,
                                WizMisc.string2HashSet(doc.tagGUIDs, '*'),
                                doc.type, doc.fileType, doc.dateCreated,
                                doc.localChanged, doc.title, HTMLUtil.text2Html(null), false,
                                doc.encrypted, doc.url);
                        // The kb guid comes from the database itself, because the caller supplies
                        // none.
                        kbGuid[0] = db.getKbGuid();
                        return doc;
                    }

                    @Override
                    public void onEnd(Object params, WizDocument doc) {
                        super.onEnd(params, doc);
                        WizDocumentActivity.start(activity, doc, kbGuid[0],
                                LaunchType.Share, shareIntent);
                    }
                });

    }

    /**
     * Creates a note from a template file: work builds the document, copies the template into its
     * ziw file and saves it, then onEnd opens it as a Template launch.
     */
    public synchronized static void startTemplate(final Activity activity,
            final String kbGuid, final String tagGuid,
            final String tagLocation, final WizTemplate2 template) {

        WizAsyncAction.startAsyncAction(null,
                new WizAsyncActionFroEdit<Object, WizDocument>() {

                    // Runs after getDocument, so the row is saved only once the template's content
                    // has been copied into the document's ziw file. dateModified is refreshed to
                    // the copy time before saving.
                    private void prepareZiwFile(Activity activity,
                            WizTemplate2 template, String kbGuid,
                            WizDocument doc) throws Exception {
                        String userId = getUserId(activity);
                        WizDatabase database = getDb(activity, kbGuid);
                        FileUtil.copyFile(template.getTemplate(activity),
                                doc.getZiwFile(activity, userId));
                        doc.dateModified = TimeUtil
                                .getCurrentStringWithSqlPattern();
                        database.saveLocalDocument(doc, false);
                    }

                    private WizDocument getDocument(Activity activity,
                            WizTemplate2 template, String kbGuid,
                            String tagGuid, String tagLocation) {
                        WizDatabase database = getDb(activity, kbGuid);
                        // Formats the long date in the device's date style, used for both the
                        // {date} and {date_time} placeholders.
                        String dateString = DateFormat.getLongDateFormat(
                                activity).format(new Date());
                        SimpleDateFormat sdf = new SimpleDateFormat("EEEE",
                                Locale.getDefault());
                        // Uses the full weekday name for the default locale, with the prefix 星期
                        // replaced by 周.
                        String weekString = sdf.format(new Date()).replace(
                                "星期", "周");
                        String docGuid = WizMisc.genGUID();
                        String path = tagLocation;
                        // A non-empty template folder replaces tagLocation entirely. Its {year}
                        // and {month} placeholders come from splitting the current yyyy-MM string
                        // on the hyphen, so month keeps its leading zero.
                        if (!TextUtils.isEmpty(template.folder)) {
                            String yearMont = TimeUtil.getStringByDate(
                                    new Date(), "yyyy-MM");
                            String year = yearMont.split("-")[0];
                            String month = yearMont.split("-")[1];
                            path = template.folder.replace("{year}", year)
                                    .replace("{month}", month);
                        }
                        // Covers both an empty tagLocation and a template folder that is empty
                        // after substitution, using the same personal or group fallback as
                        // startNormal.
                        if (TextUtils.isEmpty(path)) {
                            if(database.isPersonalKb()){
                                path = WizSystemSettings.getDefaultDirectory(activity);
                            }
                            else{
                                path = database.getDefaultGroupLocation();
                            }
                        }
                        // An empty template title falls back to the template name unchanged, so
                        // placeholders are substituted only in titles.
                        String docName = TextUtils.isEmpty(template.title) ? template.name
                                : template.title.replace("{date}", dateString)
                                        .replace("{date_time}", dateString)
                                        .replace("{week}", weekString);
                        String docType = "TemplateNote";
                        boolean docEncrypt = database.getKb().isEncrypt();
                        WizDocument doc = new WizDocument();
                        doc.dateCreated = TimeUtil
                                .getCurrentStringWithSqlPattern();
                        doc.dateModified = doc.dateCreated;
                        doc.guid = docGuid;
                        doc.tagGUIDs = tagGuid;
                        doc.location = path;
                        doc.type = docType;
                        doc.title = docName;
                        doc.fileType = "";
                        doc.encrypted = docEncrypt;
                        return doc;
                    }

                    @Override
                    public WizDocument work(
                            WizAsyncActionThread<Object, WizDocument> thread,
                            Object params) throws Exception {
                        // Only kb-level encryption is checked, because the new document does not
                        // exist yet.
                        inputPassword(activity, kbGuid, null);

                        WizDocument doc = getDocument(activity, template,
                                kbGuid, tagGuid, tagLocation);
                        prepareZiwFile(activity, template, kbGuid, doc);
                        return doc;
                    }

                    @Override
                    public void onEnd(Object params, WizDocument doc) {
                        super.onEnd(params, doc);
                        WizDocumentActivity.start(activity, doc, kbGuid,
                                LaunchType.Template);
                    }
                });
    }

    /**
     * Opens an existing document, loading it from the server when it is not stored locally.
     * callback receives true after a screen is started and false on any exception.
     */
    public synchronized static void startView(Activity activity,
            String _kbGuid, String docGuid, StartCallback callback) {
        WizAsyncAction.startAsyncAction(null,
                new WizAsyncActionFroEdit<Object, WizObject.WizDocument>() {
                    String kbGuid = null;
                    String realKbGuid = null;
                    String userGuid = null;
                    String displayName = null;

                    @Override
                    public WizObject.WizDocument work(
                            WizAsyncActionThread<Object, WizObject.WizDocument> thread,
                            Object params) throws Exception {
                        // kbGuid stays null unless _kbGuid is non-empty and differs from the real
                        // kb guid of the null-kb database; passing that database's own guid is
                        // therefore handled as null.
                        if (!TextUtils.isEmpty(_kbGuid)
                                && !TextUtils.equals(
                                        getDb(activity, null).getRealKbGuid(),
                                        _kbGuid))
                            kbGuid = _kbGuid;
                        WizDatabase database = getDb(activity, null);
                        WizUserInfo u = database.getUserInfo();
                        userGuid = u.userGuid;
                        displayName = u.displayName;
                        WizDatabase db = getDb(activity, kbGuid);
                        realKbGuid = db.getRealKbGuid();
                        WizDocument doc = db.getDocumentByGuid(docGuid);
                        // When the document is not in the local database it is fetched from the
                        // server for the same kb and kept, as a sync would. onException reports
                        // ServerDocumentNotExistsException as "no note".
                        if (doc == null) {
                            doc = WizKSXmlRpcServer.getInstance(kbGuid)
                                    .getDocumentByGuid(docGuid);
                            db.saveServerDocuments(java.util.Collections.singletonList(doc));
                        }
                        // Runs after the server document is saved, so the encrypted lookup inside
                        // inputPassword can find it.
                        inputPassword(activity, kbGuid, docGuid);
                        return doc;
                    }

                    @Override
                    public void onEnd(Object params, WizDocument doc) {
                        super.onEnd(params, doc);
                        if (doc.isCollaboration()) {
                            // A collaboration document offline shows a toast and returns before
                            // the callback, so the caller hears nothing in that case.
                            if (!NetworkUtil.isOnline()) {
                                ToastUtil.showShortToast(activity,
                                        R.string.err_network_unavailable);
                                return;
                            }
                            Intent i = new Intent(activity.getApplicationContext(),
                                    CoReactActivity.class);
                            // Passes the whole document plus the kb and user values that work
                            // captured into the fields above.
                            i.putExtra("document", doc);
                            i.putExtra("kbGuid", kbGuid);
                            i.putExtra("realKbGuid", realKbGuid);
                            i.putExtra("userGuid", userGuid);
                            i.putExtra("displayName", displayName);
                            activity.startActivity(i);
                        } else {
                            WizDocumentActivity.start(activity, doc, kbGuid,
                                    LaunchType.View);
                        }
                        // Reports true for both the collaboration and the normal path.
                        if (callback != null)
                            callback.onResult(true);

                    }

                    @Override
                    public void onException(Object params, Exception exception) {
                        // The base handler runs first, so the flag and loading view are handled
                        // before the log and toast.
                        super.onException(params, exception);
                        Logger.printExceptionToFile(exception);
                        if (exception instanceof ServerDocumentNotExistsException) {
                            ToastUtil.showLongToast(activity, R.string.tip_no_note);
                        }
                        // Also reports false when the launch was refused because another one was
                        // pending.
                        if (callback != null)
                            callback.onResult(false);
                    }

                });
    }

    /**
     * Same as the four-argument form, without a callback.
     */
    public synchronized static void startView(Activity activity,
                                              String _kbGuid, String docGuid) {
        startView(activity, _kbGuid, docGuid, null);
    }

    public enum LaunchType {
        Collaboration, Text, Camera, Photo, Paint, Audio, VoiceToText, Markdown,
        Share, Copy, Template, Outline,
        Edit, View;

        /**
         * Photo, Camera, Paint and Audio prefix the current date-time and a space to a type
         * string. Share joins the date-time and its string without a space. Markdown appends ".md"
         * to new_note. Every other type returns new_note alone.
         */
        public String getTitle(Context context) {
            String dateString = TimeUtil.getCurrentDateTimeByAndroidSetting();
            switch (this) {
            case Photo:
            case Camera:
                return dateString + " " + context.getString(R.string.new_photo);
            case Paint:
                return dateString + " "
                        + context.getString(R.string.new_finger_paint);
            case Audio:
                return dateString + " "
                        + context.getString(R.string.new_audio);
            case Markdown:
                return context.getString(R.string.new_note) + ".md";
            case Share:
                return dateString
                        + context.getString(R.string.new_share_note);
            default:
                return context.getString(R.string.new_note);
            }
        }
    }

    /**
     * Lets startView callers learn whether the document screen was opened.
     */
    public interface StartCallback {
        void onResult(boolean started);
    }

    /**
     * Base action for every launch. The static preparing flag allows only one launch at a time: a
     * second onBegin while one is pending throws instead of starting. onEnd and onException both
     * clear the flag and dismiss the loading view, except for that refusal itself.
     */
    public static abstract class WizAsyncActionFroEdit<Params, Result>
            implements WizAction<Params, Result> {

        @Override
        public void onBegin(Params params) {
            // Thrown before preparing is set, so it leaves the pending launch's state untouched;
            // onException recognises it by its message.
            if (preparing)
                throw new RuntimeException(preparing_message);
            preparing = true;
        }

        @Override
        public void onEnd(Params params, Result result) {
            // Runs even when no loading view was shown, as in every launch except startCopy.
            WizLoading.dismissLoading();
            preparing = false;
        }

        @Override
        public void onException(Params params, Exception exception) {
            // The refused launch leaves the pending launch's flag and loading view alone.
            if (!(exception instanceof RuntimeException
                    && preparing_message.equals(exception.getMessage()))) {
                WizLoading.dismissLoading();
                preparing = false;
            }
            // Only the refusal gets a toast; other exceptions get only the cleanup above plus
            // whatever the subclass adds.
            if (exception instanceof RuntimeException) {
                if(preparing_message.equals(exception.getMessage())){
                    // Uses the application context, so the toast does not depend on the launching
                    // activity.
                    String msg = preparing_message;
                    ToastUtil.showShortToast(WizSDK.getApplicationContext(),
                            msg);
                }
            }
        }

        /**
         * Progress updates are ignored for every launch.
         */
        @Override
        public void onStatus(Params params, String status, int pos, int length,
                Object data) {
            // do nothing.
        }

    }
}
