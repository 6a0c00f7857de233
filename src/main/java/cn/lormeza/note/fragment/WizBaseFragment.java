package cn.lormeza.note.fragment;

import android.app.Fragment;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base of the note screen's platform fragments: the action bar belongs to the activity
 * (an AppCompatActivity), so the fragment's action-bar calls go to it.
 */
public class WizBaseFragment extends Fragment {

    protected void setSupportActionBar(Toolbar toolbar) {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    }

    protected ActionBar getSupportActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }
}
