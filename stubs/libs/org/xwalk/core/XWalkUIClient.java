// Stand-in for the Crosswalk web engine (not available here): no engine, so nothing is rendered
// and no page ever loads; the view is an empty FrameLayout.
package org.xwalk.core;

public class XWalkUIClient {

    public XWalkUIClient(XWalkView view) {
    }

    public void onScaleChanged(XWalkView view, float oldScale, float newScale) {
    }
}
