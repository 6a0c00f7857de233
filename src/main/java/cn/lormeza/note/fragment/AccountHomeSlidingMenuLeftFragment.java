package cn.lormeza.note.fragment;

import androidx.fragment.app.Fragment;

/**
 * The left menu of the sliding home screen (WizBaseSlidingFragmentActivity); subclasses give its
 * content. The activity creates it by its no-argument constructor.
 */
public class AccountHomeSlidingMenuLeftFragment extends Fragment {
}
