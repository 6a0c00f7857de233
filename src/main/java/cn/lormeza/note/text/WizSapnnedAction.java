/*
 * Applies rich-text edits to an EditText by copying its text into a SpannableStringBuilder, adding
 * or removing spans, then writing the copy back and restoring the caret. The static start/end pair
 * is shared by every method. isStartEndEques loads it from the current selection, and
 * isStartEndEquesBySpan loads it from a span's range. The builders and setEditTextView then read
 * it, so each action reloads it first. Style toggles end an existing span at the caret when the
 * selection is collapsed inside one, and otherwise wrap the selection in a new span. Images go in
 * as a placeholder text run carrying an ImageSpan. HTML is turned into spans through
 * Html.fromHtml.
 */
package cn.lormeza.note.text;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.widget.EditText;

import cn.lormeza.custom.dialog.CustomColorPickerDialog;
import cn.lormeza.note.text.WizSpannedHtml.OnSpanTypeListener2;
import cn.lormeza.note.text.WizSpannedHtml.SpanType;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.ImageUtil;

import java.util.ArrayList;

public class WizSapnnedAction {
    public static final int WIZ_NOTE_URL_TYPE_TEL = 0;
    public static final int WIZ_NOTE_URL_TYPE_MAIL = 1;
    public static final int WIZ_NOTE_URL_TYPE_SMS = 2;
    public static final int WIZ_NOTE_URL_TYPE_HTTP = 3;

