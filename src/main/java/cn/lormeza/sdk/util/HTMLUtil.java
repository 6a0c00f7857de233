package cn.lormeza.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers for note HTML. Elements that the app adds for viewing or editing carry an id, so
 * delAllHtmlTagByIds can take them out again before a note is saved.
 */
public class HTMLUtil {

    public static final String NO_SCALABLE_META_ID = "wiz_html_default_meta";
    public static final String IMG_MAX_WIDTH_CSS_ID = "wiz_img_default_css";
    public static final String EDIT_CSS_ID = "wiz_edit_css";
    public static final String CUSTOM_CSS_ID = "wiz_custom_css";

    /** Editor scripts copied from the assets' "editor/" folder by getEditJs. */
    private static final String[] EDIT_JS = new String[] {
            "insert.js", "editorImage.js", "setInterval.js", "browser_extension.js", "fontState.js",
            "clearBaseTag.js", "todo.js", "export.js", "wizEditor.js"
    };

    private static final String[] VOID_TAGS = new String[] {
            "area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param",
            "source", "track", "wbr"
    };

    private static final Pattern IMG_SRC = Pattern.compile(
            "<img\\b[^>]*?\\bsrc\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern URL = Pattern.compile(
            "(?:https?|ftp)://[^\\s<>\"'\\u3000-\\u303f\\u4e00-\\u9fa5\\uff00-\\uffef]+",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    // ---------------------------------------------------------------- documents

    public static String text2Html(String text) {
        return text2Html(text, "");
    }

    /**
     * A full document with the text as body. Text that already is a full document is returned as
     * it is.
     */
    public static String text2Html(String text, String title) {
        if (text == null) {
            text = "";
        }
        if (indexOfIgnoreCase(text, "<html", 0) >= 0) {
            return text;
        }
        return "<!DOCTYPE html><html><head>"
                + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
                + "<title>" + (title == null ? "" : title) + "</title></head>"
                + "<body>" + text + "</body></html>";
    }

    /**
     * Wraps a body fragment into a minimal document.
     */
    public static String addBody2Html(String body) {
        return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
                + "</head><body>" + (body == null ? "" : body) + "</body></html>";
    }

    /**
     * The content between the body tags, or the whole text when it has no body tag.
     */
    public static String getBodyContent(String html) {
        if (html == null) {
            return "";
        }
        int open = indexOfIgnoreCase(html, "<body", 0);
        if (open < 0) {
            return html;
        }
        int start = html.indexOf('>', open);
        if (start < 0) {
            return html;
        }
        int end = lastIndexOfIgnoreCase(html, "</body");
        if (end < start) {
            end = html.length();
        }
        return html.substring(start + 1, end);
    }

    /**
     * As getBodyContent. The argument may also name an HTML file, which is read first.
     */
    public static String getHtmlBody(String htmlOrFile) {
        if (htmlOrFile != null && htmlOrFile.indexOf('<') < 0 && new File(htmlOrFile).isFile()) {
            htmlOrFile = FileUtil.loadTextFromFile(htmlOrFile);
        }
        return getBodyContent(htmlOrFile);
    }

    /**
     * Replaces the inner content of the first &lt;tag id="id"&gt; element. Without such an
     * element the html is returned unchanged.
     */
    public static String replaceTagContent(String html, String tag, String id, String content) {
        if (html == null) {
            return null;
        }
        Matcher m = openTagWithId(tag, id).matcher(html);
        if (!m.find()) {
            return html;
        }
        int end = findClosingTag(html, m.group(1), m.end());
        if (end < 0) {
            return html;
        }
        return html.substring(0, m.end()) + (content == null ? "" : content) + html.substring(end);
    }

    /**
     * Removes every element whose id is one of ids, with its content.
     */
    public static String delAllHtmlTagByIds(String html, String... ids) {
        if (TextUtils.isEmpty(html) || ids == null) {
            return html;
        }
        for (String id : ids) {
            if (TextUtils.isEmpty(id)) {
                continue;
            }
            Pattern p = openTagWithId("\\w+", id);
            Matcher m = p.matcher(html);
            int from = 0;
            while (m.find(from)) {
                String tagName = m.group(1);
                int end;
                if (isVoidTag(tagName) || m.group().endsWith("/>")) {
                    end = m.end();
                } else {
                    int close = findClosingTag(html, tagName, m.end());
                    end = close < 0 ? m.end() : html.indexOf('>', close) + 1;
                }
                html = html.substring(0, m.start()) + html.substring(end);
                from = m.start();
                m = p.matcher(html);
            }
        }
        return html;
    }

    /**
     * The text left when every tag is taken out; "&amp;nbsp;" becomes a space.
     */
    public static String delAllTag(String html) {
        if (html == null) {
            return "";
        }
        String s = html.replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", "");
        s = s.replaceAll("(?s)<!--.*?-->", "");
        s = s.replaceAll("<[^>]*>", "");
        return s.replace("&nbsp;", " ");
    }

    /**
     * Removes Content-Security-Policy meta tags, which would keep the app's scripts from running
     * in the page.
     */
    public static String deleteCSP(String html) {
        if (html == null) {
            return null;
        }
        return html.replaceAll("(?i)<meta\\b[^>]*http-equiv\\s*=\\s*[\"']?Content-Security-Policy[^>]*>", "");
    }

    /**
     * Removes style sheets (style blocks and stylesheet links), which Html.fromHtml would show as
     * text.
     */
    public static String clearCssTag(String html) {
        if (html == null) {
            return null;
        }
        String s = html.replaceAll("(?is)<style\\b.*?</style\\s*>", "");
        return s.replaceAll("(?i)<link\\b[^>]*stylesheet[^>]*>", "");
    }

    /**
     * Tidies HTML made from edited text: drops line breaks between tags, dir attributes, empty
     * inline elements and adjacent closing and opening tags of the same kind. With
     * removeParagraph, paragraphs become their content followed by a line break.
     */
    public static String removeHtmlRedundantTag(String html, boolean removeParagraph) {
        if (TextUtils.isEmpty(html)) {
            return html;
        }
        String s = html.replaceAll(">\\s*\\n\\s*<", "><");
        s = s.replaceAll("(?i)\\s+dir\\s*=\\s*\"(ltr|rtl)\"", "");
        String old;
        do {
            old = s;
            s = s.replaceAll("(?i)<(span|font|b|i|u|strike|sup|sub|small|big|tt)\\b[^>]*>\\s*</\\1>", "");
            s = s.replaceAll("(?i)</(b|i|u|strike|sup|sub|small|big|tt)><\\1>", "");
        } while (!old.equals(s));
        if (removeParagraph) {
            s = s.replaceAll("(?i)<p\\b[^>]*>", "").replaceAll("(?i)</p>", "<br>");
        }
        return s.trim();
    }

    // ---------------------------------------------------------------- head additions

    /**
     * Adds a viewport meta that keeps the page from being zoomed.
     */
    public static String addNoScalableStyle2HtmlHead(String html) {
        return addToHead(html, NO_SCALABLE_META_ID, "<meta id=\"" + NO_SCALABLE_META_ID
                + "\" name=\"viewport\" content=\"width=device-width, initial-scale=1.0,"
                + " maximum-scale=1.0, user-scalable=no\">");
    }

    /**
     * Adds a style that keeps images within the page width.
     */
    public static String addImgMaxWidthStyle2HtmlHead(String html) {
        return addToHead(html, IMG_MAX_WIDTH_CSS_ID, "<style id=\"" + IMG_MAX_WIDTH_CSS_ID
                + "\" type=\"text/css\">img {max-width: 100%; height: auto;}</style>");
    }

    public static void addImgMaxWidthStyle2HtmlHeadForFile(String path) throws IOException {
        String html = FileUtil.loadTextFromFile(path);
        FileUtil.writeStringToFileWithUTF8Head(new File(path), addImgMaxWidthStyle2HtmlHead(html));
    }

    /**
     * Adds the style for pages open in the editor.
     */
    public static String injectEditCss(String html) {
        return addToHead(html, EDIT_CSS_ID, "<style id=\"" + EDIT_CSS_ID + "\" type=\"text/css\">"
                + "body {word-wrap: break-word; -webkit-tap-highlight-color: rgba(0,0,0,0);}"
                + " img {max-width: 100%; height: auto;}</style>");
    }

    public static String addWizEditCSS2HtmlHead(String html) {
        return injectEditCss(html);
    }

    /**
     * Adds the app's text style, for notes made from plain text.
     */
    public static String addWizCustomCss2HtmlHead(String html) {
        return addToHead(html, CUSTOM_CSS_ID, "<style id=\"" + CUSTOM_CSS_ID + "\" type=\"text/css\">"
                + "body {font-size: 16px; line-height: 1.6; word-wrap: break-word;}</style>");
    }

    /**
     * A dashed horizontal line with margin pixels of space above and below.
     */
    public static String getDashDivider(String color, int margin) {
        return "<div style=\"margin: " + margin + "px 0; height: 0; border-top: 1px dashed " + color
                + ";\"></div>";
    }

    // ---------------------------------------------------------------- scripts

    /**
     * Copies the editor scripts from the assets to the internal script folder (fresh copies, so
     * an app update is seen) and returns their file names.
     */
    public static String[] getEditJs(Context ctx) {
        String base = FileUtil.pathAddBackslash(FileUtil.getRamJavaScriptPath(ctx));
        for (String name : EDIT_JS) {
            FileUtil.copyAssetsFile(ctx, "editor/" + name, base + name);
        }
        return EDIT_JS.clone();
    }

    public static class WizJSAction {
        /**
         * Adds a script element with the id jsId for each named file in the internal script
         * folder, at the end of the body. Scripts injected earlier with that id are removed first.
         */
        public static String injectRamJS2HtmlContent(Context ctx, String html, String jsId, String[] names) {
            String base = FileUtil.pathAddBackslash(FileUtil.getRamJavaScriptPath(ctx));
            html = delAllHtmlTagByIds(html == null ? "" : html, jsId);
            StringBuilder scripts = new StringBuilder();
            for (String name : names) {
                scripts.append("<script id=\"").append(jsId)
                        .append("\" type=\"text/javascript\" charset=\"utf-8\" src=\"file://")
                        .append(base).append(name).append("\"></script>");
            }
            int end = lastIndexOfIgnoreCase(html, "</body");
            if (end < 0) {
                return html + scripts;
            }
            return html.substring(0, end) + scripts + html.substring(end);
        }
    }

    // ---------------------------------------------------------------- links

    /**
     * The src of each img tag that is an address (http, file and the like), in order; the note's
     * own pictures (relative "index_files/..." srcs) are left out.
     */
    public static List<String> getHtmlBodyImgUrlSrc(String html) {
        List<String> result = new ArrayList<String>();
        for (String src : getHtmlBodyImgSrc(html)) {
            if (src.contains("://")) {
                result.add(src);
            }
        }
        return result;
    }

    /**
     * The src of each img tag, in order.
     */
    public static List<String> getHtmlBodyImgSrc(String html) {
        List<String> result = new ArrayList<String>();
        if (html == null) {
            return result;
        }
        Matcher m = IMG_SRC.matcher(html);
        while (m.find()) {
            String src = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
            if (!TextUtils.isEmpty(src)) {
                result.add(src);
            }
        }
        return result;
    }

    /**
     * The http, https and ftp addresses in a text, in order.
     */
    public static List<String> getUrlsByString(String text) {
        List<String> result = new ArrayList<String>();
        if (text == null) {
            return result;
        }
        Matcher m = URL.matcher(text);
        while (m.find()) {
            result.add(m.group());
        }
        return result;
    }

    /**
     * True when a page navigation goes to a link, not to the document itself (or a place in it)
     * and not to a script or blank URL.
     */
    public static boolean isHyperLink(String url, String documentUrl) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String lower = url.toLowerCase(Locale.US);
        if (lower.startsWith("javascript:") || lower.startsWith("about:") || lower.startsWith("data:")) {
            return false;
        }
        if (!TextUtils.isEmpty(documentUrl)) {
            int hash = url.indexOf('#');
            String page = hash < 0 ? url : url.substring(0, hash);
            if (page.isEmpty() || page.equals(documentUrl)) {
                return false;
            }
        }
        return true;
    }

