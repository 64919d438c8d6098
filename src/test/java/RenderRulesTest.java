/*
 * Checks the shared maths and raster code on its own: Transform3D composition, Camera.computeEdge,
 * TriangleRasterizer, PolygonRenderer clipping and ShapeRenderer lines. The raster checks draw
 * into plain int buffers, with coordinates in 16.16 fixed point, and count the pixels of a test
 * colour.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules under every scene: transforms, the camera's angles, the fills and the clipping at the buffer's edges. */
public class RenderRulesTest {
  static final int FIX = 65536;

  static Point3D point(double x, double y, double z) {
    Point3D p = new Point3D();
    p.x = x;
    p.y = y;
    p.z = z;
    return p;
  }

  /**
   * Runs one point through transformOffsetPoints and returns the single result.
   */
  static Point3D apply(Transform3D t, double x, double y, double z, Point3D offset) {
    Point3D[] out = {new Point3D()};
    t.transformOffsetPoints(new Point3D[] {point(x, y, z)}, out, 1, offset);
    return out[0];
  }

  static void assertPoint(double x, double y, double z, Point3D p) {
    assertEquals(x, p.x, 1e-9);
    assertEquals(y, p.y, 1e-9);
    assertEquals(z, p.z, 1e-9);
  }

  static int count(int[] buffer, int color) {
    int n = 0;
    for (int c : buffer) if (c == color) n++;
    return n;
  }

  @Test
  public void rotationsTranslationAndMultiplyComposeInOrder() {
    Transform3D t = new Transform3D();
    t.rotateY(Math.PI / 2);
    assertPoint(1, 0, 0, apply(t, 0, 0, 1, new Point3D()));
    t.reset();
    t.rotateX(Math.PI / 2);
    assertPoint(0, 1, 0, apply(t, 0, 0, 1, new Point3D()));
    t.reset();
    t.rotateZ(Math.PI / 2);
    assertPoint(0, 1, 0, apply(t, 1, 0, 0, new Point3D()));
    t.reset();
    t.translate(1, 0, 0);
    // The translation is applied before the rotation. The origin moves to (1,0,0) and turns to
    // (0,0,-1); with offset (0,0,1) the point becomes (1,0,1) and turns to (1,0,-1), so the offset
    // is added before the matrix.
    t.rotateY(Math.PI / 2);
    assertPoint(0, 0, -1, apply(t, 0, 0, 0, new Point3D()));
    assertPoint(1, 0, -1, apply(t, 0, 0, 0, point(0, 0, 1)));

    Transform3D a = new Transform3D(), b = new Transform3D(), both = new Transform3D();
    a.rotateY(0.4);
    a.translate(3, -2, 5);
    b.rotateX(1.1);
    b.rotateZ(-0.7);
    b.translate(0, 4, 1);
    both.rotateY(0.4);
    both.translate(3, -2, 5);
    both.rotateX(1.1);
    both.rotateZ(-0.7);
    both.translate(0, 4, 1);
    // a.multiply(b) must act like one transform given all five steps in this order.
    a.multiply(b);
    Point3D expected = apply(both, 1, 2, 3, new Point3D());
    assertPoint(expected.x, expected.y, expected.z, apply(a, 1, 2, 3, new Point3D()));
  }

  @Test
  public void cameraEdgeGivesLengthDirectionAndAngles() {
    Camera camera = new Camera();
    camera.pointA = point(0, 0, 100);
    camera.pointB = new Point3D();
    camera.edgeVector = new Point3D();
    camera.edgeAngles = new Point3D();
    // pointA at (0,0,100) and pointB at the origin give a length of 100, the unit vector from A to
    // B and a yaw of π.
    camera.computeEdge();
    assertEquals(100, camera.edgeLength, 1e-9);
    assertPoint(0, 0, -1, camera.edgeVector);
    assertEquals(0, camera.edgeAngles.x, 1e-9);
    assertEquals(Math.PI, camera.edgeAngles.y, 1e-9);
    camera.setPosition(100, 0, 0);
    camera.computeEdge();
    assertEquals("z == 0 takes the quarter turn", Math.PI / 2, camera.edgeAngles.y, 1e-9);
    camera.setPosition(0, 100, 0);
    camera.computeEdge();
    assertEquals(-Math.PI / 2, camera.edgeAngles.x, 1e-9);
  }

