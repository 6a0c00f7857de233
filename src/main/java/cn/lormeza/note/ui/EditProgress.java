/*
 * Receives document download callbacks and shows their effect in the editor. Progress values drive
 * the resource progress bar and the web view's initial flag. A downloaded HTML file is copied into
 * the edit directory and the document is reloaded. Each downloaded resource is copied into the
 * index-files directory, and the matching image is refreshed in the page.
 */
package cn.lormeza.note.ui;

import android.view.View;
import android.widget.ProgressBar;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.sdk.api.WizKSXmlRpcServer;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * 负责下载Html和Resource的显示。
 */
public class EditProgress
        extends EditBase
        implements WizKSXmlRpcServer.WizDownloadDocumentEvents {

    /**
     * Volatile because it is set inside a UI-thread runnable and read by onInitial; it starts
     * false, so before any progress arrives onInitial marks the web view initial.
     */
    private volatile boolean downloading = false;

    public EditProgress(EditViewInterface editViewInterface) {
        super(editViewInterface);
    }

    @Override
    public void onProgress(final int progress) {
        if (isDestroyed()) return;

        updateProgress(progress);
    }

    private void updateProgress(final int progress) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the editor can be destroyed between posting the runnable
                // and running it.
                if (isDestroyed()) return;

                ProgressBar progressBar = (ProgressBar) findViewById(R.id.resource_progress);
                progressBar.setProgress(progress);
                // Any value below 100 counts as still downloading; at 100 the bar is hidden and
                // the web view is marked initial.
                downloading = progress < 100;
                int visibility = downloading ? View.VISIBLE : View.GONE;
                progressBar.setVisibility(visibility);
                getWebView().setInitial(!downloading);
                getWebView().clearCache(false);
            }
        });
    }

    @Override
    public void onHtmlDownloaded(File file) throws IOException {
        if (isDestroyed()) return;

        FileUtils.copyFileToDirectory(file, getEditDir());
        // The copy must finish before loadDocument so that the reload reads the new HTML.
        getActivity().loadDocument();
    }

    @Override
    public void onResourceDownloaded(File file) throws IOException {
        if (isDestroyed()) return;

        FileUtils.copyFileToDirectory(file, getEditIndexFilesDir());
        // escape the name so it stays inside the JS string literal
        String jsFileName = file.getName().replace("\\", "\\\\").replace("'", "\\'");
        // Reassigning src makes the page reload only the first image whose URL contains the file
        // name, now that the file exists locally.
        exeJsMethod("var images = document.images;\n" +
                "for (var i=0; i<images.length; i++) {\n" +
                "  var image = images[i];\n" +
                "  if (image.src.indexOf('" + jsFileName + "') != -1) {\n" +
                "    image.src = image.src;\n" +
                "    break;\n" +
                "  }\n" +
                "}");
    }

    @Override
    public void onInitial() {
        getWebView().setInitial(!downloading);
    }
}
