import java.applet.Applet;

/**
 * An affine transform stored row by row. xAxisX, xAxisY, xAxisZ and originX form the row that
 * produces the transformed x, and likewise for y and z.
 */
public class Transform3D extends Applet {

	/** x-axis */
	public double xAxisX, xAxisY, xAxisZ, originX;
	/** y-axis */
	public double yAxisX, yAxisY, yAxisZ, originY;
	/** z-axis */
	public double zAxisX, zAxisY, zAxisZ, originZ;

	public Transform3D() {
		// Starts as the identity with zero translation.
		reset();
	}

	/** Translate the transformation matrix. */
	public final synchronized void translate(double a, double b, double c) {
		// Adds to the translation column, so the shift happens in output coordinates, after the
		// linear part.
		originX += a;
		originY += b;
		originZ += c;
	}

	/** Rotate the transformation matrix around the y-axis. */
	public final synchronized void rotateY(double rotation) {
		double cosine = Math.cos(rotation);
		double sine = Math.sin(rotation);

		// The rotation is applied after the current transform, so the translation column rotates
		// too. Temporaries are needed because the new x row reads the old z row and the reverse.
		// Example: rotation = PI/2 sends (0, 0, 1) to (1, 0, 0).
		double newXAxisX = xAxisX * cosine + zAxisX * sine;
		double newXAxisY = xAxisY * cosine + zAxisY * sine;
		double newXAxisZ = xAxisZ * cosine + zAxisZ * sine;
		double newOriginX = originX * cosine + originZ * sine;

		double newZAxisX = zAxisX * cosine - xAxisX * sine;
		double newZAxisY = zAxisY * cosine - xAxisY * sine;
		double newZAxisZ = zAxisZ * cosine - xAxisZ * sine;
		double newOriginZ = originZ * cosine - originX * sine;

		originX = newOriginX;
		xAxisX = newXAxisX;
		xAxisY = newXAxisY;
		xAxisZ = newXAxisZ;
		originZ = newOriginZ;
		zAxisX = newZAxisX;
		zAxisY = newZAxisY;
		zAxisZ = newZAxisZ;
	}

	/** Rotate the transformation matrix around the x-axis. */
	public final synchronized void rotateX(double rotation) {
		double cosine = Math.cos(rotation);
		double sine = Math.sin(rotation);

		double newYAxisX = yAxisX * cosine + zAxisX * sine;
		double newYAxisY = yAxisY * cosine + zAxisY * sine;
		double newYAxisZ = yAxisZ * cosine + zAxisZ * sine;
		double newOriginY = originY * cosine + originZ * sine;

		double newZAxisX = zAxisX * cosine - yAxisX * sine;
		double newZAxisY = zAxisY * cosine - yAxisY * sine;
		double newZAxisZ = zAxisZ * cosine - yAxisZ * sine;
		double newOriginZ = originZ * cosine - originY * sine;

		originY = newOriginY;
		yAxisX = newYAxisX;
		yAxisY = newYAxisY;
		yAxisZ = newYAxisZ;
		originZ = newOriginZ;
		zAxisX = newZAxisX;
		zAxisY = newZAxisY;
		zAxisZ = newZAxisZ;
	}

	/** Rotate the transformation matrix around the z-axis. */
	public final synchronized void rotateZ(double rotation) {
		double cosine = Math.cos(rotation);
		double sine = Math.sin(rotation);

		double newYAxisX = yAxisX * cosine + xAxisX * sine;
		double newYAxisY = yAxisY * cosine + xAxisY * sine;
		double newYAxisZ = yAxisZ * cosine + xAxisZ * sine;
		double newOriginY = originY * cosine + originX * sine;

		double newXAxisX = xAxisX * cosine - yAxisX * sine;
		double newXAxisY = xAxisY * cosine - yAxisY * sine;
		double newXAxisZ = xAxisZ * cosine - yAxisZ * sine;
		double newOriginX = originX * cosine - originY * sine;

		originY = newOriginY;
		yAxisX = newYAxisX;
		yAxisY = newYAxisY;
		yAxisZ = newYAxisZ;
		originX = newOriginX;
		xAxisX = newXAxisX;
		xAxisY = newXAxisY;
		xAxisZ = newXAxisZ;
	}

