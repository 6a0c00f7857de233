/*
 * Turns typed text into recipient chips: each token ended by a comma or semicolon is replaced with
 * a RecipientChip span that draws a bitmap of a background, ellipsized name and delete icon. The
 * editor is its own TextWatcher. afterTextChanged spots a commit character before the cursor and
 * calls commitByCharacter, which checks focus, threshold and existing chips before commitChip
 * rewrites the token as a chip. onTextChanged removes a whole chip when a deletion touches it. Ids
 * come from text after the "$" separator, from the OnProduceRecipientId listener, or from
 * WizMisc.genGUID. Chip creations and removals call onRecipientChipChanged, which passes the chips
 * in text order to the listener.
 */
package cn.lormeza.custom.chipEdit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Annotation;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.QwertyKeyListener;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;

import cn.lormeza.custom.R;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class ChipEditor extends EditText implements TextWatcher {

    /**
     * Called from onRecipientChipChanged with the result of getSortedRecipients, so chips arrive
     * in text order.
     */
    public interface OnRecipientChipChangedListener {

        void onChanged(RecipientChip[] chips);
    }

    /**
     * onCreateRecipientId gives one fresh id. onCreateRecipientIds gives the ids that checkText
     * should attach to a typed token, one chip entry per id.
     */
    public interface OnProduceRecipientId {

        String onCreateRecipientId();

        HashSet<String> onCreateRecipientIds(String token);
    }

    /**
     * Splits display name from id in committed token text, as built by appendExistingData in the
     * form "name$id,".
     */
    public static final String mSeparator = "$";

    private RecipientsEditorTokenizer mTokenizer = null;

    private Drawable mChipBackground = null;

    private Drawable mChipBackgroundPressed = null;

    private Drawable mInvalidChipBackground;

    private Bitmap mChipDelete = null;

    private int mChipHeight;

    private int mChipPadding;

    private int mChipFontSize;

    private int mChipFontColor;

    private static final char COMMIT_CHAR_SPACE = ' ';

    /**
     * Characters that end a token. The tokenizer, commitChip and afterTextChanged all test against
     * this set through charAtCommitChar.
     */
    private static final char[] COMMIT_CHAR = {
            ',', ';'};

    /**
     * Minimum token length, counted from the token start to the cursor, that enoughToFilter
     * requires before a commit character creates a chip.
     */
    private int mThreshold = 2;

    private OnRecipientChipChangedListener mChipChangedListener;

    private OnProduceRecipientId mProduceRecipientId;

    public ChipEditor(Context context) {
        super(context);
        init(null);
    }

    public ChipEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ChipEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Styling is read before anything else, because createChip reads mChipDelete and the size
     * fields directly. Registering the view as its own listener routes every edit through
     * onTextChanged and afterTextChanged.
     */
    public void init(AttributeSet attrs) {
        initAttrs(attrs);
        mTokenizer = new RecipientsEditorTokenizer();
        addTextChangedListener(this);
    }

    /**
     * Each attribute falls back to the matching getChipDefault* value when it is absent. The
     * TypedArray is recycled only after the last read.
     */
    private void initAttrs(AttributeSet attrs) {
        Context context = getContext();
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ChipEditor);
        setChipBackground(attributes.getResourceId(R.styleable.ChipEditor_chipBackground, getChipDefaultBackgroundId()));
        setChipBackgroundPressed(attributes.getResourceId(R.styleable.ChipEditor_chipBackgroundPressed, getChipDefaultBackgroundPressedId()));
        setChipBackgroundInvalid(attributes.getResourceId(R.styleable.ChipEditor_chipBackgroundInvalid, getChipDefaultBackgroundInvalidId()));
        setChipDelete(attributes.getResourceId(R.styleable.ChipEditor_chipDelete, getChipDefaultDelete()));
        setChipHeight(attributes.getDimensionPixelSize(R.styleable.ChipEditor_chipHeight, getChipDefaultHeight()));
        setChipPadding(attributes.getDimensionPixelSize(R.styleable.ChipEditor_chipPadding, getChipDefaultPadding()));
        setChipFontSize(attributes.getDimensionPixelSize(R.styleable.ChipEditor_chipFontSize, getChipDefaultFontSize()));
        setChipFontColor(attributes.getColor(R.styleable.ChipEditor_chipFontColor, getChipDefaultFontColor()));
        attributes.recycle();
    }

    public void initChipBackground() {
        setChipBackground(getChipDefaultBackgroundId());
    }

    public void setChipBackground(int resId) {
        setChipBackground(getResources().getDrawable(resId));
    }

    public int getChipDefaultBackgroundId() {
        return R.drawable.background_chip;
    }

    public void setChipBackground(Drawable background) {
        mChipBackground = background;
    }

    public void initChipBackgroundPressed() {
        setChipBackgroundPressed(getChipDefaultBackgroundPressedId());
    }

    public void setChipBackgroundPressed(int resId) {
        setChipBackgroundPressed(getResources().getDrawable(resId));
    }

    public int getChipDefaultBackgroundPressedId() {
        return R.drawable.background_chip_press;
    }

    public void setChipBackgroundPressed(Drawable background) {
        mChipBackgroundPressed = background;
    }

    public void initChipBackgroundInvalid() {
        setChipBackgroundInvalid(getChipDefaultBackgroundInvalidId());
    }

    public void setChipBackgroundInvalid(int resId) {
        setChipBackgroundInvalid(getResources().getDrawable(resId));
    }

    public int getChipDefaultBackgroundInvalidId() {
        return R.drawable.background_chip_invalid;
    }

    public void setChipBackgroundInvalid(Drawable background) {
        mInvalidChipBackground = background;
    }

    public void initChipDelete() {
        setChipDelete(getChipDefaultDelete());
    }

    public void setChipDelete(int resId) {
        setChipDelete(BitmapFactory.decodeResource(getResources(), resId));
    }

    public int getChipDefaultDelete() {
        return R.drawable.icon_chip_deleted;
    }

    public void setChipDelete(Bitmap delete) {
        mChipDelete = delete;
    }

    public void initChipHeight() {
        setChipHeight(getChipDefaultHeight());
    }

    public void setChipHeight(int height) {
        mChipHeight = height;
    }

    public int getChipDefaultHeight() {
        return getResources().getDimensionPixelSize(R.dimen.chip_height);
    }

    public void initChipPadding() {
        setChipPadding(getChipDefaultPadding());
    }

    public void setChipPadding(int padding) {
        mChipPadding = padding;
    }

    public int getChipDefaultPadding() {
        return getResources().getDimensionPixelSize(R.dimen.chip_padding);
    }

    public void initChipFontSize() {
        setChipFontSize(getChipDefaultFontSize());
    }

    public void setChipFontSize(int fontSize) {
        mChipFontSize = fontSize;
    }

    public int getChipDefaultFontSize() {
        return getResources().getDimensionPixelSize(R.dimen.chip_text_size);
    }

    public void initChipFontColor() {
        setChipFontColor(getChipDefaultFontColor());
    }

    public void setChipFontColor(int fontColor) {
        mChipFontColor = fontColor;
    }

    public int getChipDefaultFontColor() {
        return getResources().getColor(android.R.color.white);
    }

    /**
     * The editor's Editable also serves as the Spannable that holds the RecipientChip spans.
     */
    private Spannable getSpannable() {
        return getText();
    }

    public void setThreshold(int threshold) {
        mThreshold = threshold;
    }

    public int getThreshold() {
        return mThreshold;
    }

    /**
     * getSpans does not promise text order, so chips are sorted by span start. For example, chips
     * starting at 10 and 0 come back as [chip at 0, chip at 10].
     */
    public RecipientChip[] getSortedRecipients() {
        RecipientChip[] recips = getSpannable().getSpans(0, getText().length(), RecipientChip.class);
        ArrayList<RecipientChip> recipientsList = new ArrayList<RecipientChip>(Arrays.asList(recips));
        final Spannable spannable = getSpannable();
        Collections.sort(recipientsList, new Comparator<RecipientChip>() {

            @Override
            public int compare(RecipientChip first, RecipientChip second) {
                int firstStart = spannable.getSpanStart(first);
                int secondStart = spannable.getSpanStart(second);
                if (firstStart < secondStart) {
                    return -1;
                } else if (firstStart > secondStart) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        return recipientsList.toArray(new RecipientChip[recipientsList.size()]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the view is unfocused, touches get only the default handling and never remove a
        // chip.
        if (!isFocused()) {
            return super.onTouchEvent(event);
        }
        boolean handled = super.onTouchEvent(event);
        // On release, the touch point becomes a text offset and trailing spaces are stepped back
        // over. A chip is removed only when the offset lands exactly on its span end, that is,
        // right after the chip.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int offset = getOffsetForPosition(event.getX(), event.getY());
            offset = putOffsetInRange(offset);
            RecipientChip currentChip = findChip(offset);
            if (currentChip != null) {
                if (offset == getChipEnd(currentChip)) {
                    removeChip(currentChip);
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * Removes the chip with the largest span start. Does nothing when there are no chips.
     */
    public void removeLastChip() {
        RecipientChip[] recips = getSortedRecipients();
        if (recips != null && recips.length != 0) {
            removeChip(recips[recips.length - 1]);
        }
    }

    /**
     * Every chip whose id matches is removed, so duplicate ids are all cleared, and each removal
     * notifies the listener separately.
     */
    public void removeChipById(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        RecipientChip[] list = getSortedRecipients();
        for (RecipientChip chip : list) {
            if (TextUtils.equals(id, chip.getId())) {
                removeChip(chip);
            }
        }
    }

    /**
     * The delete range runs past the span end over any following spaces. For example, a chip
     * spanning 0–3 followed by a space at 3 makes toDelete 4, so text 0–4 is removed. The span is
     * detached before the text is deleted. If the chip is no longer attached, spanStart is -1 and
     * no text is deleted. The cursor then moves to the end.
     */
    private void removeChip(RecipientChip currentChip) {
        Spannable spannable = getSpannable();
        int spanStart = spannable.getSpanStart(currentChip);
        int spanEnd = spannable.getSpanEnd(currentChip);
        Editable text = getText();
        int toDelete = spanEnd;
        while (toDelete >= 0 && toDelete < text.length() && text.charAt(toDelete) == ' ') {
            toDelete++;
        }
        spannable.removeSpan(currentChip);
        if (spanStart >= 0 && toDelete > 0) {
            text.delete(spanStart, toDelete);
        }
        setSelection(getText().length());
        onRecipientChipChanged();
    }

    /**
     * Offsets at or beyond the text length minus trailing spaces are returned unchanged. Smaller
     * offsets walk left to the first non-space or chip position, and -1 is returned if none
     * exists. For text "ab  " the trimmed length is 2: offset 3 returns 3, and offset 1 returns 1
     * because 'b' is not a space.
     */
    private int putOffsetInRange(int o) {
        int offset = o;
        Editable text = getText();
        int length = text.length();
        for (int i = length - 1; i >= 0; i--) {
            if (text.charAt(i) == ' ') {
                length--;
            } else {
                break;
            }
        }
        if (offset >= length) {
            return offset;
        } else {
            Editable editable = getText();
            for (int i = offset; i >= 0; i--) {
                if (findText(editable, i) != -1 || findChip(i) != null) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Returns the offset when the character there is not a space, otherwise -1.
     */
    private int findText(Editable text, int offset) {
        if (text.charAt(offset) != ' ') {
            return offset;
        } else {
            return -1;
        }
    }

    /**
     * Both bounds are inclusive, so an offset equal to a chip's end still matches it. When chips
     * touch, the first match in getSpans order wins.
     */
    private RecipientChip findChip(int offset) {
        RecipientChip[] chips = getSpannable().getSpans(0, getText().length(), RecipientChip.class);
        for (int i = 0; i < chips.length; i++) {
            RecipientChip chip = chips[i];
            int start = getChipStart(chip);
            int end = getChipEnd(chip);
            if (offset >= start && offset <= end) {
                return chip;
            }
        }
        return null;
    }

    private int getChipStart(RecipientChip chip) {
        return getSpannable().getSpanStart(chip);
    }

    private int getChipEnd(RecipientChip chip) {
        return getSpannable().getSpanEnd(chip);
    }

    /**
     * Null, empty or whitespace-only input is ignored. The partial token from its start to the
     * cursor is deleted, and the new text is added at the end of the whole text, not at the
     * cursor.
     */
    public void append(String text) {
        if (TextUtils.isEmpty(text) || TextUtils.getTrimmedLength(text) == 0) {
            return;
        }
        int end = getSelectionEnd();
        int start = mTokenizer.findTokenStart(getText(), end);
        getText().delete(start, end);
        getText().append(text);
    }

    /**
     * Builds the "name$id," form that commitChip later splits on mSeparator. The trailing comma is
     * a commit character.
     */
    public void appendExistingData(String id, String displayName) {
        append(displayName + mSeparator + id + ",");
    }

    /**
     * Runs later on the UI thread through post. Focus is requested first because shouldCreateChip
     * refuses to create chips without it. Entries lacking a display name or an id are skipped.
     */
    public void initData(final ArrayList<RecipientEntry> entrys) {
        post(new Runnable() {

            @Override
            public void run() {
                requestFocus();
                for (RecipientEntry data : entrys) {
                    String recipientId = data.getId();
                    String display = data.getDisplayName();
                    if (TextUtils.isEmpty(display) || TextUtils.isEmpty(recipientId)) {
                        continue;
                    }
                    append(display + mSeparator + recipientId + ",");
                }
            }
        });
    }

    /**
     * Token text around the cursor, as last captured by afterTextChanged. checkText does nothing
     * while it is empty.
     */
    private String mSnippetText = "";

    /**
     * Reached through the Enter key. The token from its start to the cursor is deleted. If an
     * existing chip shows the same display text, the method stops there and the token stays
     * deleted. Otherwise each id from onCreateRecipientIds is appended as "token$id,", and an
     * empty result from WizMisc.isEmptySet falls back to one fresh id. Without a listener,
     * createRecipientId(String) gives null.
     */
    public void checkText() {
        if (TextUtils.isEmpty(mSnippetText)) {
            return;
        }
        int end = getSelectionEnd();
        Editable text = getText();
        int start = mTokenizer.findTokenStart(text, end);
        String token = text.toString().substring(start, end);
        if (TextUtils.isEmpty(token)) {
            return;
        }
        text.delete(start, end);
        RecipientChip[] chips = getSortedRecipients();
        for (RecipientChip chip : chips) {
            CharSequence tempDisplay = chip.getDisplay();
            if (TextUtils.equals(token, tempDisplay)) {
                return;
            }
        }
        HashSet<String> set = createRecipientId(token);
        if (WizMisc.isEmptySet(set)) {
            appendExistingData(createRecipientId(), token);
        } else {
            for (String data : set) {
                appendExistingData(data, token);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter is always consumed after checkText, so no line break is inserted.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                checkText();
                return true;
            // Delete removes the last chip only when the text length falls within some chip's
            // inclusive range. Otherwise the key gets its normal handling.
            case KeyEvent.KEYCODE_DEL:
                RecipientChip lastChip = findChip(getText().length());
                if (null != lastChip) {
                    removeLastChip();
                    return true;
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setRecipientChipChangedListener(OnRecipientChipChangedListener l) {
        mChipChangedListener = l;
    }

    public void onRecipientChipChanged() {
        if (mChipChangedListener != null) {
            mChipChangedListener.onChanged(getSortedRecipients());
        }
    }

    public void setProduceRecipientId(OnProduceRecipientId l) {
        mProduceRecipientId = l;
    }

    /**
     * Uses the listener when one is set, otherwise a GUID from WizMisc.
     */
    private String createRecipientId() {
        if (mProduceRecipientId != null) {
            return mProduceRecipientId.onCreateRecipientId();
        }
        return WizMisc.genGUID();
    }

    /**
     * Returns null without a listener; checkText then falls back to a single generated id.
     */
    private HashSet<String> createRecipientId(String token) {
        if (mProduceRecipientId != null) {
            return mProduceRecipientId.onCreateRecipientIds(token);
        }
        return null;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Acts only on deletions, where more characters were removed than inserted. Nothing
        // happens when the cursor sits at a token start. Otherwise, if a chip overlaps the
        // selection, the whole token holding it is deleted together with the one character after
        // it, clamped to the text length. Only the first overlapping span is then detached.
        if (before > count) {
            int selStart = getSelectionStart();
            int selEnd = getSelectionEnd();
            int end = selEnd;
            if (end == mTokenizer.findTokenStart(getText(), end)) {

            } else {
                RecipientChip[] replacementSpans = getSpannable().getSpans(selStart, selEnd, RecipientChip.class);
                if (replacementSpans.length > 0) {
                    Editable editable = getText();
                    int spanTextStart = mTokenizer.findTokenStart(editable, selStart);
                    int spanTextEnd = mTokenizer.findTokenEnd(editable, spanTextStart);
                    if (spanTextEnd + 1 > editable.length()) {
                        editable.delete(spanTextStart, editable.length());
                    } else {
                        editable.delete(spanTextStart, spanTextEnd + 1);
                    }
                    getSpannable().removeSpan(replacementSpans[0]);
                    onRecipientChipChanged();
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Emptied text may leave zero-length chip spans behind, so they are all detached and the
        // listener is told.
        if (TextUtils.isEmpty(s)) {
            Spannable spannable = getSpannable();
            RecipientChip[] chips = spannable.getSpans(0, getText().length(), RecipientChip.class);
            for (int i = 0; i < chips.length; i++) {
                spannable.removeSpan(chips[i]);
            }
            onRecipientChipChanged();
            return;
        } else if (s.length() > 0) {
            // Reads the character just before the cursor, or index 0 when the cursor is at 0. For
            // "Ann," with the cursor at 4, end is 3 and the character is ',', so commitByCharacter
            // runs.
            int end = getSelectionEnd() != 0 ? getSelectionEnd() - 1 : 0;
            char s2 = (end != length() - 1 ? s.charAt(end) : s.charAt(length() - 1));
            if (charAtCommitChar(s2)) {

                commitByCharacter();
            }
            // Records the current token from its start to the next commit character, for checkText
            // to use when Enter is pressed.
            int start = mTokenizer.findTokenStart(getText(), getSelectionEnd());
            int length = mTokenizer.findTokenEnd(getText(), start);
            if (length >= start) {
                mSnippetText = getText().toString().substring(start, length);
            }
        }
    }

    /**
     * The cursor is moved to the end of the text whether or not a chip was made.
     */
    private void commitByCharacter() {
        if (mTokenizer == null) {
            return;
        } else {
            Editable editable = getText();
            int end = getSelectionEnd();
            int start = mTokenizer.findTokenStart(editable, end);
            if (shouldCreateChip(start, end)) {
                commitChip(start, end, editable);
            }
            setSelection(getText().length());
        }
    }

    /**
     * All three checks must pass: the view has focus, the token is long enough, and no chip
     * already overlaps the token range.
     */
    private boolean shouldCreateChip(int start, int end) {
        if (hasFocus() && enoughToFilter(start, end) && !alreadyHasChip(start, end)) {
            return true;
        }
        return false;
    }

    /**
     * With the default threshold 2, a token spanning 0–1 fails and one spanning 0–2 passes. A
     * cursor at 0 always fails.
     */
    private boolean enoughToFilter(int start, int end) {
        if (end > 0 && end - start >= getThreshold()) {
            return true;

        }
        return false;
    }

    /**
     * True when any chip span overlaps the range from start to end.
     */
    private boolean alreadyHasChip(int start, int end) {
        RecipientChip[] chips = getSpannable().getSpans(start, end, RecipientChip.class);
        if (chips == null || chips.length == 0) {
            return false;
        }
        return true;
    }

    /**
     * tokenEnd is the first commit character at or after start. If the next character is also a
     * commit character, tokenEnd moves forward by one, so trimmedText then keeps one commit
     * character. current is the text from start to the cursor, and it is the part that gets
     * replaced. Returns true whenever trimmedText is non-blank, even if no chip could be built.
     */
    private boolean commitChip(int start, int end, Editable editable) {
        int tokenEnd = mTokenizer.findTokenEnd(editable, start);
        if (editable.length() > tokenEnd + 1) {
            char charAt = editable.charAt(tokenEnd + 1);
            if (charAtCommitChar(charAt)) {
                tokenEnd++;
            }
        }
        String trimmedText = editable.toString().substring(start, tokenEnd).trim();
        String current = editable.toString().substring(start, end).trim();
        clearComposingText();
        if (!TextUtils.isEmpty(trimmedText) && !trimmedText.equals(" ")) {
            // The first element of the split becomes the display name. A second element, when
            // present, becomes the id; otherwise createRecipientId supplies one.
            ArrayList<String> list = WizMisc.string2ArrayList(trimmedText, mSeparator);
            String displayName = list.get(0);
            String id = list.size() < 2 ? createRecipientId() : list.get(1);
            RecipientEntry entry = new RecipientEntry(id, displayName, current);
            QwertyKeyListener.markAsReplaced(editable, start, end, "");
            CharSequence chip = createChip(entry, false);
            if (chip != null && start > -1 && end > -1) {
                editable.replace(start, start + current.length(), chip);
                onRecipientChipChanged();
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null for an empty display name or when constructChipSpan throws
     * NullPointerException, and commitChip then leaves the text unchanged. The chip text is the
     * destination plus one space. The span covers only the destination, so the space stays plain
     * text and keeps chips apart.
     */
    private CharSequence createChip(RecipientEntry entry, boolean pressed) {
        String displayText = entry.getDisplayName();
        String text = entry.getDestination();
        if (TextUtils.isEmpty(displayText)) {
            return null;
        }
        int end = getSelectionEnd();
        int start = mTokenizer.findTokenStart(getText(), end);
        int messageOffset = text.length();

        CharSequence chipText = text + " ";
        SpannableString chipSpan = new SpannableString(chipText);
        try {
            RecipientChip chip = constructChipSpan(entry, start, pressed);
            chipSpan.setSpan(chip, 0, messageOffset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            chip.setOriginalText(chipSpan.toString());
        } catch (NullPointerException e) {
            return null;
        }
        return chipSpan;
    }

    /**
     * Wraps the bitmap in a BitmapDrawable whose bounds equal the bitmap's pixel size, and uses it
     * as the chip's image. The offset passed in is the token start found from the current cursor.
     */
    private RecipientChip constructChipSpan(RecipientEntry entry, int offset, boolean pressed) throws NullPointerException {
        Layout layout = this.getLayout();
        TextPaint paint = this.getPaint();
        Bitmap drawable = createChip(entry, paint, layout, pressed);
        float defaultSize = paint.getTextSize();
        int defaultColor = paint.getColor();
        Drawable bg = new BitmapDrawable(getResources(), drawable);
        bg.setBounds(0, 0, drawable.getWidth(), drawable.getHeight());
        RecipientChip chip = new RecipientChip(bg, entry, offset);
        paint.setTextSize(defaultSize);
        paint.setColor(defaultColor);
        return chip;
    }

    /**
     * Chip width is three paddings plus the text width plus the icon width. For example, padding
     * 8, text 60 and icon 16 give 100 px. The text is first ellipsized to the view's inner width
     * minus two paddings, the icon width and one space width.
     */
    private Bitmap createChip(RecipientEntry entry, TextPaint paint, Layout layout, boolean pressed) {
        int deletedIconWidth = mChipDelete.getWidth();
        int deletedIconHeight = mChipDelete.getHeight();
        float[] spaceWidth = new float[1];
        paint.getTextWidths(" ", spaceWidth);
        String chipText = createChipDisplayText(entry);
        float totalAvailableWidth = calculateAvailableWidth(pressed) - deletedIconWidth - spaceWidth[0];
        chipText = ellipsizeText(chipText, paint, totalAvailableWidth).toString();
        int textWidth = (int) Math.floor(paint.measureText(chipText, 0, chipText.length()));

        int totalChipWidth = mChipPadding + textWidth + mChipPadding + deletedIconWidth + mChipPadding;

        Bitmap tmpBitmap = Bitmap.createBitmap(totalChipWidth, mChipHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tmpBitmap);
        Drawable background = getChipBackground(entry, pressed);
        background.setBounds(0, 0, totalChipWidth, mChipHeight);
        background.draw(canvas);
        paint.setColor(mChipFontColor);
        // The delete icon sits at the right edge, inset by one padding, and is centred vertically
        // by integer division.
        float deleteX = totalChipWidth - deletedIconWidth - mChipPadding;
        float deleteY = (mChipHeight - deletedIconHeight) / 2;
        canvas.drawBitmap(mChipDelete, deleteX, deleteY, paint);
        String str = chipText.toString();
        Rect bounds = new Rect();
        paint.getTextBounds(str, 0, str.length(), bounds);
        // Baseline placement: with height 32 and font size 16, vMargin is 6, so the baseline is 26
        // minus the paint's descent.
        int vMargin = (mChipHeight - mChipFontSize) / 2 - 2;
        float textY = mChipHeight - vMargin - (int) paint.descent();
        float textX = mChipPadding;
        canvas.drawText(str, textX, textY, paint);
        return tmpBitmap;
    }

    /**
     * Pressed chips use the pressed background. Unpressed chips use the invalid background when
     * the display name is empty, otherwise the normal one. A background left null is reloaded from
     * its default first.
     */
    private Drawable getChipBackground(RecipientEntry entry, boolean pressed) {
        if (pressed) {
            if (mChipBackgroundPressed == null) {
                initChipBackgroundPressed();
            }
            return mChipBackgroundPressed;
        } else {
            if (TextUtils.isEmpty(entry.getDisplayName())) {
                if (mInvalidChipBackground == null) {
                    initChipBackgroundInvalid();
                }
                return mInvalidChipBackground;
            } else {
                if (mChipBackground == null) {
                    initChipBackground();
                }
                return mChipBackground;
            }
        }
    }

    /**
     * Sets the shared paint to the chip font size before measuring, so the later measureText and
     * drawText calls in createChip use that size too.
     */
    private CharSequence ellipsizeText(CharSequence text, TextPaint paint, float maxWidth) {
        paint.setTextSize(mChipFontSize);
        return TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END);
    }

    /**
     * Uses the display name when it is non-empty and differs from the destination. Otherwise it
     * uses the first RFC 822 address parsed from the destination, and only then the formatted
     * token.
     */
    private String createChipDisplayText(RecipientEntry entry) {
        String name = entry.getDisplayName();
        String address = entry.getDestination();
        if (TextUtils.isEmpty(name) || TextUtils.equals(name, address)) {
            name = null;
        }
        if (address != null) {
            Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(address);
            if (tokens != null && tokens.length > 0) {
                address = tokens[0].getAddress();
            }
        }
        if (!TextUtils.isEmpty(name)) {
            return name;
        } else if (!TextUtils.isEmpty(address)) {
            return address;
        } else {
            return new Rfc822Token(name, address, null).toString();
        }

    }

    /**
     * The view width minus its horizontal padding and two chip paddings.
     */
    private float calculateAvailableWidth(boolean pressed) {
        return getWidth() - getPaddingLeft() - getPaddingRight() - (mChipPadding * 2);
    }

    private boolean charAtCommitChar(char at) {
        for (char c : COMMIT_CHAR) {
            if (c == at) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tokens are the runs of text between commit characters, with leading spaces skipped.
     */
    private class RecipientsEditorTokenizer implements MultiAutoCompleteTextView.Tokenizer {

        /**
         * Steps back over one commit character directly before the cursor, so the token just
         * committed is found. For "Ann, Bob," with the cursor at 9, i moves to 8, walks back to 4,
         * skips the space and returns 5.
         */
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            if (i > 0 && charAtCommitChar(text.charAt(i - 1))) {
                i--;
            }
            while (i > 0 && !charAtCommitChar(text.charAt(i - 1))) {
                i--;
            }
            while (i < cursor && text.charAt(i) == ' ') {
                i++;
            }
            return i;
        }

        /**
         * Returns the index of the first commit character at or after the cursor, or the text
         * length when there is none.
         */
        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            int len = text.length();
            while (i < len) {
                if (charAtCommitChar(text.charAt(i))) {
                    return i;
                } else {
                    i++;
                }
            }
            return len;
        }

        /**
         * Text that already ends in a commit character, ignoring trailing spaces, is returned as
         * is. Otherwise a comma is appended, and for Spanned input its spans are copied onto the
         * new string.
         */
        @Override
        public CharSequence terminateToken(CharSequence text) {
            int i = text.length();
            while (i > 0 && text.charAt(i - 1) == ' ') {
                i--;
            }
            if (i > 0 && charAtCommitChar(text.charAt(i - 1))) {
                return text;
            } else {
                if (text instanceof Spanned) {
                    SpannableString sp = new SpannableString(text + "" + ",");
                    TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                    return sp;
                } else {
                    return text + "" + ",";
                }
            }
        }

        @SuppressWarnings("unused")
        private String getNumberAt(Spanned sp, int start, int end) {
            String number = getFieldAt("number", sp, start, end);
            if (!TextUtils.isEmpty(number)) {
                int open = number.indexOf('<');
                int close = number.indexOf('>');
                if (open >= 0 && open < close) {
                    Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(number);
                    if (tokens.length == 0) {
                        return number;
                    } else {
                        return tokens[0].getAddress();
                    }
                }
            }
            return number;
        }

        /**
         * Prefers a non-empty Annotation value with the given key in the range, otherwise falls
         * back to the plain text between start and end.
         */
        private String getFieldAt(String field, Spanned sp, int start, int end) {
            Annotation[] annotations = sp.getSpans(start, end, Annotation.class);
            String fieldAt = getAnnotation(annotations, field);
            if (!TextUtils.isEmpty(fieldAt)) {
                return fieldAt;
            } else {
                return TextUtils.substring(sp, start, end);
            }
        }

        /**
         * Returns the value of the first annotation whose key matches, or "" when none does.
         */
        private String getAnnotation(Annotation[] annotations, String key) {
            for (int i = 0; i < annotations.length; i++) {
                Annotation a = annotations[i];
                if (a.getKey().equals(key)) {
                    return a.getValue();
                }
            }
            return "";
        }

        @SuppressWarnings("unused")
        private int getSpanLength(Spanned sp, int start, int end) {
            Annotation[] annotations = sp.getSpans(start, end, Annotation.class);
            if (annotations.length > 0) {
                return sp.getSpanEnd(annotations[0]);
            }
            return 0;
        }
    }

}
