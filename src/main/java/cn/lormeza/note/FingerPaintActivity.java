/*
 * Hosts a finger-drawing screen that either edits an image file named in the launching intent or,
 * when no such file exists, starts from a blank white canvas, then hands the saved path back to
 * the caller. The bottom bar switches among three tools tracked in mPaintTool (paint, erase,
 * move). Tapping the pen or eraser while it is already active opens its settings popup instead of
 * switching tools. Pen settings live on the shared Brush.getPen() object, while shape choices swap
 * the Drawing that FingerPaintView draws with. Saving passes the action bar and status bar heights
 * to the view and finishes with a result.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import java.lang.reflect.Field;

import cn.lormeza.custom.color_picker.CustomColorPicker;
import cn.lormeza.note.fingerPaint.Brush;
import cn.lormeza.note.fingerPaint.Drawing;
import cn.lormeza.note.fingerPaint.DrawingFactory;
import cn.lormeza.note.fingerPaint.Eraser;
import cn.lormeza.note.fingerPaint.FingerPaintPopWindow;
import cn.lormeza.note.fingerPaint.FingerPaintView;
import cn.lormeza.note.fingerPaint.PaintStyleView;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.util.FileUtil;

public class FingerPaintActivity extends WizBaseActivity implements
		CustomColorPicker.OnColorChangedListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	/**
	 * Request code passed to startActivityForResult, so callers can match it in onActivityResult.
	 */
	public static final int ACTIVITY_ID = 500;
	private FingerPaintView mPaintView;

	/**
	 * Drawing currently set on mPaintView; replaced on every tool or shape change.
	 */
	private Drawing mDrawing = null;// 当前笔styl
	/**
	 * Last drawing chosen for the pen, updated when the pen popup closes; onPenClick restores it
	 * after erasing, so the pen keeps its shape.
	 */
	private Drawing mOldDrawing;
	private DrawingFactory mFactory = null;
	/**
	 * Set in onCreate before initBottomToolBar runs, because the toolbar setup reads it.
	 */
	private boolean mIsEditImage = false;

	private View mLock, mPen, mEraSear, mUp;

	private String mBitmapPath;

	private void initBottomToolBar(LinearLayout bottomBar) {
		mLock = bottomBar.findViewById(R.id.finger_bottom_lock);
		mPen = bottomBar.findViewById(R.id.finger_bottom_pen);
		mEraSear = bottomBar.findViewById(R.id.finger_bottom_earse);
		mUp = bottomBar.findViewById(R.id.finger_bottom_up);

		mLock.setOnClickListener(this);
		mPen.setOnClickListener(this);
		mEraSear.setOnClickListener(this);
		mUp.setOnClickListener(this);

		// The lock (move) button only appears when an existing image is being edited.
		mLock.setVisibility(mIsEditImage ? View.VISIBLE : View.GONE);// 截图不能锁定

		selectView(mIsEditImage ? mLock : mPen);// 如果是编辑图片就锁定，否则即使画笔
	}

	private void initDefaultDrawing() {
		mFactory = new DrawingFactory();
		// Factory code 0 is the freehand drawing, the same one the pen popup's track-line option
		// creates.
		mDrawing = mFactory.createDrawing(0);// 默认是画笔
		mPaintView.setDrawing(mDrawing);

		// Must run before initpopupWindow, whose previews and seek bars read the pen's color,
		// alpha and width.
		Brush.getPen().reSet();

		// Until the pen popup is used, returning to the pen restores this default freehand
		// drawing.
		mOldDrawing = mDrawing;
	}

	private void onEarseClick() {
		if (mIsEditImage) {
			mPaintView.setIsMoveBitmap(false);// 切换到橡皮模式就关闭拖动
		}

		// A new Eraser is created on each click, so its mode has to be set again every time.
		mDrawing = mFactory.createDrawing(4);

		((Eraser) mDrawing).setMode(mIsEditImage);// 如果是编辑图片就使用图片模式，否则使用空白橡皮
		mPaintView.setDrawing(mDrawing);

		// The first tap only switches to the eraser; a second tap while erasing opens the eraser
		// settings.
		if (mPaintTool == PaintTool.ERASER) {
			showEraserWindow();// 如果还是橡皮工具就变成橡皮设置
		} else {
			mPaintTool = PaintTool.ERASER;
		}
	}

	private void onLockClick() {
		// Move mode is entered only once; repeated taps while already moving do nothing.
		if (mPaintTool != PaintTool.MOVE) {
			int topBarHeight = getSupportActionBar().getHeight();
			int statusBarHeight = getStatusBarHeight(this);
			mPaintTool = PaintTool.MOVE;
			mPaintView.setIsMoveBitmap(true, topBarHeight, statusBarHeight);// 普通模式就使用移动模式
		}
	}

	private void onPenClick() {
		if (mIsEditImage) {
			mPaintView.setIsMoveBitmap(false);// 或者换到画笔模式就禁止移动
		}

		// Same two-step pattern as the eraser: switch on the first tap, open settings on the next.
		if (mPaintTool == PaintTool.PAINT) {// 如果是画笔工具就画笔属性设置
			showPainTypeWindow();
		} else {
			mDrawing = mOldDrawing;
			mPaintView.setDrawing(mDrawing);
			mPaintTool = PaintTool.PAINT;// 更换成画笔
		}
	}

	private void onSaveBitmap() {
		int topBarHeight = getSupportActionBar().getHeight();
		int statusBarHeight = getStatusBarHeight(this);
		// Both callbacks end in setResultForEdit, which finishes the activity either way.
		mPaintView.onSaveBitmap(mBitmapPath, topBarHeight, statusBarHeight,
				new FingerPaintView.SavedBitmapAction() {
					@Override
					public void success() {
						setResultForEdit(true);
					}

					@Override
					public void fail() {
						setResultForEdit(false);
					}
				});
	}

	/**
	 * Keeps exactly one of the three tool buttons selected. Other ids, such as the undo button,
	 * fall through and leave the selection unchanged.
	 */
	private void selectView(View view) {
		switch (view.getId()) {
		case R.id.finger_bottom_pen:
			mPen.setSelected(true);
			mEraSear.setSelected(false);
			mLock.setSelected(false);
			break;
		case R.id.finger_bottom_earse:
			mEraSear.setSelected(true);
			mPen.setSelected(false);
			mLock.setSelected(false);
			break;
		case R.id.finger_bottom_lock:
			mLock.setSelected(true);
			mPen.setSelected(false);
			mEraSear.setSelected(false);
			break;
		default:
			break;
		}
	}

	private void setResultForEdit(boolean success) {
		if (success) {
			Intent intent = getIntent();
			// Reuses the launching intent, so the caller gets back the same path the image was
			// loaded from and saved to.
			intent.putExtra("bitmapPath", mBitmapPath);// 如果修改了保存新图片并覆盖旧图片
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED);
		}

		finish();
	}

	/**
	 * Used both by onCreate on the incoming intent and by callers on the result intent, since both
	 * use the same key.
	 */
	public static String getImgFile(Intent intent) {
		return intent.getStringExtra("bitmapPath");
	}

	public static void startForResult(Activity activity, String bitmapPath) {
		Intent intent = new Intent(activity, FingerPaintActivity.class);
		intent.putExtra("bitmapPath", bitmapPath);
		activity.startActivityForResult(intent, ACTIVITY_ID);
	}

	@Override
	public void colorChanged(int color) {
		// Color.setColor on an Android Paint also replaces its alpha, so the old alpha is saved
		// and applied again. For example, with alpha 128, picking opaque red still draws at 128.
		int alpha = Brush.getPen().getAlpha();
		Brush.getPen().setColor(color);
		Brush.getPen().setAlpha(alpha);

		mPenStylePreview.setColor(color);
		mPenStylePreview.setAlpha(alpha);// 透明度还是原来的
		// If the eraser is active, switches to the freehand pen so the new color takes effect.
		resetDrawing();
	}

	/**
	 * Builds the pen and eraser popup contents once. Each show call wraps these same views in a
	 * new popup window, so the state of the seek bars and radio buttons persists between openings.
	 */
	public void initpopupWindow() {
		mPenStylePreview = new PaintStyleView(this, false);
		mEraserStylePreview = new PaintStyleView(this, true);

		mPenStylePreview.setColor(Brush.getPen().getColor());
		mPenStylePreview.setAlpha(Brush.getPen().getAlpha());
		mPenStylePreview.setLineWidth(Brush.getPen().getStrokeWidth());

		mEraserStylePreview.setLineWidth(Eraser.getEraserBrushWidth());
		mEraserStylePreview
				.setBackgroundResource(R.color.finger_paint_eraser_back);

		LayoutInflater inflater = LayoutInflater.from(this);

		// 画笔设置
		mPaintTypeView = inflater.inflate(
				R.layout.popup_finger_paint_paint, null);// 画笔的View
		CustomColorPicker colorPicker = new CustomColorPicker(this, this);// 颜色设置
		LinearLayout colorlayout = (LinearLayout) mPaintTypeView
				.findViewById(R.id.paint_style_color_layout);
		colorlayout.addView(colorPicker);

		LinearLayout styleLayout = (LinearLayout) mPaintTypeView
				.findViewById(R.id.paint_style_view_layout);
		styleLayout.addView(mPenStylePreview);

		SeekBar sizeSbr = (SeekBar) mPaintTypeView
				.findViewById(R.id.finger_paint_size_seekbar);
		// The range is 0 to 40, and progress is used directly as the stroke width in
		// onProgressChanged.
		sizeSbr.setMax(40);
		sizeSbr.setProgress((int) Brush.getPen().getStrokeWidth());// 设置默认值

		SeekBar transSbr = (SeekBar) mPaintTypeView
				.findViewById(R.id.finger_paint_transparent_seekbar);
		transSbr.setMax(255);
		// Starts at 255 (fully opaque) regardless of the pen's current alpha.
		transSbr.setProgress(255);

		// 橡皮设置
		mEraserStyleView = inflater.inflate(
				R.layout.popup_finger_paint_eraser, null);// 橡皮的View

		styleLayout = (LinearLayout) mEraserStyleView
				.findViewById(R.id.eraser_style_view_layout);
		styleLayout.addView(mEraserStylePreview);

		SeekBar eraserSizeSbr = (SeekBar) mEraserStyleView
				.findViewById(R.id.finger_paint_eraser_size_seekbar);
		eraserSizeSbr.setMax(40);
		eraserSizeSbr.setProgress((int) Eraser.getEraserBrushWidth());// 设置默认值

		// Listeners are attached only after the initial setProgress calls, so those defaults do
		// not trigger onProgressChanged.
		transSbr.setOnSeekBarChangeListener(this);
		sizeSbr.setOnSeekBarChangeListener(this);
		eraserSizeSbr.setOnSeekBarChangeListener(this);
	}

	// 获取状态栏高度
	private int getStatusBarHeight(Activity activity) {
		// 状态栏(上)的高度
		Rect topFrame = new Rect();
		Window window = activity.getWindow();
		View view = window.getDecorView();
		view.getWindowVisibleDisplayFrame(topFrame);
		// The visible frame's top can be 0 before the window is laid out, which triggers the
		// fallbacks below.
		int statusBarHeight = topFrame.top;
		if (statusBarHeight == 0) {
			try {
				// Reads the platform's internal status_bar_height dimension id by reflection; any
				// failure falls through to the density-based estimate.
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object obj = c.newInstance();
				Field field = c.getField("status_bar_height");
				int statusBar_x = Integer.parseInt(field.get(obj).toString());
				int pixelSize = activity.getResources()
						.getDimensionPixelSize(statusBar_x);
				// A non-positive resource size is treated as unusable.
				if (pixelSize > 0) {
					statusBarHeight = pixelSize;
				} else {
					statusBarHeight = getStatusHeightByWizCalculate();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				statusBarHeight = getStatusHeightByWizCalculate();
			}
		}
		return statusBarHeight;
	}

	// VIEW 相关 -------------------------

	private View mPaintTypeView;
	private PaintStyleView mPenStylePreview;

	private View mEraserStyleView;
	private PaintStyleView mEraserStylePreview;

	public void showEraserWindow() {
		boolean isTop = isActionItemOnTop(R.string.action_paint_eraser);

		// A new popup is created for each show, around the shared eraser view built in
		// initpopupWindow.
		final FingerPaintPopWindow eraserWindow = new FingerPaintPopWindow(mEraserStyleView, false);

		// The popup is offset 1.5 action-bar heights from the top or bottom edge, depending on
		// where the action item sits.
		int topBarHeight = getSupportActionBar().getHeight();
		// 在指定位置显示气泡窗口
		eraserWindow.showAtLocation(mPaintView,
				Gravity.CENTER | (isTop ? Gravity.TOP : Gravity.BOTTOM),
				0, (int) (1.5 * topBarHeight));

		// 橡皮 的清空图层
		View clearBtn = mEraserStyleView.findViewById(R.id.finget_paint_clear_all);
		// Re-attached on each show so it captures this particular popup and can dismiss it before
		// the confirmation dialog.
		clearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				eraserWindow.dismiss();
				showClearCanvasDialog();
			}
		});
	}

	public void showPainTypeWindow() {
		boolean isTop = isActionItemOnTop(R.string.action_paint_type);

		FingerPaintPopWindow paintTypeWindow = new FingerPaintPopWindow(mPaintTypeView, false);

		int topBarHeight = getSupportActionBar().getHeight();
		// 在指定位置显示气泡窗口
		paintTypeWindow.showAtLocation(mPaintView,
				Gravity.CENTER | (isTop ? Gravity.TOP : Gravity.BOTTOM),
				0, (int) (1.5 * topBarHeight));

		// Re-attached on each show; it replaces the previous listener on the shared radio group.
		RadioGroup paintStyleGroup = (RadioGroup) mPaintTypeView
				.findViewById(R.id.paint_style_paint_type);
		paintStyleGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Filled and outline rectangles share factory code 2, and ovals share code
						// 3; they differ only in the pen's paint style. The single-line case
						// leaves the style as it was.
						switch (checkedId) {
						case R.id.paint_type_single_line:
							mDrawing = mFactory
									.createDrawing(1);
							mPaintView.setDrawing(mDrawing);
							mPenStylePreview
									.setShape(PaintStyleView.DrawShape.ShapeLine);
							break;
						case R.id.paint_type_rectangle:
							mDrawing = mFactory
									.createDrawing(2);
							mPaintView.setDrawing(mDrawing);
							Brush.getPen().setStyle(Paint.Style.STROKE);
							mPenStylePreview
									.setShape(PaintStyleView.DrawShape.ShapeRect);
							break;
						case R.id.paint_type_track_line:
							mDrawing = mFactory
									.createDrawing(0);
							mPaintView.setDrawing(mDrawing);
							Brush.getPen().setStyle(Paint.Style.STROKE);
							mPenStylePreview
									.setShape(PaintStyleView.DrawShape.ShapePath);
							break;
						case R.id.paint_type_rectangle_fill:
							mDrawing = mFactory
									.createDrawing(2);
							mPaintView.setDrawing(mDrawing);
							Brush.getPen().setStyle(Paint.Style.FILL);
							mPenStylePreview
									.setShape(PaintStyleView.DrawShape.ShapeRectFill);
							break;
						case R.id.paint_type_oval:
							mDrawing = mFactory
									.createDrawing(3);
							mPaintView.setDrawing(mDrawing);
							Brush.getPen().setStyle(Paint.Style.STROKE);
							mPenStylePreview
									.setShape(PaintStyleView.DrawShape.ShapeOval);
							break;
						case R.id.paint_type_oval_fill:
							mDrawing = mFactory
									.createDrawing(3);
							mPaintView.setDrawing(mDrawing);
							Brush.getPen().setStyle(Paint.Style.FILL);
							mPenStylePreview
									.setShape(PaintStyleView.DrawShape.ShapeOvalFill);
							break;
						default:
							break;
						}
					}
				});
		// Commits the shape last picked in the popup, so a later return from the eraser restores
		// it.
		paintTypeWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mOldDrawing = mDrawing;
			}
		});
	}

	/**
	 * Returns true when the view's top lies in the upper third of the screen. For example, with a
	 * height of 1920 the limit is 640, so a view at y=100 counts as on top. Any exception,
	 * including a view that is not found, yields false.
	 */
	boolean isActionItemOnTop(int id) {
		boolean onTop = false;
		try {
			View itemview = findViewById(id);
			int[] location = new int[2];
			itemview.getLocationInWindow(location);
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int h = dm.heightPixels;
			if (location[1] < h / 3) {
				onTop = true;
			}

		} catch (Exception error) {
			// 找不到时默认在下方
		}
		return onTop;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finger_bottom_lock:
			onLockClick();
			break;
		case R.id.finger_bottom_pen:
			onPenClick();
			break;
		case R.id.finger_bottom_earse:
			onEarseClick();
			break;
		case R.id.finger_bottom_up:
			// Undo receives the editing mode, so the view can handle image editing differently
			// from a blank canvas.
			mPaintView.undo(mIsEditImage);
			break;
		default:
			break;
		}

		// Runs after every click to update the selection highlight.
		selectView(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_finger_paint);

		LinearLayout legacySwipeBackRootContainer = (LinearLayout) findViewById(R.id.finger_paint_container);

		// Height 0 with weight 1 lets the paint view fill the space that the bottom bar, added
		// after it, leaves over.
		LinearLayout.LayoutParams fingerPaintParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);

		mPaintView = new FingerPaintView(this);
		legacySwipeBackRootContainer.addView(mPaintView, fingerPaintParams);
		mPaintView.setBackgroundColor(Color.WHITE);

		// With attachToRoot true, inflate returns the container itself, so the lookups in
		// initBottomToolBar search the whole container.
		LinearLayout bottomBar = (LinearLayout) getLayoutInflater().inflate(
				R.layout.include_finger_paint_bottom_bar,
				legacySwipeBackRootContainer, true);

		// Must come before initpopupWindow, which reads the pen state this sets up.
		initDefaultDrawing();// 初始化全局默认画笔

		mBitmapPath = getImgFile(getIntent());

		// A missing or absent path means drawing on a blank canvas.
		mIsEditImage = FileUtil.fileExists(mBitmapPath);// 默认编辑图片，否则截图

		if (mIsEditImage) {
			mPaintTool = PaintTool.MOVE;// 编辑图片默认移动

			// If the image cannot be loaded, the screen closes before the toolbar and popups are
			// built.
			if (!mPaintView.setImage(mBitmapPath)) {
				finish();
				return;
			}
		}

		// Runs after mIsEditImage is known, because it decides whether the lock button is visible.
		initBottomToolBar(bottomBar);

		initpopupWindow();// 橡皮or画笔气泡窗口
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 编辑完成ACTION
		MenuItem item = menu.add(0, R.drawable.icon_action_done, 0,
				R.string.save);
		// The drawable id also serves as the menu item id; onOptionsItemSelected matches on it.
		item.setIcon(WizLocalMisc.getDoneResourceId(this));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Releases the loaded image and recorded drawings before the activity is torn down.
		mPaintView.recycleImg();
		mPaintView.clearDrawingList();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.drawable.icon_action_done) {
			// If nothing was drawn, the activity returns RESULT_CANCELED without writing the file.
			if (mPaintView.isModified()) {
				onSaveBitmap();
			} else {
				setResultForEdit(false);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Each progress value maps directly to a width (0 to 40) or an alpha (0 to 255).
		if (seekBar.getId() == R.id.finger_paint_size_seekbar) {
			Brush.getPen().setStrokeWidth(progress);
			mPenStylePreview.setLineWidth(progress);
		} else if (seekBar.getId() == R.id.finger_paint_transparent_seekbar) {

			Brush.getPen().setAlpha(progress);
			mPenStylePreview.setAlpha(progress);
		} else if (seekBar.getId() == R.id.finger_paint_eraser_size_seekbar) {
			// The eraser width is applied to the live drawing only while the eraser is active;
			// otherwise only the preview changes.
			if (mDrawing instanceof Eraser) {
				((Eraser) mDrawing).setLineWidth(progress);
			}
			mEraserStylePreview.setLineWidth(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Ensures the pen, rather than the eraser, is drawing, with outline style.
	 */
	public void resetDrawing() {
		if (mPaintView.getDrawing() instanceof Eraser) {
			Drawing drawing = mFactory
					.createDrawing(0);
			mPaintView.setDrawing(drawing);
			Brush.getPen().setStyle(Paint.Style.STROKE);
		}
	}

	private enum PaintTool {
		ERASER, PAINT, MOVE
	}

	/**
	 * Starts as PAINT; onCreate switches it to MOVE when editing an existing image.
	 */
	private PaintTool mPaintTool = PaintTool.PAINT;

	private int getDensityDpi() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.densityDpi;
	}

	private int getStatusHeightByWizCalculate() {
		// Scales with screen density. For example, 480 dpi gives (int)(0.1583… × 480) = 76 px, and
		// 160 dpi gives 25 px.
		int statusBarHeight = (int) (0.15833333333333333 * getDensityDpi());

		return statusBarHeight;
	}

	/**
	 * The canvas is cleared only from the confirming button; the other button has no listener.
	 */
	public void showClearCanvasDialog() {
		WizDialogHelper.OnClickListener clearPaintOnClickListener = new WizDialogHelper.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mPaintView.clearCanvas();
			}
		};
		// 创建提示框
		WizDialogHelper.showTwoOkCancelDialog(this, R.string.clear_paint_view,
				R.string.prompt_clear_canvas, null, clearPaintOnClickListener);
	}
}
