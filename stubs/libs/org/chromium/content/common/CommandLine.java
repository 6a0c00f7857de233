// Stand-in for the Chromium content shell (not available here): no browser engine, so the browser
// process never starts and nothing is rendered.
// The switches given as "--name" or "--name=value" are kept, so hasSwitch answers for real.
package org.chromium.content.common;

import java.util.HashSet;
import java.util.Set;

public class CommandLine {
    private static CommandLine instance;

    private final Set<String> switches = new HashSet<>();

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static synchronized CommandLine getInstance() {
        if (instance == null) {
            instance = new CommandLine();
        }
        return instance;
    }

    public void appendSwitchesAndArguments(String[] args) {
        for (String arg : args) {
            if (arg.startsWith("--")) {
                int end = arg.indexOf('=');
                switches.add(end < 0 ? arg.substring(2) : arg.substring(2, end));
            }
        }
    }

    public boolean hasSwitch(String name) {
        return switches.contains(name);
    }
}
