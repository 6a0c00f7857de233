// Replacement for the TakePhoto library (not served by any registry): photos come from the
// camera or gallery app through plain intents; images come back scaled down as the compress
// config asks.
package org.devio.takephoto.model;

public class LubanOptions {
    private int maxSize;
    private int maxWidth;

    /** The largest file size in bytes; 0 for no limit. */
    public int getMaxSize() {
        return maxSize;
    }

    /** The largest width or height in pixels; 0 for no limit. */
    public int getMaxWidth() {
        return maxWidth;
    }

    public static class Builder {
        private final LubanOptions options = new LubanOptions();

        public Builder setMaxSize(int maxSize) {
            options.maxSize = maxSize;
            return this;
        }

        public Builder setMaxWidth(int maxWidth) {
            options.maxWidth = maxWidth;
            return this;
        }

        public LubanOptions create() {
            return options;
        }
    }
}
