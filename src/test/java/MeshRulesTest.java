/*
 * Builds small meshes the way a SurfaceApplet scene does, by filling its current mesh's vertex and
 * face arrays and then calling rebuild. It then checks the face normals, the shading from
 * shadeVertices, the neighbour lists from enableSmoothing and the output of duplicateVertices.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Normals, lighting, neighbour lists and duplicateVertices on meshes made as the scenes make them. */
public class MeshRulesTest {
  static Mesh mesh(double[][] vertices, int[][] faces) {
    SurfaceApplet scene = new SurfaceApplet();
    scene.addMesh("m", vertices.length, faces.length);
    Mesh m = scene.currentMesh;
    // Original and transformed vertices start equal, and rebuild is called only after every vertex
    // and face index has been set.
    for (int v = 0; v < vertices.length; v++) {
      m.originalVertices[v].x = m.transformedVertices[v].x = vertices[v][0];
      m.originalVertices[v].y = m.transformedVertices[v].y = vertices[v][1];
      m.originalVertices[v].z = m.transformedVertices[v].z = vertices[v][2];
    }
    for (int f = 0; f < faces.length; f++) {
      m.faces[f].vertex1 = faces[f][0];
      m.faces[f].vertex2 = faces[f][1];
      m.faces[f].vertex3 = faces[f][2];
    }
    m.rebuild();
    return m;
  }

  static Light light(double x, double y, double z, Light next) {
    Light l = new Light();
    l.origin = new Point3D();
    l.position = new Point3D();
    l.setPosition(x, y, z);
    l.next = next;
    return l;
  }

  /**
   * Faces 0 and 1 cover the unit square in the z = 0 plane; face 2 stands in the x = 0 plane, up
   * to the fifth point at (0, 0, 1).
   */
  static final double[][] SQUARE_AND_WALL = {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {1, 1, 0}, {0, 0, 1}};
  static final int[][] THREE_FACES = {{0, 1, 2}, {1, 3, 2}, {0, 2, 4}};

  @Test
  public void normalsAreUnitCrossProductsAndFlip() {
    Mesh m = mesh(SQUARE_AND_WALL, THREE_FACES);
    // (1,0,0) × (0,1,0) gives +z for face 0; for face 2, (0,1,0) × (0,0,1) gives +x.
    assertEquals(1, m.faces[0].normal.z, 1e-12);
    assertEquals(1, m.faces[1].normal.z, 1e-12);
    assertEquals(1, m.faces[2].normal.x, 1e-12);
    m.toggleFlipNormals();
    assertEquals(-1, m.faces[0].normal.z, 1e-12);
    Mesh flat = mesh(new double[][] {{0, 0, 0}, {0.01, 0, 0}, {0, 0.01, 0}}, new int[][] {{0, 1, 2}});
    // Both edges are 0.01 long, so the cross product is (0, 0, 0.0001) and is left unnormalised.
    assertEquals("a tiny triangle keeps its raw vector", 0.0001, flat.faces[0].normal.z, 1e-12);
  }

  @Test
  public void lightingSumsFacingLightsAttenuatesAndClamps() {
    Mesh m = mesh(SQUARE_AND_WALL, THREE_FACES);
    for (Face f : m.faces) f.centroid = new Point3D();
    m.shadeVertices(light(0, 0, 10, null), null);
    assertEquals(255, m.faces[0].colorIndex);
    assertEquals("facing away", 0, m.faces[2].colorIndex);
    Light far = light(0, 0, 20, null);
    far.attenuated = true;
    far.nearRadius = 10;
    far.farRadius = 30;
    m.shadeVertices(far, null);
    // At distance 20 the light sits halfway from the near radius 10 to the far radius 30, so 255 ×
    // 0.5 = 127.5 truncates to 127.
    assertEquals(127, m.faces[0].colorIndex);
    far.setPosition(0, 0, 40);
    m.shadeVertices(far, null);
    assertEquals("beyond the far radius", 0, m.faces[0].colorIndex);
    far.setPosition(0, 0, 5);
    m.shadeVertices(far, null);
    assertEquals("nearer than the near radius", 255, m.faces[0].colorIndex);
    Light twoLights = light(0, 0, 10, light(0, 0, 10, null));
    twoLights.setIntensity(0.6);
    m.shadeVertices(twoLights, null);
    // Only the first light in the chain gets intensity 0.6; adding the second light's share gives
    // 1.6, which still yields 255.
    assertEquals("1.6 is capped", 255, m.faces[0].colorIndex);
  }

  @Test
  public void neighbourListsGroupFacesThatShareANormalAndAverageThem() {
    Mesh m = mesh(SQUARE_AND_WALL, THREE_FACES);
    m.enableSmoothing(0.1);
    assertArrayEquals(new int[] {0, 1}, m.faces[0].texels);
    assertArrayEquals(new int[] {2}, m.faces[2].texels);
    for (Face f : m.faces) f.centroid = new Point3D();
    m.faces[1].centroid.x = 1;
    m.shadeVertices(light(0, 0, 1, null), null);
    // Face 1's centroid at (1,0,0) sees the light along (-1,0,1)/√2, which alone gives 255/√2, or
    // 180. Averaged with face 0's 255, both faces get (255 + 180) / 2 = 217.
    int lone = (int) (255 / Math.sqrt(2));
    assertEquals((255 + lone) / 2, m.faces[0].colorIndex);
    assertEquals(m.faces[0].colorIndex, m.faces[1].colorIndex);
  }

  @Test
  public void duplicateVerticesGivesEachFaceItsOwnCopies() {
    Mesh m = mesh(SQUARE_AND_WALL, THREE_FACES);
    m.duplicateVertices();
    // Three faces of three vertices each give 9. Face 1 takes copies 3 to 5 of its vertices 1, 3
    // and 2, and copy 8 is face 2's vertex 4.
    assertEquals(9, m.vertexCount);
    assertEquals(3, m.faces[1].vertex1);
    assertEquals(5, m.faces[1].vertex3);
    assertEquals(1, m.originalVertices[3].x, 0);
    assertEquals(1, m.transformedVertices[4].y, 0);
    assertEquals(1, m.originalVertices[8].z, 0);
  }
}
