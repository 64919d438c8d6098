import java.applet.Applet;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** 
 * The ShapeRenderer computes point transformation for 2D vectorshapes and
 * renders them to an int pixelbuffer.<br>
 */
public class ShapeRenderer extends Applet {

	public double offsetX, offsetY, scale;

	/** These point to a temporary point buffer while shapes are loaded */
	public PathPoint cursor = null, first = null;

	/** Loads a 2d shape definition from an .2d file on a webserver
	 * 
	 * @param url
	 *            the location of the .2d file */
	public final synchronized void loadPoints(URL url) {
		double tempX = 0;
		double tempY = 0;

		String tempLine, tempString;
		char tempChar;

		DataInputStream fileInput = null;
		try {
			fileInput = new DataInputStream((InputStream) url.getContent());
		} catch (IOException e1) {
			System.out.println(".2d file:" + url + " not found!");
			return;
		}

		try {

			int i;
			// Expects a count line, then that many lines of "x y" split at the first space. Only
			// IOException is caught, so a short file or a malformed number throws out of this
			// method.
			int count = Integer.valueOf(fileInput.readLine()).intValue();

			for (i = 0; i < count; i++) {
				tempLine = fileInput.readLine();
				tempString = "";
				for (int n = 0; n < tempLine.indexOf(" "); n++) {
					tempChar = tempLine.charAt(n);
					tempString = tempString + tempChar;
				}
				tempX = Double.valueOf(tempString).doubleValue();
				tempString = "";
				for (int n = tempLine.indexOf(" ") + 1; n < tempLine.length(); n++) {
					tempChar = tempLine.charAt(n);
					tempString = tempString + tempChar;
				}
				tempY = Double.valueOf(tempString).doubleValue();
				// Points are appended to any already loaded, so a second load extends the same
				// path.
				addPoint(tempX, tempY);
			}
			fileInput.close();

		} catch (IOException e) {
			System.out.println(".2d file:" + url + " could not be read!");
		}
	}

	/** Adds a coordinate pair to the temponary pathbuffer. */
	public final synchronized void addPoint(double x, double y) {
		if (cursor == null) {
			cursor = new PathPoint();
			cursor.next = null;
			first = cursor;
		} else {
			PathPoint t = new PathPoint();
			cursor.next = t;
			cursor = t;
			cursor.next = null;
		}
		cursor.worldX = x;
		cursor.worldY = y;
	}

	/** Sets the transformation matrix for the shape gets rendered. */
	public final synchronized void setTransform(double xm, double ym, double a, double s) {
		offsetX = xm;
		offsetY = ym;
		scale = s;

		// Rotates by a, scales by s, adds the offset, then stores the result as 16.16 fixed point.
		// Example: world (1, 0) with a = 0, s = 10 and offset (100, 50) gives screenX = 110 *
		// 65536 = 7208960, which is pixel 110.
		double m11 = Math.cos(a) * scale;
		double m12 = Math.sin(a) * scale;
		// Walking the list with cursor leaves it null, so a later addPoint starts a new list
		// instead of appending.
		cursor = first;
		while (cursor != null) {
			cursor.screenX = (int) ((cursor.worldX * m11 - cursor.worldY * m12 + offsetX) * 65536);
			cursor.screenY = (int) ((cursor.worldX * m12 + cursor.worldY * m11 + offsetY) * 65536);
			cursor = cursor.next;

		}
	}

	/** Plots a pixel at x,y if it lies inside the 320x320 area. */
	private final synchronized void setPixel(int[] buffer, int width, int x, int y, int color) {
		// The bounds are fixed at 320x320 and width is only the row stride, so the buffer must
		// hold at least 320 rows with width of at least 320.
		if ((x >= 0) && (x <= 319) && (y >= 0) && (y <= 319)) {
			buffer[y * width + x] = color;
		}
	}

	public int clippedX, clippedY;

	private final synchronized int fixedDivide(int a, int b) {
		// Shifting as a long keeps a << 16 from overflowing. The result is a/b in 16.16, for
		// example fixedDivide(1, 2) = 32768. b must not be zero.
		return (int) ((((long) a) << 16) / b);
	}

	private final synchronized int scaleDelta(int a, int b, int c) {
		return (c - a) * b / 65536;
	}

	/** Divides (c - a) by the 16.16 fixed point ratio b, or returns 1 if b is zero. */
	private final synchronized int fixedRatio(int a, int b, int c) {
		if (b != 0) {
			return ((c - a) << 16) / b;
		}
		return 1;
	}

	/** Clips a point so that it fits into the 320x320 screenmask. */
	private final synchronized void clipPoint(int x, int y, int dx, int dy) {
		// Points inside x 0..318 and y 0..316 pass through unchanged.
		if ((x >= 0) && (y >= 0) && (x <= 318) && (y <= 316)) {
			clippedX = x;
			clippedY = y;
			return;
		}

		// Vertical and horizontal lines are only clamped, which also keeps fixedDivide from
		// dividing by zero.
		if (dx == 0) {
			if (y < 0) {
				y = 0;
			}

			if (y > 316) {
				y = 316;
			}
			clippedX = x;
			clippedY = y;
			return;
		}

		if (dy == 0) {
			if (x < 0) {
				x = 0;
			}

			if (x > 318) {
				x = 318;
			}
			clippedX = x;
			clippedY = y;
			return;
		}

		// ds is the slope dy/dx in 16.16. x is clamped first, sliding y along the line, and then y
		// is clamped, sliding x.
		int ds = fixedDivide(dy, dx);

		if (x < 0) {
			y += scaleDelta(x, ds, 0);
			x = 0;
		} else if (x > 318) {
			y += scaleDelta(x, ds, 318);
			x = 318;
		}

		if (y < 0) {
			x += fixedRatio(y, ds, 0);
			y = 0;
		} else if (y > 316) {
			x += fixedRatio(y, ds, 316);
			y = 316;
		}
		clippedX = x;
		clippedY = y;
	}

