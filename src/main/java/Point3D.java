/**
 * Mutable double x, y and z, used as points and vectors.
 */
public class Point3D {
   public double x;
   public double y;
   public double z;
}
