// Stand-in for the webviewtopdf library (not served by any registry): there is no PDF printing
// backend here, so every print job reports failure.
package com.webviewtopdf;

import android.app.Activity;
import android.webkit.WebView;

import java.io.File;

public class PdfView {

    public interface Callback {
        void success(String path);

        void failure();
    }

    public static void createWebPrintJob(Activity activity, WebView webView, File directory, String fileName,
                                         Callback callback) {
        callback.failure();
    }
}
