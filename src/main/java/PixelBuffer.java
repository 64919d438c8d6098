/** This is a simple onebuffer management class.*/
public class PixelBuffer {
	/**
	 * A plain holder; nothing here ties pixels.length to width * height.
	 */
	public int[] pixels;
	public int width;
	public int height;

}
