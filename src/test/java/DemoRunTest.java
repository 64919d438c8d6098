/*
 * Plays the demo once in class-level setup and records what the tests need while it runs: a sample
 * per frame, a snapshot near each TARGETS time, geometry read from the scenes' meshes at those
 * moments, box-scene motion counts and the palette blend. Each @Test then only checks this static
 * state and the host's clip log. None of the tests drives the applet, so their order does not
 * matter.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plays the whole demo once (about 92 s) through moneter as its host starts it, and checks each
 * scene in the frames the applet hands its consumers. Times are ms after the sequencer started;
 * scene k plays from about 15000 k.
 */
public class DemoRunTest {
  static final int BLEND = 0x283040, SUPER = 0xc08030, END_LOGO = 0x4080c0;
  static final int[] SIGNS = {0xc04040, 0x40c040, 0x4040c0};
  /**
   * Each time keys the first frame that arrives within 500 ms after it.
   */
  static final int[] TARGETS = {16150, 20000, 22500, 52500, 67500, 80000};

  static AppletHost host;
  static moneter demo;
  /** per frame: time, wave intensity, centre pixel, mean brightness */
  static final List<int[]> samples = new ArrayList<int[]>();
  static final Map<Integer, int[]> shots = new TreeMap<Integer, int[]>();
  /**
   * A colour is appended only when it differs from the last one, so this holds the sequence of
   * sign changes, not one entry per frame.
   */
  static final List<Integer> signColours = new ArrayList<Integer>();
  static final List<Integer> blended = new ArrayList<Integer>();
  static boolean cornersBlack = true;
  static int boxTurnFrames, boxBadRadius;
  static double sphereMin = 9, sphereMax = 0, twirlAngle0, twirlAngle1, torusPairError, torusMinMove = 1e9;

  @BeforeClass
  public static void playDemo() throws Exception {
    host = new AppletHost();
    demo = host.applet;
    demo.addConsumer(new AppletHost.Frames() {
      void onFrame(int[] p) { record(host.elapsed(), p); }
    });
    demo.start();
    // Waits up to 150 s for showDocument; a demo that never ends fails the setup and with it every
    // test.
    assertNotNull("the demo ends by itself", host.awaitShown(150000));
  }

  @AfterClass
  public static void close() {
    host.frame.dispose();
  }

  static void record(int t, int[] p) {
    long sum = 0;
    // Adds the three 8-bit channels, so the mean brightness stored below ranges from 0 to 765.
    for (int i = 0; i < p.length; i++) sum += (p[i] >> 16 & 255) + (p[i] >> 8 & 255) + (p[i] & 255);
    samples.add(new int[] {t, demo.waveIntensityIndex, p[160 * 320 + 160] & 0xffffff, (int) (sum / p.length)});
    // Pixel 0 and the last pixel are the top-left and bottom-right corners; one lit corner in any
    // frame clears the flag for good.
    cornersBlack &= (p[0] & 0xffffff) == 0 && (p[p.length - 1] & 0xffffff) == 0;
    for (int target : TARGETS)
      if (t >= target && t < target + 500 && !shots.containsKey(target)) {
        shots.put(target, p.clone());
        if (target == 22500) sphere();
        if (target == 52500) twirl();
        if (target == 67500) torus();
      }
    // Scene 1 plays from 15000 to 30000 ms; staying 300 ms inside each end keeps frames of the
    // neighbouring scenes out. The box window below does the same for scene 2.
    if (t > 15300 && t < 29700) blended.add(demo.blendedPalette[128]);
    if (t > 30300 && t < 44700) {
      int sign = p[239 * 320 + 223] & 0xffffff;
      if (signColours.isEmpty() || signColours.get(signColours.size() - 1) != sign) signColours.add(sign);
      boolean turning = false;
      // Skips the first mesh, which the load test shows is the hidden box01, so only the 27 copies
      // are counted.
      for (Mesh m = demo.boxScene.meshes.next; m != null; m = m.next) {
        // A copy counts as turning when its offset strays from its rest offset by more than 1,
        // summed over the axes. Its distance from the origin must stay the same, as it does for a
        // turn about the grid's centre.
        turning |= Math.abs(m.offset.x - m.restOffset.x) + Math.abs(m.offset.y - m.restOffset.y) + Math.abs(m.offset.z - m.restOffset.z) > 1;
        if (Math.abs(length(m.offset) - length(m.restOffset)) > 1e-6) boxBadRadius++;
      }
      if (turning) boxTurnFrames++;
    }
  }

  static double length(Point3D p) {
    return Math.sqrt(p.x * p.x + p.y * p.y + p.z * p.z);
  }

