/*
 * Base screen for editing a note as styled text: the EditText's spans are converted to HTML on
 * save, and the spans under the cursor decide which toolbar buttons appear active. Taps on the
 * editor and on toolbar buttons call getSpanTypeAndUpdateUI, which passes the cursor's spans to a
 * reused OnSpanTypeListener3 that fills mEditToolBar. A tapped image span is remembered so that a
 * later replace or delete acts on it. Bitmaps created for image spans are collected in mDrawables
 * and recycled when the activity is destroyed.
 */
package cn.lormeza.note;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import cn.lormeza.note.text.WizSapnnedAction;
import cn.lormeza.note.text.WizSpannedHtml;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;

@SuppressLint("UseSparseArrays")
public class EditTextNoteBaseActivity extends EditNoteBaseActivity {

	/**
	 * Image span last reported by onClickImage; replaceImage and onDeleteImage act on it, and it
	 * stays null until an image is tapped.
	 */
	private ImageSpan mCurrentImageSpan;
	/**
	 * Bitmaps handed to WizSapnnedAction when images are added or replaced, kept so that onDestroy
	 * can recycle them.
	 */
	ArrayList<Bitmap> mDrawables = new ArrayList<Bitmap>();
	protected OnSpanTypeListener3 mSpanTypeListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so any view lookup made during the base class's
		// onCreate already finds this layout.
		setContentView(R.layout.activity_edit_note);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onCreateTask(boolean reCreate) {
		super.onCreateTask(reCreate);
		// setNoteData is the hook subclasses use to fill the editor; mLoadingEnd is set only after
		// it returns.
		setNoteData();
		mLoadingEnd = true;
	}

