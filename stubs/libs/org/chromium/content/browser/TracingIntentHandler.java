// Stand-in for the Chromium content shell (not available here): no browser engine, so the browser
// process never starts and nothing is rendered.
package org.chromium.content.browser;

public class TracingIntentHandler {

    public static void beginTracing(String path) {
    }

    public static void endTracing() {
    }
}
