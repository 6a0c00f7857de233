/*
 * Drives the note header of the editor screen. It fills the title, group and location fields,
 * shows the file size and word count, and turns header taps into picker activities whose results
 * come back through onActivityResult. updateHeadViews switches between the read-only and the
 * editable header depending on view mode, and runs again on init, on an edit-type change and after
 * a note switch. updateWordCount takes a JSON count such as {"nWords": 12}. Folder moves run in an
 * async action that replaces the activity's document and kb guid and then reloads it with
 * initData.
 */
package cn.lormeza.note.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lormeza.note.R;
import cn.lormeza.note.SelectAllLocationActivity;
import cn.lormeza.note.SelectFolderActivity;
import cn.lormeza.note.SelectGroupMembersActivity;
import cn.lormeza.note.SelectLocationBaseActivity;
import cn.lormeza.note.SelectTagActivity;
import cn.lormeza.note.ViewNoteInfoActivity;
import cn.lormeza.note.sdk.ActivityHelper;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.UnitUtil;
import cn.lormeza.sdk.util.WizMedalUtil;
import cn.lormeza.sdk.util.WizMisc;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EditHead extends EditBase {
    /**
     * Last measured size of the note's ziw file in bytes; it keeps its old value when the file is
     * missing on a later update.
     */
    private long fileSize = 0;
    /**
     * Last word count parsed from the editor JSON; it keeps its old value when parsing fails, and
     * it is passed as text to the note info screen.
     */
    private int wordCount = 0;

    public EditHead(EditViewInterface activity) {
        super(activity);

        updateHeadViews();
        // Starts the labels at zero words and the current file size before the editor page reports
        // a real count.
        updateWordCount("{\"nWords\": 0}");
    }

    @Override
    public void onEditTypeChange() {
        updateHeadViews();
        exeJsUpdateWordCount();
    }

    @Override
    public void onInitial() {
        updateHeadViews();
        exeJsUpdateWordCount();
    }

    /**
     * Asks the page's WizReader for the count and hands it to window.WizNote.jsUpdateWordCount, so
     * the result depends on the page being loaded.
     */
    private void exeJsUpdateWordCount() {
        exeJsMethod("var wordCount = WizReader.getWordCount(); window.WizNote.jsUpdateWordCount(wordCount);");
    }

    public void updateHeadViews() {
        String group = WizLocalMisc.getDocumentGroupString(getDb(), getActivity());
        String location = getDocument().getLocationString(getDb());
        // View mode shows the read-only labels and hides the edit row, and edit mode does the
        // reverse, so exactly one of the two containers is visible.
        if (isView()) {
            findViewById(R.id.editHeadInfo).setVisibility(View.GONE);
            findViewById(R.id.viewHeadInfo).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.noteGroup)).setText(group);
            ((TextView) findViewById(R.id.noteLocation)).setText(location);
        } else {
            findViewById(R.id.editHeadInfo).setVisibility(View.VISIBLE);
            findViewById(R.id.viewHeadInfo).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.editHeadGroup)).setText(group);
            ((TextView) findViewById(R.id.editHeadLocation)).setText(location);

            // In a business group kb the mention button takes the place of the tag selector;
            // elsewhere only the tag selector shows.
            findViewById(R.id.editHeadMention).setVisibility(getDb().isBizGroupKb() ? View.VISIBLE : View.GONE);
            findViewById(R.id.editHeadSelectTag).setVisibility(getDb().isBizGroupKb() ? View.GONE : View.VISIBLE);
        }

        String title = getDocument().title;
        // Skipping when the field already holds the title avoids resetting the field to the same
        // text on repeated refreshes.
        if (TextUtils.equals(title, getEditHeadTitle().getText())) {
            return;
        }

        // For a new note the title goes in as a hint, so the field stays empty and typing replaces
        // it; getHeadTitle falls back to this hint.
        if (isCreate()) {
            getEditHeadTitle().setHint(title);
        } else {
            getEditHeadTitle().setText(title);
        }
    }

    public EditText getEditHeadTitle() {
        return (EditText) findViewById(R.id.editHeadTitle);
    }

    @Override
    public void updateWordCount(String json) {
        if (getZiwFile().exists()) {
            fileSize = FileUtils.sizeOf(getZiwFile());
        }
        String sizeStr = UnitUtil.getBestFormattedSpaceSizeStr(fileSize, 2);
        ((TextView) findViewById(R.id.noteFileSize)).setText(getActivity().getString(R.string.note_file_size, sizeStr));

        try {
            // For example {"nWords": 128} sets 128; malformed JSON or a missing nWords key throws
            // JSONException, which is printed here, and the previous count stays on screen.
            wordCount = new JSONObject(json).getInt("nWords");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.noteWordCount)).setText(getActivity().getString(R.string.note_word_count, Integer.toString(wordCount)));
    }

    @Override
    public void onViewClick(View view) {
        switch (view.getId()) {
            // Group and location in edit mode open the folder picker, and so do the view-mode
            // labels further down.
            case R.id.editHeadGroup:
            case R.id.editHeadLocation:
                selectLocation();
                break;
            case R.id.editHeadMention:
                selectMembers();
                break;
            case R.id.editHeadSelectTag:
                selectTag();
                break;
            case R.id.view_note_action_info:
                // The word count goes across as text, using the last value set by updateWordCount.
                ViewNoteInfoActivity.startForResult(getActivity(), getKbGuid(), getDocument().guid, String.valueOf(wordCount));
                break;
            case R.id.noteFileSize:
            case R.id.noteGroup:
            case R.id.noteLocation:
            case R.id.noteWordCount:
                selectLocation();
                break;
        }
    }

    private void selectMembers() {
        SelectGroupMembersActivity.startForResult(getActivity(), getDb().getKbGuid());
    }

    private void selectLocation() {
        ActivityHelper.modifyDocumentFolder(getActivity(), getDb(), getDocument());
    }

    private void selectTag() {
        ActivityHelper.modifyPersonalDocumentTag(getActivity(), getDb(), getDocument().tagGUIDs);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked; each branch reads its picker's data straight from the
        // intent.
        if (requestCode == SelectGroupMembersActivity.ACTIVITY_ID) {
            onSelectMemberResult(data);
        } else if (requestCode == SelectTagActivity.ACTIVITY_ID) {
            onSelectTagResult(data);
        } else if (SelectFolderActivity.ACTIVITY_ID == requestCode) {
            // A plain folder pick stays within the current kb.
            String folder = SelectFolderActivity.getSelectedFoleder(data);
            onModifyFolder(getDb().getKbGuid(), folder);
        } else if (SelectAllLocationActivity.ACTIVITY_ID == requestCode) {
            // The all-location picker can name another kb, so both the kb guid and the location
            // come from the intent.
            onModifyFolder(SelectLocationBaseActivity.getKbGuidFromIntent(data),
                    SelectLocationBaseActivity.getLocationFromIntent(data));
        } else if (ViewNoteInfoActivity.ACTIVITY_ID == requestCode) {
            // The kb guid is switched before the document is looked up, so getDb() serves the
            // returned kb; the header is then refreshed and the activity reloads its data.
            String kbGuid = ViewNoteInfoActivity.getKbGuidFromIntent(data);
            getActivity().setKbGuid(kbGuid);
            WizObject.WizDocument doc =
                    getDb().getDocumentByGuid(ViewNoteInfoActivity.getDocumentGuidFromIntent(data));
            getActivity().setDocument(doc);
            updateHeadViews();
            getActivity().initData();
        }
    }

    private void onModifyFolder(String kbGuid, String toLocation) {
        // The move happens in the async action's work callback; onEnd reloads the activity's data,
        // and failures are only logged to file.
        WizAsyncAction.startAsyncAction(null, new
                WizAsyncAction.WizSimpleAction<Object, Object>() {
                    @Override
                    public Object work(
                            WizAsyncAction.WizAsyncActionThread<Object, Object>
                                    thread, Object input) throws Exception {
                        WizObject.WizDocument doc;
                        // A target kb equal to the current database's means an in-kb folder move;
                        // otherwise the note moves across kbs. Either helper returns the document
                        // to use from then on.
                        if (TextUtils.equals(kbGuid, getDb().getKbGuid())) {
                            doc = WizLocalMisc.onModifyFolderInSelfKb(getActivity(), getDb(),
                                    toLocation, getDocument());
                        } else {
                            doc = WizLocalMisc.onModifyFolderAcrossKb(getActivity(), getDb(),
                                    kbGuid, toLocation, getDocument());
                        }

                        // The document is set before the kb guid, so getDb() in the comparison
                        // above was still the old kb's (its guid "" for the personal notes, as the
                        // picker names them).
                        getActivity().setDocument(doc);
                        getActivity().setKbGuid(kbGuid);
                        return null;
                    }

                    @Override
                    public void onEnd(Object input, Object output) {
                        getActivity().initData();
                    }

                    @Override
                    public void onException(Object input, Exception e) {
                        Logger.printExceptionToFile(e);
                    }
                });
    }

    private void onSelectTagResult(Intent data) {
        String newTagGuids = SelectTagActivity.getSelectedTagGuids(data);
        // Only a real change marks the document state and stores the new tag guid string; an
        // identical selection does nothing.
        if (!WizMisc.textEquals(newTagGuids, getDocument().tagGUIDs)) {
            getActivity().calcDocumentStateAndUpdate(2);
            getDocument().tagGUIDs = newTagGuids;
        }
    }

    private void onSelectMemberResult(Intent data) {
        WizMedalUtil.getNewMedal(21, true);
        String members = SelectGroupMembersActivity.getSelectedGroupMembersStr(data);
        // The member text is appended to the title in the field, or to the hint when the field is
        // empty, and the result is written to both the document and the field.
        String title = getHeadTitle() + members;
        getDocument().title = title;
        getEditHeadTitle().setText(title);
    }

    /**
     * Returns the field text, or the hint when the field is empty; for a new note the hint holds
     * the title that updateHeadViews put there.
     */
    private String getHeadTitle() {
        EditText editText = getEditHeadTitle();
        String title = editText.getText().toString();
        if (title.isEmpty()) {
            title = editText.getHint().toString();
        }
        return title;
    }
}
