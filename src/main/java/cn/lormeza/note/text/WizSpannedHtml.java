/*
 * Sorts the editor's character spans into seven kinds and then either reports the spans to a
 * listener or writes the text as HTML. typeOf is the only classifier: getSpantypes filters the
 * spans at a cursor through it, tell dispatches on it, and toHtml maps each kind to a tag pair.
 * Spans it rejects, such as a StyleSpan with BOLD_ITALIC or NORMAL, or any other CharacterStyle,
 * are ignored by every method. A listener keeps state between detection calls, so an onlyOnce
 * listener stays silenced for a type until clearAlreadyOver is called.
 */
package cn.lormeza.note.text;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.graphics.Typeface;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The plain-text editor's styled text and its HTML: the span types at a position, and the text
 * written as HTML (styles as tags, images as img, line breaks as br).
 */
public class WizSpannedHtml {

    /**
     * tell and toHtml send every type without its own case to the image branch, so a new constant
     * needs a case in both switches and a test in typeOf.
     */
    public enum SpanType {
        BOLD, ITALIC, UNDERLINE, STRIKETHROUGH, FONT_COLOR, FONT_BGCOLOR, IMAGE
    }

    /**
     * Told of each styled span at a position. With onlyOnce, each type is told once until
     * clearAlreadyOver; with updateEachTime, onSpanTypeUpdateAction follows every span (else once
     * at the end).
     */
    public static abstract class OnSpanTypeListener2 {
        /**
         * When true, a later span of an already reported type is skipped, even one from a later
         * detection call.
         */
        private final boolean mOnlyOnce;
        private final boolean mUpdateEachTime;
        /**
         * Filled only when mOnlyOnce is true, because the add in tell sits behind that test.
         */
        private final Set<SpanType> mAlreadyOver = new HashSet<>();

        /**
         * Reports every span, with one update action after the whole batch.
         */
        public OnSpanTypeListener2() {
            this(false, false);
        }

        public OnSpanTypeListener2(boolean onlyOnce, boolean updateEachTime) {
            mOnlyOnce = onlyOnce;
            mUpdateEachTime = updateEachTime;
        }

        /**
         * Call before reusing an onlyOnce listener at a new cursor position, or types reported
         * earlier stay silent.
         */
        public void clearAlreadyOver() {
            mAlreadyOver.clear();
        }

        public abstract void onSpanTypeBold(StyleSpan span);

        public abstract void onSpanTypeItalic(StyleSpan span);

        public abstract void onSpanTypeUnderline(UnderlineSpan span);

        public abstract void onSpanTypeStrikethrough(StrikethroughSpan span);

        public abstract void onSpanTypeFontColor(ForegroundColorSpan span);

        public abstract void onSpanTypeBackgroundColor(BackgroundColorSpan span);

        public abstract void onSpanTypeImage(ImageSpan span);

        public abstract void onSpanTypeUpdateAction();

        /**
         * Example: an onlyOnce listener given two ForegroundColorSpans gets onSpanTypeFontColor
         * for the first only, since the second add returns false. Each cast holds because typeOf
         * picked the type from the same instanceof tests.
         */
        void tell(CharacterStyle cs) {
            SpanType type = typeOf(cs);
            // An unclassified span triggers no callback at all, not even the per-span update
            // action.
            if (type == null || (mOnlyOnce && !mAlreadyOver.add(type))) {
                return;
            }
            switch (type) {
                case BOLD: onSpanTypeBold((StyleSpan) cs); break;
                case ITALIC: onSpanTypeItalic((StyleSpan) cs); break;
                case UNDERLINE: onSpanTypeUnderline((UnderlineSpan) cs); break;
                case STRIKETHROUGH: onSpanTypeStrikethrough((StrikethroughSpan) cs); break;
                case FONT_COLOR: onSpanTypeFontColor((ForegroundColorSpan) cs); break;
                case FONT_BGCOLOR: onSpanTypeBackgroundColor((BackgroundColorSpan) cs); break;
                default: onSpanTypeImage((ImageSpan) cs); break;
            }
            if (mUpdateEachTime) {
                onSpanTypeUpdateAction();
            }
        }
    }

    /**
     * For a StyleSpan only Typeface.BOLD and Typeface.ITALIC count; combined bold-italic gives
     * null.
     */
    static SpanType typeOf(CharacterStyle cs) {
        if (cs instanceof StyleSpan) {
            int style = ((StyleSpan) cs).getStyle();
            return style == Typeface.BOLD ? SpanType.BOLD : style == Typeface.ITALIC ? SpanType.ITALIC : null;
        }
        if (cs instanceof UnderlineSpan) return SpanType.UNDERLINE;
        if (cs instanceof StrikethroughSpan) return SpanType.STRIKETHROUGH;
        if (cs instanceof ForegroundColorSpan) return SpanType.FONT_COLOR;
        if (cs instanceof BackgroundColorSpan) return SpanType.FONT_BGCOLOR;
        if (cs instanceof ImageSpan) return SpanType.IMAGE;
        return null;
    }

