/*
 * Base fragment that defines the fixed "Dynamics" kb guid constant.
 */
package cn.lormeza.note.fragment;

public abstract class AccountHomeDynamicsBaseFragment extends AccountHomeBaseHideWaveTabFragment {

    public static final String DYNAMICS_KBGUID = "Dynamics";

}