	/**
	 * Draws a 1 pixel wide line between two 16.16 fixed point screen positions.
	 * 
	 * @param color
	 *            the color of the line
	 */
	public final synchronized void drawLine(int[] buffer, int width, int screenAx, int screenAy, int screenBx, int screenBy, int color, char thickness) {
		int inc, n, m;
		int fixAx, fixAy, fixEx, fixEy;

		// Check if the line is going to be drawn inside 1 pixel (just in case)
		if ((screenAx >> 16 == screenBx >> 16) && (screenAy >> 16 == screenBy >> 16)) {
			setPixel(buffer, width, screenAx >> 16, screenAy >> 16, color);
			return;
		}

		// The fixing routine expects the ymove delta to be > 0, so sort if
		// needed.
		if (screenAy > screenBy) {
			int temp;
			temp = screenAy;
			screenAy = screenBy;
			screenBy = temp;
			temp = screenAx;
			screenAx = screenBx;
			screenBx = temp;
		}

		// After the swap, dy is never negative.
		int dx = screenBx - screenAx;
		int dy = screenBy - screenAy;

		// fix the startpoint
		clipPoint(screenAx >> 16, screenAy >> 16, dx, dy);
		fixAx = clippedX << 16;
		fixAy = clippedY << 16;

		// then the endpoint
		clipPoint(screenBx >> 16, screenBy >> 16, dx, dy);
		fixEx = clippedX << 16;
		fixEy = clippedY << 16;

		// compute the step vector and set loop limit
		if (Math.abs(dx) > dy) {

			n = Math.abs(((fixEx >> 16) - (fixAx >> 16)));

			if (dx < 0) {
				inc = -65536;
			} else {
				inc = 65536;
			}

			m = fixedDivide(dy, Math.abs(dx));
		} else {
			n = Math.abs(((fixEy >> 16) - (fixAy >> 16)));
			inc = fixedDivide(dx, dy);
			m = 65536;
		}

		// Draws n + 1 pixels so that both endpoints are plotted.
		for (int i = (n); i >= 0; i--) {
			setPixel(buffer, width, fixAx >> 16, fixAy >> 16, color);
			fixAx += inc;
			fixAy += m;
		}

	}

	/** Draws a 2 pixels thick line. */
	public final synchronized void drawThickLine(int[] buffer, int width, int screenAx, int screenAy, int screenBx, int screenBy, int color, char thickness) {
		int inc, n, m;
		int fixAx, fixAy, fixEx, fixEy;

		// Check if the line is going to be drawn inside 1 pixel (just in case)
		if ((screenAx >> 16 == screenBx >> 16) && (screenAy >> 16 == screenBy >> 16)) {
			setPixel(buffer, width, screenAx >> 16, screenAy >> 16, color);
			return;
		}

		// The fixing routine expects the ymove delta to be > 0, so sort if
		// needed.
		if (screenAy > screenBy) {
			int temp;
			temp = screenAy;
			screenAy = screenBy;
			screenBy = temp;
			temp = screenAx;
			screenAx = screenBx;
			screenBx = temp;
		}

		int dx = screenBx - screenAx;
		int dy = screenBy - screenAy;

		// fix the startpoint
		clipPoint(screenAx >> 16, screenAy >> 16, dx, dy);
		fixAx = clippedX << 16;
		fixAy = clippedY << 16;

		// then the endpoint
		clipPoint(screenBx >> 16, screenBy >> 16, dx, dy);
		fixEx = clippedX << 16;
		fixEy = clippedY << 16;

		// compute the step vector and set loop limit
		if (Math.abs(dx) > dy) {

			n = Math.abs(((fixEx >> 16) - (fixAx >> 16)));

			if (dx < 0) {
				inc = -65536;
			} else {
				inc = 65536;
			}

			m = fixedDivide(dy, Math.abs(dx));
		} else {

			n = Math.abs(((fixEy >> 16) - (fixAy >> 16)));
			inc = fixedDivide(dx, dy);
			m = 65536;
		}

		// Each step plots a 2x2 block.
		for (int i = (n); i >= 0; i--) {
			setPixel(buffer, width, fixAx >> 16, fixAy >> 16, color);
			setPixel(buffer, width, (fixAx >> 16) + 1, fixAy >> 16, color);
			setPixel(buffer, width, (fixAx >> 16) + 1, (fixAy >> 16) + 1, color);
			setPixel(buffer, width, fixAx >> 16, (fixAy >> 16) + 1, color);
			fixAx += inc;
			fixAy += m;
		}

	}

	/**
	 * Draws the path as a chain of connected lines.
	 * 
	 * @param color
	 *            the color of the lines
	 */
	public final synchronized void drawPolygon(int[] buffer, int width, int color, int border) {
		// first must not be null. Consecutive points are joined, and the last point is not joined
		// back to the first.
		cursor = first;
		while (cursor.next != null) {
			drawLine(buffer, width, cursor.screenX, cursor.screenY, cursor.next.screenX, cursor.next.screenY, color, (char) 255);
			cursor = cursor.next;
		}
	}
}
