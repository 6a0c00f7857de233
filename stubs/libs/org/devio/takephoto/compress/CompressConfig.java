// Replacement for the TakePhoto library (not served by any registry): photos come from the
// camera or gallery app through plain intents; images come back scaled down as the compress
// config asks.
package org.devio.takephoto.compress;

import org.devio.takephoto.model.LubanOptions;

/** How TakePhotoImpl compresses each image it hands back (its options give the limits). */
public class CompressConfig {
    private final LubanOptions options;
    private boolean reserveRaw = true;
    private boolean qualityCompress = true;
    private boolean pixelCompress = true;

    private CompressConfig(LubanOptions options) {
        this.options = options;
    }

    public static CompressConfig ofLuban(LubanOptions options) {
        return new CompressConfig(options);
    }

    public LubanOptions getLubanOptions() {
        return options;
    }

    /** Keeps the image as taken beside the compressed copy; otherwise the copy replaces it. */
    public void enableReserveRaw(boolean reserveRaw) {
        this.reserveRaw = reserveRaw;
    }

    public boolean isEnableReserveRaw() {
        return reserveRaw;
    }

    /** Lowers the JPEG quality of an image larger than the maximum size. */
    public void enableQualityCompress(boolean qualityCompress) {
        this.qualityCompress = qualityCompress;
    }

    public boolean isEnableQualityCompress() {
        return qualityCompress;
    }

    /** Scales an image down to the maximum width or height. */
    public void enablePixelCompress(boolean pixelCompress) {
        this.pixelCompress = pixelCompress;
    }

    public boolean isEnablePixelCompress() {
        return pixelCompress;
    }
}
