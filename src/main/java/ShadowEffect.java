/*
 * Darkens the edges of an image into a rounded vignette. The constructor keeps the caller's pixel
 * array and precomputes a per-pixel falloff weight in a ring between two radii. For each row it
 * also records where the outer and inner circles start and end. applyShadow then turns pixels
 * outside the outer circle black and scales ring pixels by their weight, so the constructor must
 * run first.
 */
import java.applet.Applet;

/** The ShadowEffect or the 'dungeon look'...
 * This simple class is just doing a simple 'interpolated circular gradient
 * with sharp 'straight' sidelines on it.
 */

public class ShadowEffect extends Applet {

	public int[] pixels;
	public int width, height;

	/**The pointer arrays holds the outlayer position of the edges.*/
	public short outerLeft[], outerRight[], innerLeft[], innerRight[];
	public char[] falloff;

	/**Darkens the border area of the pixel buffer given to the constructor;
	 * the renderBuffer argument is not used.*/
	public final void applyShadow(int[] renderBuffer) {

		int index = 0;
		short lo, ro, li, ri;
		for (int i = 0; i < height; i++) {
			lo = outerLeft[i];
			ro = outerRight[i];

			li = innerLeft[i];
			ri = innerRight[i];
			// Rows that miss the inner circle leave innerRight at zero, so the right-hand ring
			// loop starts at outerLeft and covers the whole span inside the outer circle.
			if (ri == 0)
				ri = lo;
			for (int a = 0; a < lo; a++)
				pixels[index + a] = 0xFF000000;
			for (int a = ro; a < width; a++)
				pixels[index + a] = 0xFF000000;

			for (int a = lo; a < li; a++) {
				int n, s;
				n = falloff[index + a];
				s = pixels[index + a];
				// Each channel is scaled by n/256 and alpha is forced opaque; for example, red 200
				// with n = 128 gives 100.
				pixels[index + a] = 0xFF000000
					+ ((((s >> 16) & 0xFF) * n) >> 8 << 16)
					+ ((((s >> 8) & 0xFF) * n) >> 8 << 8)
					+ ((((s) & 0xFF) * n) >> 8);

			}
			for (int a = ri; a < ro; a++) {
				int n, s;
				n = falloff[index + a];
				s = pixels[index + a];
				pixels[index + a] = 0xFF000000
					+ ((((s >> 16) & 0xFF) * n) >> 8 << 16)
					+ ((((s >> 8) & 0xFF) * n) >> 8 << 8)
					+ ((((s) & 0xFF) * n) >> 8);

			}

			index += width;

		}
	}

	/**The contructor just calculates the pixel pointers for the circular gradient.*/
	public ShadowEffect(int w, int h, int[] buffer, double percentage) {
		int outerRadius;
		int innerRadius;
		width = w;
		height = h;
		pixels = buffer;
		// The radii are 72% and 62% of the half-diagonal; for 320x200 that is sqrt(160*160 +
		// 100*100) = 188.68, giving radii 135 and 116.
		outerRadius = (int) (Math.sqrt(
			((width / 2) * (width / 2)) + ((height / 2) * (height / 2)))
			* 0.72);
		innerRadius = (int) (Math.sqrt(
			((width / 2) * (width / 2)) + ((height / 2) * (height / 2)))
			* 0.62);
		outerLeft = new short[h];
		outerRight = new short[h];
		innerLeft = new short[h];
		innerRight = new short[h];
		falloff = new char[w * h];

		int q;

		for (int i = 0; i < height; i++) {
			for (int a = 0; a < width; a++) {
				q = (int) Math
					.sqrt(
						((a - width / 2) * (a - width / 2))
							+ ((i - height / 2) * (i - height / 2)));
				// The weight falls from 255 at the inner radius toward 0 at the outer one; with
				// radii 116 and 135, q = 125 gives 255 - 120 = 135.
				if (q < outerRadius && q >= innerRadius) {
					falloff[i * width + a] =
						(char) (255
							- (int) (255.0
								* (float) (q - innerRadius)
								/ (float) (outerRadius - innerRadius)));
				}
			}
		}
		for (int i = 0; i < height; i++) {
			for (int a = 0; a < width; a++) {
				q = (int) Math
					.sqrt(
						((a - width / 2) * (a - width / 2))
							+ ((i - height / 2) * (i - height / 2)));
				if (q < outerRadius) {
					outerLeft[i] = (short) a;
					break;
				}
			}
			// The scan starts at width, so outerRight may equal width; applyShadow treats it as
			// exclusive.
			for (int a = width; a > 0; a--) {
				q = (int) Math
					.sqrt(
						((a - width / 2) * (a - width / 2))
							+ ((i - height / 2) * (i - height / 2)));
				if (q < outerRadius) {
					outerRight[i] = (short) a;
					break;
				}
			}
			for (int a = 0; a < width; a++) {
				q = (int) Math
					.sqrt(
						((a - width / 2) * (a - width / 2))
							+ ((i - height / 2) * (i - height / 2)));
				if (q < innerRadius) {
					innerLeft[i] = (short) a;
					break;
				}
			}
			for (int a = width; a > 0; a--) {
				q = (int) Math
					.sqrt(
						((a - width / 2) * (a - width / 2))
							+ ((i - height / 2) * (i - height / 2)));
				if (q < innerRadius) {
					// The +1 makes innerRight the first column past the inner circle.
					innerRight[i] = (short) (a + 1);
					break;
				}
			}

		}

	}
}
