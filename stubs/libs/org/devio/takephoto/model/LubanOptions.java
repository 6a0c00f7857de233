// Replacement for the TakePhoto library (not served by any registry): photos come from the
// camera or gallery app through plain intents; images are returned as taken, not compressed.
package org.devio.takephoto.model;

public class LubanOptions {
    private int maxSize;
    private int maxWidth;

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
