/*
 * Keeps a fixed, in-memory list of library credit entries, each with a display name, an optional
 * author, a license and a project address. The static block fills the list once, when the class
 * loads, in the order shown. getLibrarys hands that same list to callers, who read each entry's
 * text through getDescription, getLicenseName and getURL. The license enum is private, so its
 * display names reach callers only as strings.
 */
package cn.lormeza.note.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录了写笔记所使用的开源软件库
 */

public class OpenSourceManager {
    /**
     * Shared by every caller; the static block below adds 20 entries to it when the class loads.
     */
    private static List<Library> mLibrarys = new ArrayList<>();

    static {
        mLibrarys.add(new Library("Crosswalk", "Intel Corporation", License.BSD_3, "https://github.com/crosswalk-project/crosswalk"));
        mLibrarys.add(new Library("SmoothProgressBar", "Paul Verne", License.Apache_2, "https://libs.example/SmoothProgressBar"));
        mLibrarys.add(new Library("Android-Universal-Image-Loader", "Ivan Petrov", License.Apache_2, "https://libs.example/Android-Universal-Image-Loader"));
        mLibrarys.add(new Library("Gson", "Google Inc.", License.Apache_2, "https://code.google.com/p/google-gson/"));
        mLibrarys.add(new Library("Joda-Time", "Martin Hale", License.Apache_2, "http://www.joda.org/joda-time/"));
        mLibrarys.add(new Library("Apache Commons IO", "The Apache Software Foundation", License.Apache_2, "http://commons.apache.org/proper/commons-io/"));
        mLibrarys.add(new Library("NumberProgressBar", "Lunaris", License.MIT, "https://libs.example/NumberProgressBar"));
        mLibrarys.add(new Library("BottomSheet", "Wen Zhou", License.Apache_2, "https://libs.example/BottomSheet"));
        mLibrarys.add(new Library("ScrimInsetsFrameLayout", "Google Inc.", License.Apache_2, "https://github.com/google/iosched/blob/master/android/src/main/java/com/google/samples/apps/iosched/ui/widget/ScrimInsetsFrameLayout.java"));
        mLibrarys.add(new Library("SlidingTabLayout", "Google Inc.", License.Apache_2, "https://github.com/google/iosched/blob/master/android/src/main/java/com/google/samples/apps/iosched/ui/widget/SlidingTabLayout.java"));
        mLibrarys.add(new Library("FloatingActionButton", "Tomas Brandt", License.Apache_2, "https://github.com/futuresimple/android-floating-action-button"));
        mLibrarys.add(new Library("circular-progress-button", "Oleg Marchenko", License.MIT, "https://libs.example/circular-progress-button"));
        // Entries with no known author use the three-argument constructor, which leaves author
        // null, so getDescription shows the name alone.
        mLibrarys.add(new Library("Lame", License.LGPL, "http://lame.sourceforge.net/"));
        mLibrarys.add(new Library("Redstone XML-RPC Library", License.LGPL_2, "http://xmlrpc.sourceforge.net/"));
        mLibrarys.add(new Library("kramed", "Daniel Ross", License.MIT, "https://github.com/GitbookIO/kramed"));
        mLibrarys.add(new Library("jQuery", "jQuery Foundation", License.MIT, "https://jquery.com/"));
        mLibrarys.add(new Library("google-code-prettify", License.Apache_2, "https://code.google.com/p/google-code-prettify/"));
        mLibrarys.add(new Library("ObservableScrollView", License.Apache_2, "https://libs.example/Android-ObservableScrollView"));
        mLibrarys.add(new Library("NineOldAndroids", License.Apache_2, "https://libs.example/NineOldAndroids"));
        mLibrarys.add(new Library("subsampling-scale-image-view", License.Apache_2, "https://libs.example/subsampling-scale-image-view"));
    }

    /**
     * Returns the shared list itself, not a copy, so a change made through it is seen by every
     * later caller.
     */
    public static List<Library> getLibrarys() {
        return mLibrarys;
    }

    /**
     * One credit entry; both constructors set name, license and url, while only the four-argument
     * one sets author.
     */
    public static class Library {
        private String name;
        private String author;
        private License license;
        private String url;

        public Library(String name, License license, String url) {
            this.name = name;
            this.license = license;
            this.url = url;
        }

        public Library(String name, String author, License license, String url) {
            this.name = name;
            this.author = author;
            this.license = license;
            this.url = url;
        }

        public String getDescription() {
            // Example: name "A" with author "B" gives "A (B)"; with a null author the result is
            // just "A".
            return author == null ? name : (name + " (" + author + ")");
        }

        public String getLicenseName() {
            // Throws NullPointerException if the entry was built with a null license; no entry in
            // the static list has one.
            return license.getName();
        }

        public String getURL() {
            return url;
        }
    }

    private enum License {
        /**
         * Each constant carries the readable name that getLicenseName returns, for example MIT
         * gives "MIT License".
         */
        Apache_2("Apache License 2.0"), MIT("MIT License"), BSD_3("BSD 3-Clause License"), LGPL("LGPL"), LGPL_2("LGPLv2");

        private String mLicenseName;

        License(String licenseName) {
            mLicenseName = licenseName;
        }

        public String getName() {
            return mLicenseName;
        }
    }
}
