/**
 * Two coordinate pairs; clipping passes alternate, reading one pair, writing the other.
 */
public class ClipVertex {
   public double screenX;
   public double screenY;
   public double clipX;
   public double clipY;
}
