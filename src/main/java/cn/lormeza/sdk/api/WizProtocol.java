/*
 * Classifies link strings from notes by case-insensitive matching, with null giving false: wiz
 * commands may appear anywhere in the text, while phone links must begin the trimmed text.
 */
package cn.lormeza.sdk.api;

import java.util.Locale;

/**
 * Links inside notes: "wiz://open_document?guid=...&kbguid=..." (also written
 * "wiz:open_document?..."), the same with open_attachment, and "tel:" phone numbers.
 */
public class WizProtocol {

    public static boolean isOpenDocumentUrl(String url) {
        return containsWizCommand(url, "open_document");
    }

    public static boolean isOpenAttachment(String url) {
        return containsWizCommand(url, "open_attachment");
    }

    public static boolean isOpenPhoneCall(String url) {
        return url != null && url.trim().toLowerCase(Locale.ENGLISH).startsWith("tel:");
    }

    private static boolean containsWizCommand(String url, String command) {
        if (url == null)
            return false;
        // A fixed locale keeps lowercasing the same on every device, so "WIZ:" still matches under
        // a Turkish locale.
        String lower = url.toLowerCase(Locale.ENGLISH);
        return lower.contains("wiz:" + command) || lower.contains("wiz://" + command);
    }
}
