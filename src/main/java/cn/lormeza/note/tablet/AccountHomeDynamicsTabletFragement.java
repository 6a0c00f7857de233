/*
 * Tablet-specific abstract subclass of the dynamics base fragment that adds no members.
 */
package cn.lormeza.note.tablet;

import cn.lormeza.note.fragment.AccountHomeDynamicsBaseFragment;

public abstract class AccountHomeDynamicsTabletFragement extends AccountHomeDynamicsBaseFragment {

}
