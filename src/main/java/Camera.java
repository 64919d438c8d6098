/**
 * Turns two points into a direction: computeEdge reads pointA and pointB, which setPosition and
 * setTarget fill in. It stores their distance, yaw and pitch angles, and a unit vector from pointA
 * toward pointB. The four Point3D fields are not created here and must be assigned before any
 * method runs. For example, with pointA at the origin and pointB at (0, 0, 10), edgeLength is 10,
 * yaw is 2π, pitch is 0 and edgeVector is (0, 0, 1). Equal points make pitch and edgeVector NaN.
 * setFov sets both scales to tan(fov / 2), replacing the 256 defaults, and the constructor applies
 * it.
 */
public class Camera {
   public double edgeLength;
   public Point3D pointA;
   public Point3D pointB;
   public Point3D edgeVector;
   public Point3D edgeAngles;
   public double scaleX = 256.0D;
   public double scaleY = 256.0D;
   public double fieldOfView;

   public final synchronized void computeEdge() {
      this.edgeVector.x = this.pointA.x - this.pointB.x;
      this.edgeVector.y = this.pointA.y - this.pointB.y;
      this.edgeVector.z = this.pointA.z - this.pointB.z;
      this.edgeLength = Math.sqrt(this.edgeVector.x * this.edgeVector.x + this.edgeVector.y * this.edgeVector.y + this.edgeVector.z * this.edgeVector.z);
      if (this.edgeVector.z != 0.0D) {
         this.edgeAngles.y = Math.atan(this.edgeVector.x / this.edgeVector.z);
      } else {
         this.edgeAngles.y = Math.PI / 2.0D;
      }

      if (this.edgeVector.z >= 0.0D) {
         this.edgeAngles.y += Math.PI;
      }

      double cosPitch = (this.pointA.y - this.pointB.y) / this.edgeLength;
      this.edgeAngles.x = Math.acos(cosPitch);
      this.edgeAngles.x -= Math.PI / 2.0D;
      this.edgeAngles.y = 2.0D * Math.PI - this.edgeAngles.y;
      this.edgeVector.x = this.pointB.x - this.pointA.x;
      this.edgeVector.y = this.pointB.y - this.pointA.y;
      this.edgeVector.z = this.pointB.z - this.pointA.z;
      this.edgeVector.x /= this.edgeLength;
      this.edgeVector.y /= this.edgeLength;
      this.edgeVector.z /= this.edgeLength;
   }

   public final synchronized void setPosition(double x, double y, double z) {
      this.pointA.x = x;
      this.pointA.y = y;
      this.pointA.z = z;
   }

   public final synchronized void setTarget(double x, double y, double z) {
      this.pointB.x = x;
      this.pointB.y = y;
      this.pointB.z = z;
   }

   public final synchronized void setFov(double fov) {
      this.fieldOfView = fov;
      this.scaleX = Math.tan(this.fieldOfView / 2.0D);
      this.scaleY = Math.tan(this.fieldOfView / 2.0D);
   }

   public Camera() {
      this.fieldOfView = 1.0471666666666668D;
      this.setFov(this.fieldOfView);
   }
}
