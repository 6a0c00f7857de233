// Stand-in for the Crosswalk web engine (not available here): no engine, so nothing is rendered
// and no page ever loads; the view is an empty FrameLayout.
package org.xwalk.core;

public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }
}
