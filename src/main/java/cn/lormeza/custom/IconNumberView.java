/*
 * Draws a bitmap at the view's top-left corner and, when the count is non-zero, a red badge circle
 * with the count in white near the top-right. getDrawable builds such a view offscreen, sizes it
 * to the icon, and wraps its drawing cache in a BitmapDrawable.
 */
package cn.lormeza.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class IconNumberView extends View {

	Bitmap bitmap;
	int number = 0;

	public IconNumberView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int x = getWidth() / 2;
		int y = getHeight() / 2;
		Paint paint = new Paint();
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, paint);
		}
		if (number == 0) {
			return;
		}
		// Counts above 9 show as the single letter n so the text fits the badge; negative counts
		// are drawn as they are.
		String text = number > 9 ? "n" : String.valueOf(number);
		paint.setColor(Color.RED);
		// The centre is derived only from x, half the width: for width 100, x=50, x*x/2 is 1250 by
		// integer division, sqrt gives about 35.36, so the centre is near (85.4, 14.6) with radius
		// 12.
		canvas.drawCircle((float) (x + Math.sqrt(x * x / 2)),
				(float) (x - Math.sqrt(x * x / 2)), x / 4, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize((float) (x / 3.5));
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		paint.setTextAlign(Paint.Align.CENTER);
		// The baseline drops by x/9 (5 for x=50) so the centred text sits near the middle of the
		// circle.
		canvas.drawText(text, (float) (x + Math.sqrt(x * x / 2)),
				(float) (x - Math.sqrt(x * x / 2)) + x / 9, paint);
	}

	public void setIcon(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setIcon(int resouceId) {
		setIcon(BitmapFactory.decodeResource(getResources(), resouceId));
	}

	public void setNumber(String number) {
		this.number = Integer.parseInt(number);
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public static Drawable getDrawable(Context context, int resouceId,
			int number) {
		IconNumberView iconNumberView = new IconNumberView(context);
		iconNumberView.setIcon(resouceId);
		iconNumberView.setNumber(number);
		Bitmap icon = iconNumberView.bitmap;
		int width = icon == null ? 0 : icon.getWidth();
		int height = icon == null ? 0 : icon.getHeight();
		// The view is never attached to a window, so it must be measured and laid out at the
		// icon's exact size before buildDrawingCache; with no icon the size is 0 by 0.
		iconNumberView.measure(
				View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		iconNumberView.layout(0, 0, width, height);
		iconNumberView.buildDrawingCache();
		Bitmap bm = iconNumberView.getDrawingCache();
		BitmapDrawable bitmapDrawable = new BitmapDrawable(context
				.getResources(), bm);
		return bitmapDrawable;
	}
}
