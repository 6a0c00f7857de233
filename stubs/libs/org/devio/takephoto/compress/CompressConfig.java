// Replacement for the TakePhoto library (not served by any registry): photos come from the
// camera or gallery app through plain intents; images are returned as taken, not compressed.
package org.devio.takephoto.compress;

import org.devio.takephoto.model.LubanOptions;

/** Accepted and kept, but no compression is done here. */
public class CompressConfig {
    private final LubanOptions options;

    private CompressConfig(LubanOptions options) {
        this.options = options;
    }

    public static CompressConfig ofLuban(LubanOptions options) {
        return new CompressConfig(options);
    }

    public void enableReserveRaw(boolean reserveRaw) {
    }

    public void enableQualityCompress(boolean qualityCompress) {
    }

    public void enablePixelCompress(boolean pixelCompress) {
    }
}
