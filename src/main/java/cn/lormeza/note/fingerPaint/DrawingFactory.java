package cn.lormeza.note.fingerPaint;

/**
 * Makes a new shape for a tool type: 0 freehand, 1 straight line, 2 rectangle, 3 oval, 4 eraser.
 */
public class DrawingFactory {

	public Drawing createDrawing(int type) {
		switch (type) {
		case 1:
			return new StraightLine();
		case 2:
			return new Rect();
		case 3:
			return new Oval();
		case 4:
			return new Eraser();
		case 0:
		default:
			return new TrackLine();
		}
	}
}
