/*
 * Callback interface whose single method is called when an animation finishes.
 */
package cn.lormeza.custom.progressbar.circular;

public interface OnAnimationEndListener {
    void onAnimationEnd();
}
