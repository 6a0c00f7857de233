package cn.lormeza.note.tablet;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizObject.WizMessage;

import java.util.ArrayList;

/**
 * The note screen's titles pane (tablet, landscape): a list of the notes or messages opened with
 * the note; the activity supplies them and is told which title was tapped.
 */
public abstract class ViewNoteTitlesBaseFragment extends Fragment {
    protected OnViewNoteTitleSelectedListener mListener;
    protected ListView mCategoryList;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (OnViewNoteTitleSelectedListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCategoryList = new ListView(inflater.getContext());
        return mCategoryList;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnViewNoteTitleSelectedListener {
        void onTitleSelected(String kbGuid, String documentGuid);

        String getKbGuid(Bundle arguments);

        String getDocumentGuid(Bundle arguments);

        ArrayList<WizDocument> getDocuments(Bundle arguments);

        long getMessageId(Bundle arguments);

        ArrayList<WizMessage> getMessages(Bundle arguments);
    }
}