    public static ImageSpan toImageSpan(String uri, Drawable image) {
        // A Drawable starts with empty bounds, so without this the ImageSpan would draw nothing;
        // the uri becomes the span's source, which toHtml writes as the img src.
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        return new ImageSpan(image, uri);
    }

    /** The spans covering the position (touching it at either end). */
    public static ArrayList<CharacterStyle> getSpantypes(Spanned text, int position) {
        ArrayList<CharacterStyle> result = new ArrayList<>();
        // EditText.getSelectionStart returns -1 when there is no selection, which lands here and
        // gives an empty list.
        if (position < 0) {
            return result;
        }
        for (CharacterStyle cs : text.getSpans(position, position, CharacterStyle.class)) {
            if (typeOf(cs) != null) {
                result.add(cs);
            }
        }
        return result;
    }

    /**
     * One entry per span, duplicates kept: two colour spans at the position give [FONT_COLOR,
     * FONT_COLOR]. No entry is null, since getSpantypes has already filtered.
     */
    public static List<SpanType> getSpanTypes(Editable text, int position) {
        List<SpanType> types = new ArrayList<>();
        for (CharacterStyle cs : getSpantypes(text, position)) {
            types.add(typeOf(cs));
        }
        return types;
    }

    public static void detectionSpanTypesAndPerformOperations(List<CharacterStyle> spans, OnSpanTypeListener2 listener) {
        for (CharacterStyle cs : spans) {
            listener.tell(cs);
        }
        // Runs once even for an empty span list; with updateEachTime and no spans, no update
        // action runs.
        if (!listener.mUpdateEachTime) {
            listener.onSpanTypeUpdateAction();
        }
    }

    public static void detectionSpanTypesAndPerformOperations(EditText edit, OnSpanTypeListener2 listener) {
        // Uses only the selection start, so a range selection reports the spans at its first
        // character.
        detectionSpanTypesAndPerformOperations(getSpantypes(edit.getText(), edit.getSelectionStart()), listener);
    }

    /** The text as HTML: each styled run in its tags, images as img, line breaks as br. */
    public static String toHtml(Spanned text) {
        StringBuilder out = new StringBuilder();
        int next;
        // Splits the text into runs whose set of spans is constant and writes each run separately,
        // so a style is reopened in every run. Example: "ab" with bold on both letters and italic
        // on "b" gives <b>a</b> and then, for "b", <b><i>b</i></b>.
        for (int i = 0; i < text.length(); i = next) {
            next = text.nextSpanTransition(i, text.length(), CharacterStyle.class);
            CharacterStyle[] spans = text.getSpans(i, next, CharacterStyle.class);
            // Closing tags are inserted at the front so they close in reverse order of opening.
            StringBuilder close = new StringBuilder();
            boolean image = false;
            for (CharacterStyle cs : spans) {
                SpanType type = typeOf(cs);
                if (type == null) {
                    continue;
                }
                switch (type) {
                    case BOLD: out.append("<b>"); close.insert(0, "</b>"); break;
                    case ITALIC: out.append("<i>"); close.insert(0, "</i>"); break;
                    case UNDERLINE: out.append("<u>"); close.insert(0, "</u>"); break;
                    case STRIKETHROUGH: out.append("<strike>"); close.insert(0, "</strike>"); break;
                    case FONT_COLOR:
                        // The mask drops alpha: 0xFFFF0000 prints as #FF0000.
                        out.append(String.format("<font color=\"#%06X\">", 0xFFFFFF & ((ForegroundColorSpan) cs).getForegroundColor()));
                        close.insert(0, "</font>");
                        break;
                    case FONT_BGCOLOR:
                        out.append(String.format("<span style=\"background-color:#%06X\">", 0xFFFFFF & ((BackgroundColorSpan) cs).getBackgroundColor()));
                        close.insert(0, "</span>");
                        break;
                    default:
                        out.append("<img src=\"").append(((ImageSpan) cs).getSource()).append("\">");
                        image = true;
                }
            }
            // A run with an image writes no characters of its own; the img tag stands in for them.
            if (!image) {
                escape(out, text.subSequence(i, next));
            }
            out.append(close);
        }
        return out.toString();
    }

    /**
     * Example: "a<b\nc" becomes "a&lt;b<br>c".
     */
    private static void escape(StringBuilder out, CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '\n': out.append("<br>"); break;
                default: out.append(c);
            }
        }
    }
}
