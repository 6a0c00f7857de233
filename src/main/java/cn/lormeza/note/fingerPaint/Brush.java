package cn.lormeza.note.fingerPaint;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * The one pen shared by every shape. The paint settings popup changes its color, alpha, width and
 * style; shapes draw with it live, and a copy is kept with each finished shape for undo.
 */
public class Brush extends Paint {
	private static final float DEFAULT_WIDTH = 5;

	private static Brush sPen;

	private Brush() {
		reSet();
	}

	public static synchronized Brush getPen() {
		if (sPen == null) {
			sPen = new Brush();
		}
		return sPen;
	}

	/**
	 * Back to an opaque black round stroke of the default width.
	 */
	public void reSet() {
		reset();
		setColor(Color.BLACK);
		setStrokeWidth(DEFAULT_WIDTH);
		setAntiAlias(true);
		setDither(true);
		setStyle(Paint.Style.STROKE);
		setStrokeJoin(Paint.Join.ROUND);
		setStrokeCap(Paint.Cap.ROUND);
	}
}
