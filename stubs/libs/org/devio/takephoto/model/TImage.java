// Replacement for the TakePhoto library (not served by any registry): photos come from the
// camera or gallery app through plain intents; images are returned as taken, not compressed.
package org.devio.takephoto.model;

public class TImage {
    private final String path;

    public TImage(String path) {
        this.path = path;
    }

    /** Nothing is compressed, so this is the path of the image file itself. */
    public String getCompressPath() {
        return path;
    }
}
