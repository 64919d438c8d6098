/**
 * Holds one point light's position, intensity and optional falloff between nearRadius and
 * farRadius; next chains lights into a list that Mesh walks when shading, and setPosition writes
 * both origin and position, so both must be assigned first.
 */
public class Light{
    public Point3D origin;
    public Point3D position;
    public boolean attenuated;
    public double nearRadius;
    public double farRadius;
    public double intensity;
    public Transform3D transform = new Transform3D();
    public Light next;

    public final synchronized void setPosition(double x, double y, double z){
      origin.x = x;
      origin.y = y;
      origin.z = z;
      position.x = x;
      position.y = y;
      position.z = z;
    }

    public final synchronized void setIntensity(double intensityVal){
      intensity = intensityVal;
    }

    public Light(){
      intensity = 1.0;
    }
}