    public static boolean verifyEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Puts element into the head, replacing any element with the same id.
     */
    private static String addToHead(String html, String id, String element) {
        html = delAllHtmlTagByIds(html == null ? "" : html, id);
        int headEnd = indexOfIgnoreCase(html, "</head", 0);
        if (headEnd >= 0) {
            return html.substring(0, headEnd) + element + html.substring(headEnd);
        }
        int htmlStart = indexOfIgnoreCase(html, "<html", 0);
        if (htmlStart >= 0) {
            int pos = html.indexOf('>', htmlStart) + 1;
            return html.substring(0, pos) + "<head>" + element + "</head>" + html.substring(pos);
        }
        int body = indexOfIgnoreCase(html, "<body", 0);
        if (body >= 0) {
            return html.substring(0, body) + "<head>" + element + "</head>" + html.substring(body);
        }
        return element + html;
    }

    /** Group 1 is the tag name. */
    private static Pattern openTagWithId(String tag, String id) {
        return Pattern.compile("<(" + tag + ")\\b[^>]*?\\sid\\s*=\\s*[\"']?" + Pattern.quote(id)
                + "(?=[\"'\\s/>])[^>]*>", Pattern.CASE_INSENSITIVE);
    }

    /**
     * Index of the closing tag that matches an element of tagName opened before from, counting
     * nested elements of the same name; -1 when there is none.
     */
    private static int findClosingTag(String html, String tagName, int from) {
        Pattern p = Pattern.compile("<(/?)" + Pattern.quote(tagName) + "(?=[\\s>/])[^>]*>",
                Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(html);
        int depth = 1;
        while (m.find(from)) {
            if (m.group(1).isEmpty()) {
                if (!m.group().endsWith("/>")) {
                    depth++;
                }
            } else if (--depth == 0) {
                return m.start();
            }
            from = m.end();
        }
        return -1;
    }

    private static boolean isVoidTag(String tagName) {
        for (String t : VOID_TAGS) {
            if (t.equalsIgnoreCase(tagName)) {
                return true;
            }
        }
        return false;
    }

    private static int indexOfIgnoreCase(String s, String what, int from) {
        for (int i = Math.max(from, 0); i <= s.length() - what.length(); i++) {
            if (s.regionMatches(true, i, what, 0, what.length())) {
                return i;
            }
        }
        return -1;
    }

    private static int lastIndexOfIgnoreCase(String s, String what) {
        for (int i = s.length() - what.length(); i >= 0; i--) {
            if (s.regionMatches(true, i, what, 0, what.length())) {
                return i;
            }
        }
        return -1;
    }
}
