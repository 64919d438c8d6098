/**
 * One triangle: three indices into its mesh's basePositions, a palette colour index, a fill mode
 * and per-edge outline flags.
 */
public class Face {
   public int vertex1;
   public int vertex2;
   public int vertex3;
   public Point3D centroid;
   public int colorIndex;
   public boolean edge1Visible;
   public boolean edge2Visible;
   public boolean edge3Visible;
   public int[] texels;
   public int texelCount;
   public boolean hidden;
   public int[] palette;
   public int fillMode;
   public Point3D normal;
   public Point3D offset;
   public Mesh mesh;
}
