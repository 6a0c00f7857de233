// Stand-in for React Native (not available here): no JavaScript engine runs, so no React view
// is ever rendered and no JS module is reachable.
package com.facebook.react;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/** No autolinked packages: the list starts empty and the caller may add to it. */
public class PackageList {

    public PackageList(Application application) {
    }

    public List<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
