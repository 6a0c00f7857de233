/*
 * An image span that draws a recipient as a bottom-aligned drawable and copies the id, display
 * name and trimmed destination from a RecipientEntry when built. It also holds a selected flag and
 * optional original text, which falls back to the entry's destination when unset or empty.
 */
package cn.lormeza.custom.chipEdit;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.style.ImageSpan;

public class RecipientChip extends ImageSpan {
    private final CharSequence mDisplay;
    private final CharSequence mValue;
    private final CharSequence mId;

    private boolean mSelected = false;
    private RecipientEntry mEntry;
    private CharSequence mOriginalText;

    public RecipientChip(Drawable b, RecipientEntry inEntry, int width) {
        super(b, ImageSpan.ALIGN_BOTTOM);
        mId = inEntry.getId();
        mDisplay = inEntry.getDisplayName();
        // Trimmed here, so getValue has no outer spaces, while the fallback in getOriginalText
        // returns the destination untrimmed.
        mValue = inEntry.getDestination().trim();
        mEntry = inEntry;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean isSelected() {
        return mSelected;
    }

    /**
     * Get the text displayed in the chip.
     */
    public CharSequence getDisplay() {
        return mDisplay;
    }
    
    /**
     * Get the text value this chip represents.
     */
    public CharSequence getValue() {
        return mValue;
    }

    public CharSequence getId() {
        return mId;
    }
    
    public RecipientEntry getEntry() {
        return mEntry;
    }

    public void setOriginalText(String text) {
        // Null or empty text is stored as given, and any other text is trimmed, so " x " becomes
        // "x".
        mOriginalText = !TextUtils.isEmpty(text) ? text.trim() : text;
    }

    public CharSequence getOriginalText() {
        return !TextUtils.isEmpty(mOriginalText) ? mOriginalText : mEntry.getDestination();
    }
}