  @Test
  public void fillTriangleCoversRowsAndLeavesTheRightColumn() {
    int[] buffer = new int[320 * 320];
    TriangleRasterizer r = new TriangleRasterizer();
    // A right triangle with 10-pixel legs from (10,10): row y fills x = 10 to 29 − y, so 10 + 9 +
    // … + 1 = 55 pixels, and column 20 and row 20 stay empty.
    r.fillTriangle(buffer, 320, point(20 * FIX, 10 * FIX, 0), point(10 * FIX, 20 * FIX, 0), point(10 * FIX, 10 * FIX, 0), 7);
    assertEquals(55, count(buffer, 7));
    assertEquals(7, buffer[10 * 320 + 19]);
    assertEquals(0, buffer[10 * 320 + 20]);
    assertEquals(7, buffer[19 * 320 + 10]);
    assertEquals(0, buffer[20 * 320 + 10]);
    int[] narrow = new int[40 * 40];
    // The same triangle in a 40-wide buffer lands on the same pixels only if each row advances by
    // the given width.
    r.fillTriangle(narrow, 40, point(20 * FIX, 10 * FIX, 0), point(10 * FIX, 20 * FIX, 0), point(10 * FIX, 10 * FIX, 0), 7);
    assertEquals(55, count(narrow, 7));
    assertEquals("rows are screenWidth apart", 7, narrow[19 * 40 + 10]);
    r.fillTriangle(buffer, 320, point(30 * FIX, 5 * FIX, 0), point(90 * FIX, 5 * FIX, 0), point(60 * FIX, 5 * FIX, 0), 9);
    assertEquals("no height, no pixels", 0, count(buffer, 9));
  }

  static Face face(double[][] pixels) {
    SurfaceApplet scene = new SurfaceApplet();
    scene.addMesh("f", 3, 1);
    Mesh m = scene.currentMesh;
    for (int v = 0; v < 3; v++) {
      m.basePositions[v].x = pixels[v][0] * FIX;
      m.basePositions[v].y = pixels[v][1] * FIX;
    }
    Face f = m.faces[0];
    f.vertex1 = 0;
    f.vertex2 = 1;
    f.vertex3 = 2;
    f.palette = new int[] {5};
    return f;
  }

  @Test
  public void polygonClippingStopsOnePixelInsideTheRightAndBottomEdges() {
    int[] buffer = new int[320 * 320];
    PolygonRenderer renderer = new PolygonRenderer();
    renderer.renderFace(buffer, 320, 320, face(new double[][] {{-1000, -1000}, {2000, -1000}, {-1000, 2000}}));
    // A triangle far larger than the buffer fills only columns and rows 0 to 317: 318 × 318 =
    // 101124 pixels.
    assertEquals(318 * 318, count(buffer, 5));
    assertEquals(5, buffer[0]);
    assertEquals(5, buffer[317 * 320 + 317]);
    assertEquals(0, buffer[318]);
    assertEquals(0, buffer[318 * 320]);

    buffer = new int[320 * 320];
    // One triangle lies wholly left of x = 0; the other spans rows 319 to 400, all beyond the last
    // row that gets filled.
    renderer.renderFace(buffer, 320, 320, face(new double[][] {{-1000, 10}, {-10, 10}, {-500, 300}}));
    renderer.renderFace(buffer, 320, 320, face(new double[][] {{10, 400}, {300, 330}, {100, 319}}));
    assertEquals("wholly off the buffer", 0, count(buffer, 5));
  }

  @Test
  public void linesAreClippedAlongTheirSlopeOrClamped() {
    int[] buffer = new int[320 * 320];
    ShapeRenderer shapes = new ShapeRenderer();
    shapes.drawLine(buffer, 320, -50 * FIX, -50 * FIX, 400 * FIX, 400 * FIX, 3, (char) 255);
    // The diagonal from (-50,-50) to (400,400) keeps only the pixels (i,i) for i = 0 to 316, 317
    // in all.
    assertEquals(317, count(buffer, 3));
    for (int i = 0; i <= 316; i++) assertEquals(3, buffer[i * 320 + i]);
    // A vertical line from row 400 up to row -20 is clamped to rows 0 to 316 at x = 10.
    shapes.drawLine(buffer, 320, 10 * FIX, 400 * FIX, 10 * FIX, -20 * FIX, 4, (char) 255);
    assertEquals(317, count(buffer, 4));
    assertEquals(4, buffer[10]);
    assertEquals(4, buffer[316 * 320 + 10]);
  }
}
