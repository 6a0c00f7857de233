// Replacement for the Redstone XML-RPC library's Base64 helper (not served by any registry):
// real Base64 through java.util.Base64.
package redstone.xmlrpc.util;

import java.nio.charset.StandardCharsets;

public class Base64 {

    public static char[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
    }

    /** Characters outside the Base64 alphabet, such as line breaks, are skipped. */
    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data.getBytes(StandardCharsets.US_ASCII));
    }
}
