// Stand-in for the Crosswalk web engine (not available here): no engine, so nothing is rendered
// and no page ever loads; the view is an empty FrameLayout.
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