  static void sphere() {
    Mesh m = demo.sphereScene.meshes;
    for (int v = 0; v < m.vertexCount; v++) {
      // Ratio of each vertex's displaced length to its original length; the test allows 1.8 to
      // 3.8.
      double r = length(m.transformedVertices[v]) / length(m.originalVertices[v]);
      sphereMin = Math.min(sphereMin, r);
      sphereMax = Math.max(sphereMax, r);
    }
  }

  static double twist(Mesh m, int v) {
    Point3D a = m.originalVertices[v], b = m.transformedVertices[v];
    // Angle turned about the z axis, from the original vertex to the transformed one.
    return Math.atan2(b.y, b.x) - Math.atan2(a.y, a.x);
  }

  static void twirl() {
    Mesh m = demo.twirlScene.meshes;
    // IEEEremainder wraps the difference of two atan2 results into -π..π, so a step across the
    // negative x axis does not read as nearly a full turn.
    twirlAngle0 = Math.IEEEremainder(twist(m, 0), 2 * Math.PI);
    twirlAngle1 = Math.IEEEremainder(twist(m, 1), 2 * Math.PI);
  }

  /** Each face pair moves by one vector, along the mean of the pair's normals. */
  static void torus() {
    Mesh m = demo.torusScene.meshes;
    for (int f = 0; f < m.faceCount; f++) {
      // texels holds the indices of the faces grouped with this one (see MeshRulesTest). Entry 1
      // is taken as the pair's other face, and one vertex of each face gives that face's move.
      Face a = m.faces[f], b = m.faces[a.texels[1]];
      double[] moveA = move(m, a.vertex1), moveB = move(m, b.vertex3);
      double nx = a.normal.x + b.normal.x, ny = a.normal.y + b.normal.y, nz = a.normal.z + b.normal.z;
      // Sum of the absolute components of the move crossed with the summed normals; it is zero
      // when the move is parallel to that sum.
      double cross = Math.abs(moveA[1] * nz - moveA[2] * ny) + Math.abs(moveA[2] * nx - moveA[0] * nz) + Math.abs(moveA[0] * ny - moveA[1] * nx);
      torusPairError = Math.max(torusPairError, Math.abs(moveA[0] - moveB[0]) + Math.abs(moveA[1] - moveB[1]) + Math.abs(moveA[2] - moveB[2]) + cross);
      torusMinMove = Math.min(torusMinMove, Math.sqrt(moveA[0] * moveA[0] + moveA[1] * moveA[1] + moveA[2] * moveA[2]));
    }
  }

  static double[] move(Mesh m, int v) {
    return new double[] {m.transformedVertices[v].x - m.originalVertices[v].x, m.transformedVertices[v].y - m.originalVertices[v].y, m.transformedVertices[v].z - m.originalVertices[v].z};
  }

  /**
   * Samples with from ≤ time < to, in recording order.
   */
  static List<int[]> between(int from, int to) {
    List<int[]> out = new ArrayList<int[]>();
    for (int[] s : samples) if (s[0] >= from && s[0] < to) out.add(s);
    return out;
  }

  /** Pixels with the grey of the height map over blend.gif's colour; -1 for any other. */
  static int backgroundGrey(int p) {
    // Removes blend.gif's colour from each channel. A pixel of BLEND plus 5 on all three channels
    // gives 5, while unequal or negative differences give -1.
    int r = (p >> 16 & 255) - (BLEND >> 16), g = (p >> 8 & 255) - (BLEND >> 8 & 255), b = (p & 255) - (BLEND & 255);
    return r == g && g == b && r >= 0 ? r : -1;
  }

  /**
   * Counts grey, non-black pixels whose squared distance from (160, 160) lies between rMin² and
   * rMax², an annulus around the centre.
   */
  static int countGreyArrowPixels(int[] p, int rMin, int rMax) {
    int n = 0;
    for (int y = 0; y < 320; y++)
      for (int x = 0; x < 320; x++) {
        int c = p[y * 320 + x], r = c >> 16 & 255, d = (x - 160) * (x - 160) + (y - 160) * (y - 160);
        if (r > 0 && r == (c >> 8 & 255) && r == (c & 255) && d >= rMin * rMin && d <= rMax * rMax) n++;
      }
    return n;
  }

