// Replacement for the TakePhoto library (not served by any registry): photos come from the
// camera or gallery app through plain intents; images come back scaled down as the compress
// config asks.
package org.devio.takephoto.model;

import java.util.ArrayList;

public class TResult {
    private final ArrayList<TImage> images;

    public TResult(ArrayList<TImage> images) {
        this.images = images;
    }

    public ArrayList<TImage> getImages() {
        return images;
    }
}