	@Override
	protected void initView() {
		super.initView();
		final EditText editText = getEditNoteView();
		// At least one screen tall, so the editable area fills the screen even for a short note.
		editText.setMinHeight(WizSystemSettings.getScreenHeight(this));
		editText.setOnClickListener(new EditNoteViewOnClickListener());
		editText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						// 回车后重新设置文本并恢复光标位置
						EditText edit = (EditText) v;
						int h = edit.getSelectionStart();
						edit.setText(edit.getText());
						edit.setSelection(h);
					}
				}
				// Returning false leaves the key unconsumed, so the EditText still handles the
				// Enter press itself.
				return false;
			}
		});
	}

	protected void setNoteData() {

	}

	/**
	 * 用于快速为空文档，补全空白行
	 */
	@Deprecated
	public void addEmptyLinesForNullNote(EditText editText, int size) {
		// Acts only on an empty box; each of the size simulated Enter presses adds one line break,
		// so size 3 yields three empty lines.
		if (TextUtils.isEmpty(editText.getText())) {
			for (int i = 0; i < size; i++) {
				editText.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(
						KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			}
		}
	}

	protected String getNoteTextContent() {
		String content = WizSpannedHtml.toHtml(getEditNoteView().getText())
				.trim();
		// 去掉 末尾所有的 换行符
		String blank = "<br>";
		// Loops because breaks may be separated by spaces: "a<br> <br>" becomes "a<br>" after
		// cutting and trimming, then "a".
		while (content.endsWith(blank)) {
			int index = content.lastIndexOf(blank);
			content = content.substring(0, index).trim();
		}
		return content;
	}

	@Override
	protected String getNoteContent() {
		return getNoteTextContent();
	}

	protected void setNoteTextContent(String text) {
		getEditNoteView().setText(text);
	}

	protected void setNoteTextContent(SpannableStringBuilder text) {
		getEditNoteView().setText(text);
	}

	@Override
	protected void initOnClick() {
		super.initOnClick();
		findViewById(R.id.edit_note_data_view).setOnClickListener(this);
		initFontButton();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_note_data_view:
			hideHeadBar();
			WizSystemSettings.showSoftInputWindow(this, getEditNoteView());
			break;
		default:
			super.onClick(v);
			break;
		}
		// Runs after every click, toolbar buttons included, with onClick false so an image span at
		// the cursor is not treated as tapped.
		getSpanTypeAndUpdateUI(getEditNoteView(), false);
	}

	@Override
	protected void hideFountButton() {
		super.hideFountButton();
		findViewById(R.id.text_font_bold).setOnClickListener(this);
		findViewById(R.id.text_font_strikethrough).setOnClickListener(this);
		findViewById(R.id.text_font_color).setOnClickListener(this);
		// Only bold, strikethrough and color stay usable on this screen; the other formatting
		// buttons are hidden.
		findViewById(R.id.text_font_unorder_list).setVisibility(View.GONE);
		findViewById(R.id.text_font_order_list).setVisibility(View.GONE);
		findViewById(R.id.text_font_size).setVisibility(View.GONE);
		findViewById(R.id.text_paste_text).setVisibility(View.GONE);
		findViewById(R.id.text_to_do).setVisibility(View.GONE);
	}

	@Override
	protected void onFontBold() {
		super.onFontBold();
		WizSapnnedAction.setBold(getEditNoteView());
	}

	@Override
	protected void onFontStrikethrough() {
		super.onFontStrikethrough();
		WizSapnnedAction.setStrikethrough(getEditNoteView());
	}

	@Override
	protected void onFontColor() {
		super.onFontColor();
		WizSapnnedAction.setFontColor(this, getEditNoteView());
	}

	@Override
	protected void onFontOrderList() {
		super.onFontOrderList();
		WizSapnnedAction.setItem(getEditNoteView());
	}

	@Override
	protected void onFontUnOrderList() {
		super.onFontUnOrderList();
		WizSapnnedAction.setItem(getEditNoteView());
	}

	@Override
	protected EditText getEditNoteView() {
		super.getEditNoteView();
		EditText editText = (EditText) findViewById(R.id.edit_note_editbox);
		if (WizSystemSettings.isSDKVersion3(this)) {
			editText.setAutoLinkMask(Linkify.ALL);
		}
		return editText;
	}

	@Override
	protected void onSaveDocumentAction(boolean clearImg,
			boolean notifyRefresh) throws Exception {
		// The HTML is trimmed and stripped of redundant tags before the image cleanup, which
		// receives this final text.
		mNoteText = getNoteTextContent().trim();
		mNoteText = HTMLUtil.removeHtmlRedundantTag(mNoteText, false);
		if (clearImg) {
			// Cleanup failures are swallowed so the save itself still goes ahead.
			try {
				// 保存前清理无效资源文件
				WizMisc.clearUselessImage(this, getNoteResCachePath(), mNoteText);
			} catch (Exception e) {
			}
		}
		super.onSaveDocumentAction(clearImg, notifyRefresh);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Covers each bitmap the image helpers collected; already recycled ones are skipped, and a
		// failure on one does not stop the rest.
		for (Bitmap bmp : mDrawables) {
			try {
				if (!bmp.isRecycled()) {
					bmp.recycle();
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onUseingImage(String srcFile) {
		super.onUseingImage(srcFile);
		// mImageUsing decides whether the chosen file is inserted or replaces the tapped image;
		// any other mode does nothing.
		switch (mImageUsing) {
		case INSERT:
			insertImage(srcFile);
			break;

		case REPLACE:
			replaceImage(srcFile);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onClickImage(Object object) {
		mCurrentImageSpan = (ImageSpan) object;
		// Both the span and its source path are recorded first, so they are already set when the
		// base handler runs.
		mOnClickImgSrc = mCurrentImageSpan.getSource();
		super.onClickImage(object);
	}

	private void insertImage(String srcFile) {
		EditText editView = getEditNoteView();
		WizSapnnedAction.addImage(this, editView, srcFile, mDrawables);
		// A simulated Enter adds a line break at the cursor after the image is placed.
		editView.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(
				KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		WizSystemSettings.showSoftInputWindow(this, editView);
	}

	private void replaceImage(String srcFile) {
		if (mCurrentImageSpan != null) {
			WizSapnnedAction.reSetImage(this, getEditNoteView(),
					mCurrentImageSpan, srcFile, mDrawables);
		} else {
			insertImage(srcFile);
		}
	}

	@Override
	protected void onDeleteImage() {
		super.onDeleteImage();
		WizSapnnedAction.removeImage(this, getEditNoteView(), mCurrentImageSpan);
	}

	@SuppressWarnings("deprecation")
	protected void getSpanTypeAndUpdateUI(EditText editText, boolean onClick) {
		// The toolbar state is rebuilt from scratch: cleared here, then refilled by the listener
		// callbacks for the spans found at the cursor.
		mEditToolBar.clear();
		SpannableStringBuilder spanned = (SpannableStringBuilder) editText
				.getText();
		int selection = editText.getSelectionStart();
		// One listener is created lazily and reused; init below refreshes its text, cursor and tap
		// flag on every call, the first call included.
		if (mSpanTypeListener == null) {
			mSpanTypeListener = new OnSpanTypeListener3(spanned, selection,
					onClick);
		}
		OnSpanTypeListener3 listener = mSpanTypeListener;
		listener.init(spanned, selection, onClick);
		listener.clearAlreadyOver();
		ArrayList<CharacterStyle> csArr = WizSpannedHtml.getSpantypes(spanned,
				selection);
		WizSpannedHtml.detectionSpanTypesAndPerformOperations(csArr, listener);
	}

	@Override
	protected void hideHeadBar() {
		super.hideHeadBar();
		// 将滚动条定位到编辑头部下方
		ScrollView scrollView = (ScrollView) getEditNoteContentView();
		scrollView.scrollTo(0, getEditNoteHead().getHeight());
	}

	@Override
	protected void onInsertText(String text) {
		super.onInsertText(text);
		// Inserts only strictly inside the text; a cursor at the very end (start equal to length)
		// or no selection (-1) falls through to append.
		int start = getEditNoteView().getSelectionStart();
		// 先获得Edittext的Editable对象
		Editable edit = getEditNoteView().getEditableText();
		// 获得要插入的位置
		if (start >= 0 && start < edit.length()) {
			edit.insert(start, text);
		} else {
			edit.append(text);
		}
	}

	/**
	 * Receives one callback per span type found at the cursor and marks the matching toolbar
	 * buttons active in mEditToolBar; an image span on a tap goes to onClickImage.
	 */
	protected class OnSpanTypeListener3 extends WizSpannedHtml.OnSpanTypeListener2 {
		private SpannableStringBuilder mStringBuilder;
		private int mCurrentSelection;
		private boolean mOnClicking = false;

		public OnSpanTypeListener3(SpannableStringBuilder spanned,
				int selection, boolean onClick) {
			super(true, false);
			init(spanned, selection, onClick);
		}

		public void init(SpannableStringBuilder spanned, int selection,
				boolean onClick) {
			mStringBuilder = spanned;
			mCurrentSelection = selection;
			mOnClicking = onClick;
		}

		/**
		 * True when the cursor sits exactly on the span's start or end and the span is not
		 * inclusive on both sides. For example, a non-inclusive bold span over 2..5 with the
		 * cursor at 5 gives true, so bold is not lit; a cursor at 3 lights it.
		 */
		public boolean isBothEnds(Object style) {
			int start = mStringBuilder.getSpanStart(style);
			int end = mStringBuilder.getSpanEnd(style);
			int flags = mStringBuilder.getSpanFlags(style);
			return (mCurrentSelection == start || mCurrentSelection == end)
					&& flags != Spanned.SPAN_INCLUSIVE_INCLUSIVE;
		}

		@Override
		public void onSpanTypeImage(ImageSpan imageSpan) {
			// Only a real tap on the editor opens image handling; refreshes from other clicks pass
			// false.
			if (mOnClicking) {
				onClickImage(imageSpan);
			}
		}

		@Override
		public void onSpanTypeBold(StyleSpan style) {
			if (!isBothEnds(style)) {
				mEditToolBar.add(R.id.text_font_bold);
			}
		}

		@Override
		public void onSpanTypeItalic(StyleSpan style) {
			if (!isBothEnds(style)) {
			}
		}

		@Override
		public void onSpanTypeUnderline(UnderlineSpan style) {
			if (!isBothEnds(style)) {
			}
		}

		@Override
		public void onSpanTypeStrikethrough(StrikethroughSpan style) {
			if (!isBothEnds(style)) {
				mEditToolBar.add(R.id.text_font_strikethrough);
			}
		}

		@Override
		public void onSpanTypeFontColor(ForegroundColorSpan style) {
			if (!isBothEnds(style)) {
				mEditToolBar.add(R.id.text_font_color);
			}
		}

		@Override
		public void onSpanTypeBackgroundColor(BackgroundColorSpan style) {
			if (!isBothEnds(style)) {
			}
		}

		@Override
		public void onSpanTypeUpdateAction() {
			// Redraws the toolbar from the button ids collected in mEditToolBar.
			updateEditToolBar();
		}
	}

	protected class EditNoteViewOnClickListener implements
			View.OnClickListener {

		@Override
		public void onClick(View v) {
			// A tap on the editor passes true, so an image span at the cursor is handled as a
			// clicked image.
			getSpanTypeAndUpdateUI((EditText) v, true);
		}
	}

}