  @Test
  public void startLoadsTheDataAndBuildsSixScenes() {
    assertEquals("sound/music.au", demo.sequencer.firstClip.name);
    assertEquals("sound/blip.au", demo.sequencer.firstClip.next.name);
    assertNotNull(demo.sequencer.firstClip.next.clip);
    assertEquals(BLEND, demo.backgroundPixels[0] & 0xffffff);
    int brightest = 0;
    // The bytes compare as signed values, so any above 127 count as negative and cannot raise the
    // maximum.
    for (byte b : demo.heightMap) brightest = Math.max(brightest, b);
    assertTrue("the text height map holds text", brightest > 10 && brightest <= 45);
    int points = 0;
    for (PathPoint p = demo.arrowModel.first; p != null; p = p.next) points++;
    assertEquals(8, points);
    assertTrue("the palettes run up from black", demo.palette1[0] == 0 && (demo.palette1[254] >> 16) > 250 && (demo.palette2[207] & 255) > 200);
    // Shifts 0, 8 and 16 check blue, green and red in turn: no channel of palette 2 falls from one
    // entry to the next.
    for (int shift = 0; shift <= 16; shift += 8) {
      for (int i = 1; i < 255; i++)
        assertTrue("palette 2 entry " + i, (demo.palette2[i] >> shift & 255) >= (demo.palette2[i - 1] >> shift & 255));
      assertTrue("palette 2 runs up to white", (demo.palette2[254] >> shift & 255) > 250);
    }
    assertEquals("knot_rotation01", demo.knotScene.meshes.name);
    assertEquals("displace_sphere01", demo.sphereScene.meshes.name);
    assertEquals("twirl_cylinder01", demo.twirlScene.meshes.name);
    assertEquals("separation_torus01", demo.torusScene.meshes.name);
    assertEquals("box01", demo.endScene.meshes.name);
    Mesh box = demo.boxScene.meshes;
    assertEquals("box01", box.name);
    assertTrue(box.hidden);
    int copies = 0;
    for (Mesh m = box.next; m != null; m = m.next) copies++;
    assertEquals(27, copies);
  }

  @Test
  public void loadModelReadsTheLittleEndianBox() {
    Mesh box = demo.boxScene.meshes;
    assertEquals(8, box.vertexCount);
    assertEquals(12, box.faceCount);
    assertEquals(-25, box.originalVertices[0].x, 0);
    assertEquals(25, box.originalVertices[7].z, 0);
    assertEquals("scaled by 3", 75, box.transformedVertices[7].y, 1e-9);
    assertEquals(2, box.faces[0].vertex2);
    assertEquals(3, box.faces[0].vertex3);
    for (int f = 0; f < 12; f++) {
      Face face = box.faces[f];
      int shown = (face.edge1Visible ? 1 : 0) + (face.edge2Visible ? 1 : 0) + (face.edge3Visible ? 1 : 0);
      assertEquals("only the quad's diagonal is hidden", 2, shown);
    }
  }

  @Test
  public void knotFadesInThenShowsTheSuperLogoAfterTheFirstBlip() {
    List<int[]> early = between(0, 400), before = between(0, 1400), later = between(3200, 14000);
    assertFalse(early.isEmpty() || later.isEmpty());
    // The mean brightness of the first frame must be under a third of that of the first frame
    // after 3200 ms.
    assertTrue("fading in", early.get(0)[3] * 3 < later.get(0)[3]);
    // Until 1400 ms the centre pixel is never SUPER, and from 3200 to 14000 ms it always is; this
    // places the logo after the blip at 1500 ms.
    for (int[] s : before) assertNotEquals(SUPER, s[2]);
    for (int[] s : later) assertEquals(SUPER, s[2]);
    assertTrue(demo.knotScene.visibleFaceCount > 0);
  }

  @Test
  public void sphereIsDisplacedWithABlendedPaletteAndARingOfArrows() {
    assertTrue(sphereMin >= 1.8 - 1e-9 && sphereMax <= 3.8 + 1e-9 && sphereMax - sphereMin > 0.1);
    int p1 = demo.palette1[128], p2 = demo.palette2[128];
    for (int c : blended)
      for (int shift = 0; shift <= 16; shift += 8) {
        int v = c >> shift & 255, a = p1 >> shift & 255, b = p2 >> shift & 255;
        // Each channel of every blended entry must lie between the two palettes' entries for index
        // 128, with 1 of rounding either way.
        assertTrue(v >= Math.min(a, b) - 1 && v <= Math.max(a, b) + 1);
      }
    assertTrue(blended.stream().distinct().count() > 10);
    assertTrue(countGreyArrowPixels(shots.get(22500), 110, 150) > 40);
  }

  @Test
  public void boxGridTurnsItsSlicesAndTheSignsChange() {
    assertTrue(boxTurnFrames > 100);
    assertEquals("slices turn about the grid's centre", 0, boxBadRadius);
    assertTrue("signs " + signColours, signColours.size() >= 14);
    // The first recorded sign must be SIGNS[0], and colours then follow the order of SIGNS,
    // wrapping after three.
    for (int i = 0; i < signColours.size(); i++) assertEquals(SIGNS[i % 3], (int) signColours.get(i));
  }

