/*
 * Writes a multipart/form-data body onto a caller's DataOutputStream: string fields via
 * writeStringParams, then file fields via writeFileParams, and paramsEnd exactly once last. Every
 * part opens with PREFIX plus BOUNDARY on its own line, so a delimiter reads "----my_boundary--".
 */
package cn.lormeza.sdk.util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Writes a multipart/form-data body. The request's Content-Type must name BOUNDARY, as
 * HttpURLConnectionUtil.uploadAvatar does ("multipart/form-data; boundary=--my_boundary--").
 */
public class UploadAvatarUtil {

    public static final String BOUNDARY = "--my_boundary--";
    private static final String PREFIX = "--";
    private static final String LINE_END = "\r\n";
    private static final String CHARSET = "UTF-8";

    public static void writeStringParams(Map<String, String> params, DataOutputStream ds) throws IOException {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            StringBuilder sb = new StringBuilder();
            sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
            sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"")
                    .append(LINE_END);
            sb.append("Content-Type: text/plain; charset=").append(CHARSET).append(LINE_END);
            sb.append(LINE_END);
            // A null value is sent as an empty field, not the text "null"; every value ends with
            // CRLF before the next delimiter.
            sb.append(entry.getValue() == null ? "" : entry.getValue()).append(LINE_END);
            ds.write(sb.toString().getBytes(CHARSET));
        }
    }

    public static void writeFileParams(Map<String, File> files, DataOutputStream ds) throws IOException {
        for (Map.Entry<String, File> entry : files.entrySet()) {
            File file = entry.getValue();
            // The type is guessed only from the file name's extension; an unknown one falls back
            // to application/octet-stream below.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            StringBuilder sb = new StringBuilder();
            sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
            sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
                    .append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
            sb.append("Content-Type: ").append(type == null ? "application/octet-stream" : type)
                    .append(LINE_END);
            sb.append(LINE_END);
            ds.write(sb.toString().getBytes(CHARSET));
            InputStream in = new FileInputStream(file);
            try {
                // File bytes are copied raw, with no encoding, so the boundary text must not
                // appear inside any file.
                IOUtils.copy(in, ds);
            } finally {
                IOUtils.closeQuietly(in);
            }
            // This CRLF ends the file's content; without it the next delimiter would not start a
            // line.
            ds.write(LINE_END.getBytes(CHARSET));
        }
    }

    public static void paramsEnd(DataOutputStream ds) throws IOException {
        // The closing delimiter adds a trailing "--"; the stream is flushed but left open for the
        // caller to close.
        ds.write((PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes(CHARSET));
        ds.flush();
    }
}