    /**
     * Shared ordered selection range (start <= end after loading); values persist between calls,
     * so a method that does not reload them works on whatever range was loaded last.
     */
    private static int start;
    private static int end;
    /**
     * Draws a hollow square bullet instead of the stock filled dot.
     */
    public static class WizBulletSpan extends BulletSpan
    {
    	private int offset = 3;
    	public WizBulletSpan() {
    		super(20);
    	}
    	@Override
    	public int getLeadingMargin(boolean first) {
    		// Fixed margin of 3 + 10 + 5 = 18 px, enough for the 5 px gap, 3 px offset and 10 px
    		// square; the gap width passed to super is not used here.
    		return offset + 10 + 5;
    	}
    	@Override
    	public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
    			int top, int baseline, int bottom, CharSequence text, int start,
    			int end, boolean first, Layout layout) {
    		Paint.Style style = p.getStyle();
    		int oldColor = p.getColor();
    		p.setColor(Color.BLACK);
    		p.setStyle(Paint.Style.STROKE);
    		// The square's top sits halfway between the line top and baseline, and it extends 10
    		// px down from there.
    		float y = (top + baseline) / 2.0f;
    		c.drawRect(x + dir * 5 + offset, y, x + dir * 5 + offset + 10,
    				y + 10, p);
    		// Restores the caller's paint color and style, because the same Paint goes on to draw
    		// the line's text.
    		p.setColor(oldColor);
    		p.setStyle(style);
    	}
    }

    public static void addImage(Activity activity, EditText editText, String uri, ArrayList<Bitmap> images)
    {
        // Reloads start/end from the current selection so the image goes in at the selection
        // start.
        if(isStartEndEques(editText))
        {
            return;
        }

        Drawable image = null;
        try
        {
            // An OutOfMemoryError while decoding leaves image null, and the method then returns
            // without inserting anything.
            image = ImageUtil.getDrawableForSpan(activity, uri, "SDCard", images);
        }catch(OutOfMemoryError e)
        {

        }
        if(image == null)
            return;
        // getRSpannableImg also moves end past the placeholder, so setEditTextView puts the caret
        // after the image.
        setEditTextView(editText, getRSpannableImg(editText, WizSpannedHtml.toImageSpan(uri, image)));
        if(image != null)
        {
            image.setCallback(null);
            System.gc();
        }
    }

    public static boolean doubleSpan(EditText editText,SpanType spanType)
    {
        // Only a collapsed selection (caret) can toggle an existing style off; with a real
        // selection this is false and a new span is added instead.
        if( start != end )
            return false;

        // Relies on start/end having been loaded by isStartEndEques earlier in the same action.
        return WizSpannedHtml.getSpanTypes(editText.getText(), end).contains(spanType);
    }
    /**
     * 得到富文本
     * @param ssb : 要装配的文本
     * @param span : 需要添加的标记
     * @param start : 开始位置
     * @param end : 结束为止
     * @param bool : 包含/不包含
     *
     */
    public static SpannableStringBuilder getRSpannable(SpannableStringBuilder ssb,Object span,int start ,int end ,int bool )
    {
        ssb.setSpan(span, start, end, bool);
        return ssb;
    }

    public static SpannableStringBuilder getRSpannableImg(EditText editText,Object span)
    {
        // The placeholder is 11 characters: line break, space, the seven-letter word and two
        // spaces.
        SpannableStringBuilder ssb = getSpan(editText);
        // placeholder text that carries the image span
        ssb.insert(start, "\n Wiz_Bmp  ");
        end = start+11;
        // The span covers the last 9 placeholder characters. For example, with start 5 the text
        // occupies 5..16, the span 7..16 and end becomes 16.
        ssb.setSpan(span, start+2, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }
    
    public static SpannableStringBuilder getRSpannableInclusive(EditText editText,Object span){
        
        SpannableStringBuilder ssb = getSpan(editText);
        
        // pad the selection end with a space that the span also covers
        ssb.insert(end, " ");
        // make sure a line break follows the inserted space
        if(ssb.toString().indexOf("\n", end+1) < 0)
        {
            ssb.insert(ssb.length(), "\n");
        }

        // end itself is not advanced, so setEditTextView puts the caret before the padding space.
        return getRSpannable(ssb,span,start,end+1,Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    public static int getSelection(EditText editText)
    {
        // Ignores its argument and returns the shared end, which setEditTextView uses as the caret
        // position.
        return end;
    }
    public static SpannableStringBuilder getSpan(EditText editText)
    {
        return new SpannableStringBuilder(editText.getText());
    }
    public static SpannableStringBuilder html2SpanBuilder(Activity activity,String html, String baseUrl, String imagePath, ArrayList<Bitmap> images){
        // Empty or null HTML yields null rather than an empty builder.
        if(TextUtils.isEmpty(html)){
            return null;
        }else{
            // Reduces the HTML to its body and runs it through HTMLUtil.clearCssTag before
            // parsing.
            html=HTMLUtil.clearCssTag(HTMLUtil.getHtmlBody(html));
            if(TextUtils.isEmpty(imagePath)){
                // An empty image path is replaced by the same "SDCard" path that addImage uses.
                imagePath="SDCard";
            }
            return (SpannableStringBuilder) Html.fromHtml(html,ImageUtil.getImageGetter(activity, baseUrl, imagePath, images),null);
        }
    }

    /**
     * 判断当前editText的编辑光标的起始位置
     * @param editText : 当前被操作的EditText
     * @return always false; a reversed selection (start > end) is swapped into order
     */
    public static boolean isStartEndEques(EditText editText)
    {
        // Apart from answering, this reloads the shared start/end. A reversed selection is swapped
        // into order, so callers go on with it.
        start = editText.getSelectionStart();
        end = editText.getSelectionEnd();
        if(start > end)
        {
            int cache = start;
            start = end;
            end = cache;
        }
        return false;
    }
    public static boolean isStartEndEquesBySpan(EditText editText, Object span) {
        // A detached span has no range in the new copy, so both bounds come back as -1.
        SpannableStringBuilder ssb = getSpan(editText);
        start = ssb.getSpanStart(span);
        end = ssb.getSpanEnd(span);

        // Returns true only for a reversed range, and only that case stops the callers. The range
        // is still swapped into order first.
        if(start > end)
        {
            int cache = start;
            start = end;
            end = cache;
            return true;
        }else
            return false;
    }
    public static void reSetImage(Activity activity, EditText editText,
            ImageSpan image, String url, ArrayList<Bitmap> images){
        // Loads start/end from the old image span; removeImage loads them again itself.
        if(isStartEndEquesBySpan(editText, image))
        {
            return;
        }
        // removeImage leaves the caret at the old span start, so addImage reads that caret and
        // inserts the new image at the same spot.
        removeImage(activity, editText, image);
        addImage(activity, editText, url, images);
    }
    
    public static void removeImage(Activity activity, EditText editText, ImageSpan image)
    {
        if(isStartEndEquesBySpan(editText, image))
        {
            return;
        }
        SpannableStringBuilder ssb = getSpan(editText);
        // Deletes the text the span covered; for a placeholder from getRSpannableImg that excludes
        // its leading line break and space.
        ssb.removeSpan(image);
        ssb.delete(start,end);
        // Collapsing end onto start makes setEditTextView put the caret where the image was.
        end = start;
        setEditTextView(editText, ssb);
    }
    public static void removeSpanStyleBackOfSelection(final EditText edit, final SpanType spanType){
        // Receives one callback per span kind that the detection reports. Each handler acts only
        // when its kind matches spanType, so the image and update callbacks deliberately do
        // nothing.
        WizSpannedHtml.detectionSpanTypesAndPerformOperations(edit, new OnSpanTypeListener2() {
            
            @Override
            public void onSpanTypeUnderline(UnderlineSpan span) {
                if(spanType != SpanType.UNDERLINE)
                    return;
                removeSpanStyleBackOfSelection(edit, span);
                
            }
            
            @Override
            public void onSpanTypeUpdateAction() {
                
            }
            
            @Override
            public void onSpanTypeStrikethrough(StrikethroughSpan span) {
                if(spanType != SpanType.STRIKETHROUGH)
                    return;
                removeSpanStyleBackOfSelection(edit, span);
            }
            
            @Override
            public void onSpanTypeItalic(StyleSpan span) {
                if(spanType != SpanType.ITALIC)
                    return;
                removeSpanStyleBackOfSelection(edit, span);
            }
            
            @Override
            public void onSpanTypeImage(ImageSpan span) {
                
            }
            
            @Override
            public void onSpanTypeFontColor(ForegroundColorSpan span) {
                if(spanType != SpanType.FONT_COLOR)
                    return;
                removeSpanStyleBackOfSelection(edit, span);
            }
            
            @Override
            public void onSpanTypeBold(StyleSpan span) {
                if(spanType != SpanType.BOLD)
                    return;
                removeSpanStyleBackOfSelection(edit, span);
            }

            @Override
            public void onSpanTypeBackgroundColor(BackgroundColorSpan span) {
                if(spanType != SpanType.FONT_BGCOLOR)
                    return;
                removeSpanStyleBackOfSelection(edit, span);
            }
        });
    }
    public static void removeSpanStyleBackOfSelection(EditText editText,Object span)
    {
        SpannableStringBuilder ssb = getSpan(editText);
        // These locals shadow the shared fields: the span is cut from its own start up to the
        // caret, while setEditTextView still uses the shared end for the caret.
        int start = ssb.getSpanStart(span);
        int end = editText.getSelectionEnd();
        ssb.removeSpan(span);
        /**
         * drop the padding space at the selection end, if present
         */
        if(end+1 < ssb.length() && ssb.charAt(end) == ' ')
        {
            ssb.delete(end, end+1);
        }
        // Example: a bold span 2..9 with the caret at 6 is re-added as 2..6, exclusive at both
        // ends. Text typed at 6 is then plain. A span starting at the caret is dropped entirely.
        if(start != end){
            ssb = getRSpannable(ssb,span,start,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setEditTextView(editText,ssb);
    }
    /**
     * 字体加粗
     * @param editText
     */
    public static void setBold(EditText editText)
    {
        // Bold, italic, underline and strikethrough toggle. Font size, sub/superscript, bullet and
        // URL always add a new span.
        if(isStartEndEques(editText))
            return;
        if(doubleSpan(editText,SpanType.BOLD))
        {
            removeSpanStyleBackOfSelection(editText, SpanType.BOLD);
            return;
        }

        setEditTextView(editText,getRSpannableInclusive(editText, new StyleSpan(Typeface.BOLD)));
    }

    private enum ColorType
    {
        FONT_COLOR,
        BGCOLOR;
    }
    public static void setColor(Context context, final EditText editText, final ColorType type)
    {
        if(isStartEndEques(editText))
            return;
        // The picker opens with black preselected. The span is built only once a color is chosen.
        CustomColorPickerDialog dialog = new CustomColorPickerDialog(context, new CustomColorPickerDialog.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                CharacterStyle span = null;

                switch(type)
                {
                    case FONT_COLOR:
                        span = new ForegroundColorSpan(color);
                        break;
                    case BGCOLOR:
                        span = new BackgroundColorSpan(color);
                        break;
                }

                if(span != null)
                    setEditTextView(editText,getRSpannableInclusive(editText, span));
            }
        }, Color.BLACK);
        dialog.show();
    }

    public static void setEditTextView(EditText editText, SpannableStringBuilder ssb)
    {
        // Captured before setText because replacing the text resets the EditText's own selection.
        int end = getSelection(editText);
        editText.setText(ssb);
        setSelection(editText, end);
    }

    public static void setFontBgColor(Context context, EditText editText)
    {
        if(isStartEndEques(editText))
            return;
        if(doubleSpan(editText, SpanType.FONT_BGCOLOR))
        {
            // Inside an existing background color with no selection, this ends that color at the
            // caret instead of opening the picker.
            removeSpanStyleBackOfSelection(editText, SpanType.FONT_BGCOLOR);
        }else
            setColor(context,editText,ColorType.BGCOLOR);
    }
    /**
     * 设置字体颜色
     * @param editText
     */
    public static void setFontColor(Context context, EditText editText)
    {
        if(isStartEndEques(editText))
            return;
        if(doubleSpan(editText, SpanType.FONT_COLOR))
        {
            removeSpanStyleBackOfSelection(editText, SpanType.FONT_COLOR);
        }else
            setColor(context, editText, ColorType.FONT_COLOR);
    }

    /**
     * 字体大小
     * @param editText
     * @param size
     */
    public static void setFontSize(Context context, EditText editText, Integer size)
    {
        if(isStartEndEques(editText))
            return;

        // AbsoluteSizeSpan with a plain int is measured in pixels.
        setEditTextView(editText,getRSpannableInclusive(editText,new AbsoluteSizeSpan(size)));
    }

    /**
     * 斜体
     * @param editText
     */
    public static void setItalic(EditText editText)
    {
        if(isStartEndEques(editText))
            return;
        if(doubleSpan(editText,SpanType.ITALIC))
        {
            removeSpanStyleBackOfSelection(editText, SpanType.ITALIC);
            return;
        }

        setEditTextView(editText,getRSpannableInclusive(editText,new StyleSpan(Typeface.ITALIC)));
    }

    /**
     * setting EditText into position.
     * @param editText
     * @param end
     */
    public static void setSelection(EditText editText, int end){
        editText.setSelection(end);
    }

    /**
     * 删除线
     * @param editText
     */
    public static void setStrikethrough(EditText editText)
    {
        if(isStartEndEques(editText))
            return;
        if(doubleSpan(editText,SpanType.STRIKETHROUGH))
        {
            removeSpanStyleBackOfSelection(editText, SpanType.STRIKETHROUGH);
            return;
        }
        setEditTextView(editText,getRSpannableInclusive(editText,new StrikethroughSpan()));
    }

    /**
     * 下角标
     * @param editText
     */
    public static void setSubscript(EditText editText)
    {
        if(isStartEndEques(editText))
            return;

        setEditTextView(editText, getRSpannableInclusive(editText, new SubscriptSpan()));
    }

    /**
     * 上角标
     * @param editText
     */
    public static void setSuperscript(EditText editText)
    {
        if(isStartEndEques(editText))
            return;

        setEditTextView(editText, getRSpannableInclusive(editText, new SuperscriptSpan()));
    }

    /**
     * 点列表
     * @param editText
     */
    public static void setItem(EditText editText)
    {
        if(isStartEndEques(editText))
            return;

        // Uses the stock BulletSpan rather than WizBulletSpan.
        setEditTextView(editText, getRSpannableInclusive(editText, new BulletSpan()));
    }

    /**
     * 下划线
     * @param editText
     */
    public static void setUnderLine(EditText editText)
    {
        if(isStartEndEques(editText))
            return;
        if(doubleSpan(editText,SpanType.UNDERLINE))
        {
            removeSpanStyleBackOfSelection(editText, SpanType.UNDERLINE);
            return;
        }
        setEditTextView(editText,getRSpannableInclusive(editText, new UnderlineSpan()));
    }

    /**
     * @param url
     * @param flag one of the WIZ_NOTE_URL_TYPE_* values
     */
    public static void setUrl(EditText editText, String url, int flag)
    {
        // Only the four WIZ_NOTE_URL_TYPE_* flags produce a prefix, e.g. flag 0 with "123" gives
        // "tel:123". Any other flag returns with the text unchanged.
        String uuu = null;
        switch(flag)
        {
            case WIZ_NOTE_URL_TYPE_TEL:
                uuu = "tel:" ;
                break;
            case WIZ_NOTE_URL_TYPE_MAIL:
                uuu = "mailto:" ;
                break;
            case WIZ_NOTE_URL_TYPE_SMS:
                uuu = "sms:" ;
                break;
            case WIZ_NOTE_URL_TYPE_HTTP:
                uuu = "http://" ;
                break;
            default:
                return;
        }
        uuu += url;
        // No isStartEndEques call here, so the link wraps the range left by the last action that
        // loaded start/end.
        setEditTextView(editText, getRSpannableInclusive(editText, new URLSpan(uuu)));
    }
}