  @Test
  public void twirlTwistsTheCylinderWithArrowsOnAPulsingCircle() {
    assertEquals("vertices 2k and 2k+1 share a twist", twirlAngle0, twirlAngle1, 1e-9);
    assertTrue(Math.abs(twirlAngle0) > 1e-6 && Math.abs(twirlAngle0) <= 1);
    assertTrue(countGreyArrowPixels(shots.get(52500), 95, 140) > 40);
  }

  @Test
  public void torusFacePairsMoveApartAlongTheirNormals() {
    Mesh m = demo.torusScene.meshes;
    assertEquals("no vertex is shared", 3 * m.faceCount, m.vertexCount);
    assertTrue(torusPairError < 1e-6);
    assertTrue(torusMinMove >= 0.5);
  }

  @Test
  public void endShowsLogoBorderGreetingsAndFadesOut() {
    int[] p = shots.get(80000);
    assertEquals(END_LOGO, p[160 * 320 + 160] & 0xffffff);
    int border = 0, greetings = 0;
    for (int y = 110; y < 240; y++)
      for (int x = 0; x < 320; x++) {
        int c = p[y * 320 + x] & 0xffffff;
        // White pixels count as border only in rows 110 to 123 or 198 to 201. Below row 203,
        // pixels with red over 150 and red equal to blue count as greetings.
        if (c == 0xffffff && (y <= 123 || (y >= 198 && y <= 201))) border++;
        if (y > 203 && (c >> 16) > 150 && (c >> 16) == (c & 255)) greetings++;
      }
    assertTrue("marching border", border > 20);
    assertTrue("greetings bar", greetings > 50);
    // get(0) is the first frame of each window; a window without frames throws instead of failing
    // the assertion.
    int last = between(89500, 91000).get(0)[3];
    assertTrue("fading out", last * 4 < between(80000, 81000).get(0)[3]);
  }

  @Test
  public void backgroundScrollsBrightensAfterABlipAndTheShadowFramesIt() {
    assertTrue(cornersBlack);
    // 16150 ms lies just after the blip at 16000 ms, and 20000 ms lies well after it.
    int[] calm = shots.get(20000), bright = shots.get(16150);
    int calmMin = 99, brightMin = 99, lit = 0;
    for (int i = 0; i < calm.length; i++) {
      int a = backgroundGrey(calm[i]), b = backgroundGrey(bright[i]);
      if (a >= 0) calmMin = Math.min(calmMin, a);
      if (a > 0) lit++;
      if (b >= 0) brightMin = Math.min(brightMin, b);
    }
    // In the calm shot the darkest background grey is exactly blend.gif's colour, while after the
    // blip every background pixel sits above it.
    assertEquals(0, calmMin);
    assertTrue("text on the background", lit > 500);
    assertTrue("the blip lifts the whole map", brightMin > 0);
    List<Integer> wave = new ArrayList<Integer>();
    // Collects the distinct wave intensity indices seen in the 700 ms after the blip.
    for (int[] s : between(16000, 16700)) if (!wave.contains(s[1])) wave.add(s[1]);
    assertTrue("the flash fades through many levels " + wave, wave.size() >= 6 && wave.contains(0));
  }

  @Test
  public void musicPlaysLoopsAndStopsTheScriptsClipsOnTime() {
    List<String> log = new ArrayList<String>(host.clipLog);
    assertTrue(log.toString(), log.get(0).startsWith("loop music.au "));
    // Blips are matched to these times in log order, with 200 ms of slack; a seventh blip would
    // run past the array and throw.
    int[] blips = {1500, 16000, 31000, 46000, 61000, 76000};
    int n = 0;
    for (String line : log)
      if (line.startsWith("play blip.au ")) {
        int at = Integer.parseInt(line.split(" ")[2]);
        assertTrue(line, at >= blips[n] && at < blips[n] + 200);
        n++;
      }
    assertEquals(6, n);
    // Only the first music.au stop counts, and get() throws if the log holds none.
    int stop = Integer.parseInt(log.stream().filter(l -> l.startsWith("stop music.au")).findFirst().get().split(" ")[2]);
    assertTrue("the script stops the music at 88000, not stopAll", stop >= 88000 && stop < 88200);
  }

  @Test
  public void theEndStopsTheSoundPaintsBlackAndShowsBlankHtml() throws Exception {
    assertEquals(new URL(host.base, "blank.html"), host.shown);
    List<String> log = host.clipLog;
    assertTrue(log.toString(), log.get(log.size() - 2).startsWith("stop ") && log.get(log.size() - 1).startsWith("stop "));
    assertEquals(Color.BLACK, host.screenColor(160, 160));
  }
}