	/** Multiply the transformation matrix with another one. */
	public final synchronized void multiply(Transform3D m) {
		// Composes m after this transform: each new row combines m's row with this transform's
		// rows, then adds m's translation. Every new value reads the old fields, so all go into
		// locals first, which also keeps multiply(this) correct.
		double newXAxisX = xAxisX * m.xAxisX + yAxisX * m.xAxisY + zAxisX * m.xAxisZ;
		double newXAxisY = xAxisY * m.xAxisX + yAxisY * m.xAxisY + zAxisY * m.xAxisZ;
		double newXAxisZ = xAxisZ * m.xAxisX + yAxisZ * m.xAxisY + zAxisZ * m.xAxisZ;
		double newOriginX = originX * m.xAxisX + originY * m.xAxisY + originZ * m.xAxisZ + m.originX;

		double newYAxisX = xAxisX * m.yAxisX + yAxisX * m.yAxisY + zAxisX * m.yAxisZ;
		double newYAxisY = xAxisY * m.yAxisX + yAxisY * m.yAxisY + zAxisY * m.yAxisZ;
		double newYAxisZ = xAxisZ * m.yAxisX + yAxisZ * m.yAxisY + zAxisZ * m.yAxisZ;
		double newOriginY = originX * m.yAxisX + originY * m.yAxisY + originZ * m.yAxisZ + m.originY;

		double newZAxisX = xAxisX * m.zAxisX + yAxisX * m.zAxisY + zAxisX * m.zAxisZ;
		double newZAxisY = xAxisY * m.zAxisX + yAxisY * m.zAxisY + zAxisY * m.zAxisZ;
		double newZAxisZ = xAxisZ * m.zAxisX + yAxisZ * m.zAxisY + zAxisZ * m.zAxisZ;
		double newOriginZ = originX * m.zAxisX + originY * m.zAxisY + originZ * m.zAxisZ + m.originZ;

		xAxisX = newXAxisX;
		xAxisY = newXAxisY;
		xAxisZ = newXAxisZ;
		originX = newOriginX;
		yAxisX = newYAxisX;
		yAxisY = newYAxisY;
		yAxisZ = newYAxisZ;
		originY = newOriginY;
		zAxisX = newZAxisX;
		zAxisY = newZAxisY;
		zAxisZ = newZAxisZ;
		originZ = newOriginZ;
	}

	/** Reset the transformation matrix to its default value. */
	public final synchronized void reset() {
		originX = 0;
		xAxisX = 1;
		xAxisY = 0;
		xAxisZ = 0;

		originY = 0;
		yAxisX = 0;
		yAxisY = 1;
		yAxisZ = 0;

		originZ = 0;
		zAxisX = 0;
		zAxisY = 0;
		zAxisZ = 1;
	}

	/**
	 * Transform an array of Point3Ds.
	 * 
	 * @param src
	 *            Array of source points.
	 * @param dest
	 *            Array of destination points.
	 * @param size
	 *            Number of points to be transformed.
	 * @param offset
	 *            Offset vector that is added to the source coordinates before
	 *            transformation.
	 */
	public final synchronized void transformOffsetPoints(Point3D[] src, Point3D[] dest, int size, Point3D offset) {
		// The offset is added to each source point before the matrix, while origin is added after
		// it.
		double m14 = offset.x;
		double m24 = offset.y;
		double m34 = offset.z;

		double m11 = xAxisX;
		double m12 = xAxisY;
		double m13 = xAxisZ;

		double m21 = yAxisX;
		double m22 = yAxisY;
		double m23 = yAxisZ;

		double m31 = zAxisX;
		double m32 = zAxisY;
		double m33 = zAxisZ;

		// size must not exceed either array length. src and dest may share Point3D objects,
		// because each point is read into locals before its fields are written.
		for (int i = 0; i < size; i++) {
			double x = src[i].x + m14;
			double y = src[i].y + m24;
			double z = src[i].z + m34;
			dest[i].x = x * m11 + y * m12 + z * m13 + originX;
			dest[i].y = x * m21 + y * m22 + z * m23 + originY;
			dest[i].z = x * m31 + y * m32 + z * m33 + originZ;
		}
	}

	/**
	 * Transform the normals of an array of Faces. They are
	 * transformed from the original "normal" variable to the "offset" variable.
	 * 
	 * @param faceBuffer
	 *            Array of faces.
	 * @param polyCount
	 *            Number of faces to be transformed.
	 */
	public final synchronized void transformPointPairs(Face[] faceBuffer, int polyCount) {
		double m11 = xAxisX;
		double m12 = xAxisY;
		double m13 = xAxisZ;

		double m21 = yAxisX;
		double m22 = yAxisY;
		double m23 = yAxisZ;

		double m31 = zAxisX;
		double m32 = zAxisY;
		double m33 = zAxisZ;

		Point3D normal, offset;
		double x, y, z;

		for (int i = 0; i < polyCount; i++) {
			// normal is read into locals first, so normal and offset may be the same object.
			normal = faceBuffer[i].normal;
			x = normal.x;
			y = normal.y;
			z = normal.z;
			offset = faceBuffer[i].offset;
			offset.x = x * m11 + y * m12 + z * m13 + originX;
			offset.y = x * m21 + y * m22 + z * m23 + originY;
			offset.z = x * m31 + y * m32 + z * m33 + originZ;
		}
	}

}
