/*
 * Abstract base that adds nothing to AccountHomeBaseFragment beyond a no-argument constructor.
 */
package cn.lormeza.note.fragment;

public abstract class AccountHomeBaseHideWaveTabFragment extends AccountHomeBaseFragment {

    public AccountHomeBaseHideWaveTabFragment() {
    }
}
