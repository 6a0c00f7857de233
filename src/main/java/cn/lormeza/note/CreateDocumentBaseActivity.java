/*
 * Shared set-up for screens that create a note. createDocument and createTemplateDocument fill a
 * new WizDocument with a fresh guid, tags, a folder and a title. getDocumentTitle later derives
 * the saved title from the text when the default title was kept. prepareNewZiw writes the new note
 * into the kb database, and saveNothing removes it again.
 */
package cn.lormeza.note;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;

import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.TimeUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.util.Date;

public abstract class CreateDocumentBaseActivity extends EditDocumentBaseActivity {

    @Override
    protected void clearCertPassword() {

    }

    protected WizObject.WizDocument createDocument() {
        WizObject.WizDocument document = new WizObject.WizDocument();
        document.guid = WizMisc.genGUID();
        document.tagGUIDs = getTagGuid();
        String location = getLocation();
        // With no location passed in, a personal kb uses the user's default folder and a group kb
        // its default group location.
        if (TextUtils.isEmpty(location)) {
            if (mDocDb.isPersonalKb()) {
                location = WizSystemSettings.getDefaultDirectory(this);
            } else {
                location = mDocDb.getDefaultGroupLocation();
            }
        }
        document.location = location;
        document.type = "document";
        document.title = getCreateType().getTitle(mActivity);
        document.fileType = "";
        document.encrypted = mDocDb.getKb().isEncrypt();
        return document;
    }

    protected WizObject.WizDocument createTemplateDocument(WizObject.WizTemplate2 template) {
        String date = DateFormat.getLongDateFormat(this)
                .format(new Date(System.currentTimeMillis()));
        String week = TimeUtil.getWeekday();
        
        String guid = WizMisc.genGUID();
        String tagGuid = getTagGuid();
        String location = getLocation();
        // A template folder replaces any passed-in location. Its {year} and {month} come from
        // splitting a "yyyy-MM" string on "-", so "/Daily/{year}/{month}/" gets the four-digit
        // year and two-digit month.
        if (!TextUtils.isEmpty(template.folder)) {
            String yearAndMonth = TimeUtil.getDateLong2String(System.currentTimeMillis(),
                    "yyyy-MM");
            String folder = template.folder.replace("{year}", yearAndMonth.split("-")[0]);
            folder = folder.replace("{month}", yearAndMonth.split("-")[1]);
            location = folder;
        }
        if (TextUtils.isEmpty(location)) {
            if (mDocDb.isPersonalKb()) {
                location = WizSystemSettings.getDefaultDirectory(this);
            } else {
                location = mDocDb.getDefaultGroupLocation();
            }
        }
        String title;
        // A template with no title of its own uses its name. Otherwise both {date} and {date_time}
        // become the long date, and {week} becomes the weekday.
        if (TextUtils.isEmpty(template.title)) {
            title = template.name;
        } else {
            title = template.title.replace("{date}", date).replace("{date_time}", date)
                    .replace("{week}", week);
        }
        boolean encrypted = mDocDb.getKb().isEncrypt();

        WizObject.WizDocument document = new WizObject.WizDocument();
        document.guid = guid;
        document.tagGUIDs = tagGuid;
        document.location = location;
        document.type = "TemplateNote";
        document.title = title;
        document.fileType = "";
        document.encrypted = encrypted;

        return document;
    }

    @Override
    protected String getDocumentTitle(String text) {
        CreateDocumentActivity.CreateType createType = getCreateType();
        String title = "";
        if (createType != null) {
            title = createType.getTitle(this);
        }
        String newTitle = mDocument.title;
        if (TextUtils.isEmpty(newTitle)) {
            newTitle = title;
        }
        // Only a title still equal to the type's default is replaced: the text from
        // getTitleFromTextContent is trimmed and cut to 20 characters, with the default as the
        // fallback when it is empty. For example, "Shopping list for the weekend" becomes
        // "Shopping list for th".
        if (TextUtils.equals(title, newTitle)) {
            newTitle = WizLocalMisc.getTitleFromTextContent(text).trim();
            if (newTitle.length() > 20) {
                newTitle = newTitle.substring(0, 20);
            }
            if (TextUtils.isEmpty(newTitle)) {
                newTitle = title;
            }
        }
        // A Markdown title always ends in ".md"; the suffix is added only when it is missing.
        if (createType == CreateDocumentActivity.CreateType.Markdown && !newTitle.endsWith(".md")) {
            newTitle += ".md";
        }
        return newTitle;
    }

    @Override
    protected View getEditBottomFontBar() {
        // Normal notes hide the markdown bar and use the regular font bar; the markdown screen
        // does the reverse.
        findViewById(R.id.editBottomMarkdownFontBar).setVisibility(View.GONE);
        return findViewById(R.id.editBottomNormalFontBar);
    }

    protected void prepareNewZiw() throws Exception {
        // Tag guids are kept as a "*"-separated string and split into a set here; the body comes
        // from HTMLUtil.text2Html(null).
        mDocDb.saveDocument2(mDocument.guid, mDocument.location,
                WizMisc.string2HashSet(mDocument.tagGUIDs, '*'), mDocument.type, mDocument.fileType,
                mDocument.dateCreated, mDocument.localChanged, mDocument.title,
                HTMLUtil.text2Html(null), false, needDelTagIds, mDocument.encrypted, mDocument.url);
    }

    @Override
    protected void saveNothing() {
        mDocDb.removeDocument(mDocument.guid, true, true, false, false);
    }

    @Override
    protected void setHeadTitle() {
        // A copied note shows its title as real text, while a new note shows it only as a hint, so
        // an untouched title field stays empty.
        if (this instanceof CreateCopyDocumentActivity) {
            mHeadTitle.setText(mDocument.title);
        } else {
            mHeadTitle.setHint(mDocument.title);
        }
    }
}
