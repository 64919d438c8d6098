/*
 * Renders a scene of procedurally built meshes into an int pixel buffer, one frame per animate
 * call. The build methods append meshes to a linked list through addMesh, which also adds to the
 * applet-wide vertex and face totals; allocateFaces then sizes the face sort buffer from those
 * totals and sets ready. Each frame, animate deforms meshes with three particular names, rebuilds
 * the ones it flagged, transforms meshes and lights by the camera, keeps faces in front of
 * nearClip, sorts them far to near, lights, projects and draws them. A camera must exist before
 * animate runs, and every method that touches the scene is synchronized on the applet.
 */
import java.applet.Applet;

public class SurfaceApplet extends Applet {
  /**
   * Running totals of vertices and faces over all meshes, increased by addMesh and read by
   * allocateFaces.
   */
  public int vertexCount = 0;
  public int faceCount = 0;
  /**
   * View depth (z plus camera.edgeLength) that all three vertices of a face must exceed for the
   * face to be drawn.
   */
  public double nearClip = 20.0D;

  /**
   * Tail of the mesh list; addMesh links each new mesh after it.
   */
  public Mesh currentMesh = null;
  /**
   * Head of the mesh list, walked by every per-frame step and by findMesh.
   */
  public Mesh meshes = null;
  /**
   * Tail of the light list; addLight appends after it.
   */
  public Light currentLight = null;
  public Light lights = null;
  public Camera camera = null;

  /**
   * Reused each frame to hold the faces that pass the near test, sorted by depth; sized by
   * allocateFaces to the face total.
   */
  public Face[] sortedFaces;

  public PolygonRenderer renderer = new PolygonRenderer();

  /**
   * Stays false until allocateFaces has run; until then animate returns at once.
   */
  public boolean ready;
  /**
   * Number of leading entries of sortedFaces filled in the current frame.
   */
  public int visibleFaceCount;
  public int[] palette;
  public double centerX;
  public double centerY;

  /**
   * Overwrites basePositions with screen coordinates, so it has to run after every step of the
   * frame that reads them in view space.
   */
  private final synchronized void projectVertices() {
    // Both the scale and the offset added below come from the centerX and centerY passed to animate,
    // so those arguments set the projection size as well as where the image lands.
    double scaleX = this.camera.scaleX * this.centerX * 2.0;
    double scaleY = this.camera.scaleY * this.centerY * 2.0;

    for (Mesh str = this.meshes; str != null; str = str.next) {
      if (!str.hidden) {
        for (int i = 0; i < str.vertexCount; i++) {
          double x = str.basePositions[i].x;
          // The two negations of y cancel: screen y is view y times scaleY / z, plus centerY.
          double y = -str.basePositions[i].y;
          double z = str.basePositions[i].z + this.camera.edgeLength;
          // Example: camera.scaleX 1 and centerX 160 give scaleX 320, so x 10 at shifted depth 100
          // lands at 10 * 320 / 100 + 160 = 192, stored as 192 * 65536 = 12582912.
          x = x * scaleX / z + this.centerX;
          y = -y * scaleY / z + this.centerY;

          // stored scaled by 65536 for the rasterizer
          str.basePositions[i].x = (x * 65536.0D);
          str.basePositions[i].y = (y * 65536.0D);
          str.basePositions[i].z = (z * 65536.0D);
        }
      }
    }
  }

  /**
   * Sorts sortedFaces[i..j] in place by recursive partitioning around the middle element's depth.
   * Example: depths 5, 30, 12 take one swap and then one recursive call on the last two entries,
   * ending as 30, 12, 5.
   */
  private final synchronized void quickSortFaces(int i, int j)
  {
    int k = i;
    int l = j;
    // Sorts on centroid.z, which collectVisibleFaces set to the face's depth. Values greater than the
    // pivot stay on the left, so the order is descending and the farthest face comes first.
    double midVal = this.sortedFaces[((i + j) / 2)].centroid.z;

    while (true)
    {
      while (this.sortedFaces[k].centroid.z > midVal) k++;
      while (midVal > this.sortedFaces[l].centroid.z) l--;

      if (k < l) {
        Face tmp = this.sortedFaces[k];
        this.sortedFaces[k] = this.sortedFaces[l];
        this.sortedFaces[l] = tmp;
      }
      if (k <= l) {
        k++;
        l--;
      }

      // Scans continue while they have not crossed; after that, [i, l] and [k, j] are still
      // unsorted and are each handled by a recursive call.
      if (k <= l) continue;
      if (i < l) {
        quickSortFaces(i, l);
      }
      if (k < j)
        quickSortFaces(k, j);
      return;
    }
  }

  private final synchronized void collectVisibleFaces()
  {
    double nX = this.camera.edgeVector.x;
    double nY = this.camera.edgeVector.y;
    double nZ = this.camera.edgeVector.z;

    this.visibleFaceCount = 0;

    for (Mesh str = this.meshes; str != null; str = str.next) {
      if (!str.hidden)
      {
        int n = str.faceCount;

        for (int i = 0; i < n; i++) {
          Point3D A = str.basePositions[str.faces[i].vertex1];
          Point3D B = str.basePositions[str.faces[i].vertex2];
          Point3D C = str.basePositions[str.faces[i].vertex3];

          // A face is dropped whole when any vertex fails the test. Example: with edgeLength 100,
          // a vertex at z -85 has depth 15, below 20, so its face is skipped this frame.
          if ((A.z + this.camera.edgeLength > this.nearClip) && (B.z + this.camera.edgeLength > this.nearClip) && (C.z + this.camera.edgeLength > this.nearClip))
          {
            // Stores the mesh's own Face object, so the centroid written next stays on that face
            // for later steps and frames.
            this.sortedFaces[this.visibleFaceCount] = str.faces[i];
            // The centroid is taken in view space. Its z includes camera.edgeLength, the same depth
            // shift used in projectVertices. It is set here before applyLighting reads it.
            this.sortedFaces[this.visibleFaceCount].centroid.x = ((A.x + B.x + C.x) / 3.0D);
            this.sortedFaces[this.visibleFaceCount].centroid.y = ((A.y + B.y + C.y) / 3.0D);
            this.sortedFaces[this.visibleFaceCount].centroid.z = ((A.z + B.z + C.z) / 3.0D + this.camera.edgeLength);

            this.visibleFaceCount += 1;
          }
        }
      }
    }
    // Sorting starts only when at least two faces were kept.
    if (this.visibleFaceCount - 1 > 0) quickSortFaces(0, this.visibleFaceCount - 1);
  }

  /**
   * Each light gets the camera transform alone: a translate by the negated camera pointB, then Y,
   * X and Z rotations by edgeAngles. Each shown mesh first applies its own Y, X, Z rotation and is
   * then combined with that same camera transform before its points and faces are transformed.
   */
  private final synchronized void updateTransforms()
  {
    Transform3D world = new Transform3D();

    for (Light str = this.lights; str != null; str = str.next) {
      str.transform.reset();
      str.transform.translate(-this.camera.pointB.x, -this.camera.pointB.y, -this.camera.pointB.z);
      str.transform.rotateY(this.camera.edgeAngles.y);
      str.transform.rotateX(this.camera.edgeAngles.x);
      str.transform.rotateZ(this.camera.edgeAngles.z);
    }

    world.reset();
    world.translate(-this.camera.pointB.x, -this.camera.pointB.y, -this.camera.pointB.z);
    world.rotateY(this.camera.edgeAngles.y);
    world.rotateX(this.camera.edgeAngles.x);
    world.rotateZ(this.camera.edgeAngles.z);

    for (Mesh str = this.meshes; str != null; str = str.next) {
      if (!str.hidden)
      {
        str.transform.reset();
        str.transform.rotateY(str.angleY);
        str.transform.rotateX(str.angleX);
        str.transform.rotateZ(str.angleZ);
        str.transform.multiply(world);
        str.transform.transformOffsetPoints(str.transformedVertices, str.basePositions, str.vertexCount, str.offset);
        str.transform.transformPointPairs(str.faces, str.faceCount);
      }
    }
  }

  private final synchronized void applyLighting() {
    for (Mesh str = this.meshes; str != null; str = str.next) {
      if (!str.hidden) {
        // The whole light list and the camera's edgeVector are passed, so every shown mesh is
        // shaded against all lights.
        str.shadeVertices(this.lights, this.camera.edgeVector);
      }
    }
  }

  private final synchronized void renderFaces(int[] dest, int width, int height)
  {
    // Faces go out in sorted order, farthest first, so nearer faces are drawn after the ones
    // behind them.
    for (int i = 0; i < this.visibleFaceCount; i++)
      this.renderer.renderFace(dest, width, height, this.sortedFaces[i]);
  }

  /**
   * Each of the three trig terms lies in [-1, 1], so the absolute sum is at most 3 and the result
   * lies in [0, 2].
   */
  public final double wave(double x, double y, double z, double t)
  {
    double tmp = Math.cos((x + x + y + x + x) / 500.0D + t / 10.0D) + Math.sin((y + x + y + y + y) / 500.0D + t / 10.0D) + Math.cos((z + z + z + z + z) / 500.0D + t / 10.0D);

    if (tmp < 0.0D) tmp = -tmp;
    tmp /= 1.5D;

    return tmp;
  }

  /**
   * animate sets dirty on each mesh it deforms; this rebuilds each such mesh once and clears the
   * flag, so a mesh that animate did not change this frame is not rebuilt again.
   */
  private final synchronized void rebuildDirty() {
    for (Mesh str = this.meshes; str != null; str = str.next) {
      if (str.dirty)
      {
        str.rebuild();
        str.dirty = false;
      }
    }
  }

  /**
   * Runs one frame: deforms the named meshes from their original vertices using the frame counter
   * fCount, then calls the pipeline steps in a fixed order. centerX and centerY are stored for
   * projectVertices and set both the image centre and the projection scale.
   */
  public final synchronized void animate(int[] dest, int width, int height, int centerX, int centerY, float fCount) {
    if (!this.ready) {
      return;
    }

    this.centerX = centerX;
    this.centerY = centerY;

    // The camera's derived values are refreshed before any later step reads them.
    this.camera.computeEdge();

    for (Mesh mesh = this.meshes; mesh != null; mesh = mesh.next) {
      if (mesh.name.equals("displace_sphere01"))
      {
        for (int v = 0; v < mesh.vertexCount; v++) {
          // Coordinates are scaled by 1.8 and time by 2 before entering wave, so the bumps both
          // move and change shape over frames.
          double z = wave(mesh.originalVertices[v].x * 1.8D, mesh.originalVertices[v].y * 1.8D, mesh.originalVertices[v].z * 1.8D, fCount * 2.0D);

          // With wave in [0, 2], each vertex is pushed out from the mesh origin by a factor
          // between 1.8 and 3.8.
          z += 1.8D;
          mesh.transformedVertices[v].x = (mesh.originalVertices[v].x * z);
          mesh.transformedVertices[v].y = (mesh.originalVertices[v].y * z);
          mesh.transformedVertices[v].z = (mesh.originalVertices[v].z * z);
        }

        mesh.dirty = true;
      }

      if (mesh.name.equals("twirl_cylinder01"))
      {
        for (int v = 0; v < mesh.vertexCount; v++) {
          // v / 2 is integer division, so vertices 2k and 2k+1 share a twist angle. sin times cos
          // times 2 equals sin of twice the argument, so the angle stays within [-1, 1] radians.
          double z = Math.sin((v / 2 + fCount * 2.0F) / 20.0F) * Math.cos((v / 2 + fCount * 2.0F) / 20.0F) * 2.0D;

          // Rotates x and y about the z axis; the z of transformedVertices is not touched here.
          mesh.transformedVertices[v].x = (mesh.originalVertices[v].x * Math.cos(z) - mesh.originalVertices[v].y * Math.sin(z));
          mesh.transformedVertices[v].y = (mesh.originalVertices[v].y * Math.cos(z) + mesh.originalVertices[v].x * Math.sin(z));
        }

        mesh.dirty = true;
      }

      if (mesh.name.equals("separation_torus01"))
      {
        // Clears every face's hidden flag; the loop below then uses it to mark faces whose
        // vertices were already moved this frame.
        for (int f = 0; f < mesh.faceCount; f++) {
          mesh.faces[f].hidden = false;
        }
        for (int f = 0; f < mesh.faceCount; f++) {
          if (!mesh.faces[f].hidden)
          {
            // Push distance in [1, 101], cycling with fCount.
            double d = (Math.sin(fCount / 3.0F) + 1.0D) * 50.0D + 1.0D;
            double x = 0.0D;
            double y = 0.0D;
            double z = 0.0D;

            // Averages the normals of the face and its partners listed in texels, scaled by d. For
            // a mesh from buildTorus, each face is paired with the other triangle of its quad.
            for (int t = 0; t < mesh.faces[f].texelCount; t++) {
              x += mesh.faces[mesh.faces[f].texels[t]].normal.x * d;
              y += mesh.faces[mesh.faces[f].texels[t]].normal.y * d;
              z += mesh.faces[mesh.faces[f].texels[t]].normal.z * d;
            }

            x /= mesh.faces[f].texelCount;
            y /= mesh.faces[f].texelCount;
            z /= mesh.faces[f].texelCount;

            // Moves all three vertices of every partner face by the averaged offset from their
            // original positions and marks those faces hidden, so the second triangle of a pair is
            // skipped. A vertex shared by several groups keeps the offset of the last group that
            // writes it.
            for (int t = 0; t < mesh.faces[f].texelCount; t++)
            {
              mesh.faces[mesh.faces[f].texels[t]].hidden = true;

              mesh.transformedVertices[mesh.faces[mesh.faces[f].texels[t]].vertex1].x = (mesh.originalVertices[mesh.faces[mesh.faces[f].texels[t]].vertex1].x + x);

              mesh.transformedVertices[mesh.faces[mesh.faces[f].texels[t]].vertex1].y = (mesh.originalVertices[mesh.faces[mesh.faces[f].texels[t]].vertex1].y + y);

              mesh.transformedVertices[mesh.faces[mesh.faces[f].texels[t]].vertex1].z = (mesh.originalVertices[mesh.faces[mesh.faces[f].texels[t]].vertex1].z + z);

              mesh.transformedVertices[mesh.faces[mesh.faces[f].texels[t]].vertex2].x = (mesh.originalVertices[mesh.faces[mesh.faces[f].texels[t]].vertex2].x + x);

              mesh.transformedVertices[mesh.faces[mesh.faces[f].texels[t]].vertex2].y = (mesh.originalVertices[mesh.faces[mesh.faces[f].texels[t]].vertex2].y + y);

              mesh.transformedVertices[mesh.faces[mesh.faces[f].texels[t]].vertex2].z = (mesh.originalVertices[mesh.faces[mesh.faces[f].texels[t]].vertex2].z + z);

              mesh.transformedVertices[mesh.faces[mesh.faces[f].texels[t]].vertex3].x = (mesh.originalVertices[mesh.faces[mesh.faces[f].texels[t]].vertex3].x + x);

              mesh.transformedVertices[mesh.faces[mesh.faces[f].texels[t]].vertex3].y = (mesh.originalVertices[mesh.faces[mesh.faces[f].texels[t]].vertex3].y + y);

              mesh.transformedVertices[mesh.faces[mesh.faces[f].texels[t]].vertex3].z = (mesh.originalVertices[mesh.faces[mesh.faces[f].texels[t]].vertex3].z + z);
            }
          }
        }
      }
    }

    // Rebuilding comes before transforming, and collecting faces comes before projection, because
    // collectVisibleFaces reads view-space basePositions that projectVertices overwrites.
    rebuildDirty();
    updateTransforms();
    collectVisibleFaces();
    applyLighting();
    projectVertices();
    renderFaces(dest, width, height);
  }

  /**
   * Call after the last mesh has been added, because sortedFaces must have room for every face
   * that can pass the near test.
   */
  public final synchronized void allocateFaces()
  {
    this.sortedFaces = new Face[this.faceCount];
    this.ready = true;
    System.out.println(this.faceCount + "  " + this.vertexCount);
  }

  /**
   * Sweeps a ring of sections vertices, radius thickness, along a closed parametric curve with
   * sweep steps, and joins each ring to the next with two triangles per quad.
   */
  public final synchronized void buildKnot(String name, int sections, int sweep, double baseR, double knotR, double thickness)
  {
    // n vertices and 2n faces: one quad per vertex, split into two triangles.
    int n = sections * sweep; int m = sections * sweep * 2;
    addMesh(name, n, m);
    Mesh mesh = this.currentMesh;
    int index = 0;

    double u = 0.0D;
    for (int i = 0; i < sweep; i++) {
      // (cx, cy, cz) is the curve point at parameter u and (dx, dy, dz) is its derivative, so the
      // ring can lie across the tangent.
      double cx = knotR * Math.cos(2.0D * u) + baseR * Math.sin(u);
      double cy = knotR * Math.sin(2.0D * u) + baseR * Math.cos(u);
      double cz = knotR * Math.cos(3.0D * u);
      double dx = -2.0D * knotR * Math.sin(2.0D * u) + baseR * Math.cos(u);
      double dy = 2.0D * knotR * Math.cos(2.0D * u) - baseR * Math.sin(u);
      double dz = -3.0D * knotR * Math.sin(3.0D * u);
      // len1 is the tangent length in the x-z plane and len2 its full length. The ring's two unit
      // axes are (-dz, 0, dx) / len1 and (dx*dy, -len1 squared, dy*dz) / (len1*len2), both at
      // right angles to the tangent, so len1 must be non-zero.
      double len1 = Math.sqrt(dx * dx + dz * dz);
      double len2 = Math.sqrt(dx * dx + dy * dy + dz * dz);
      double v = 0.0D;
      for (int j = 0; j < sections; j++) {
        double vx = cx - thickness * (Math.cos(v) * dz - Math.sin(v) * dx * dy / len2) / len1;
        double vy = cy - thickness * Math.sin(v) * len1 / len2;
        double vz = cz + thickness * (Math.cos(v) * dx + Math.sin(v) * dy * dz / len2) / len1;

        mesh.originalVertices[index].x = vx;
        mesh.originalVertices[index].y = vy;
        mesh.originalVertices[index].z = vz;
        mesh.transformedVertices[index].x = vx;
        mesh.transformedVertices[index].y = vy;
        mesh.transformedVertices[index].z = vz;

        index++;

        v += 2.0D * Math.PI / sections;
      }

      u += 2.0D * Math.PI / sweep;
    }

    int fi = 0;

    for (int i = 0; i < sweep; i++) {
      int offset = i * sections;
      // Start of the next ring; the last ring wraps to ring 0 through % n.
      int offNext = (offset + sections) % n;

      double bestDist = (mesh.originalVertices[offset].x - mesh.originalVertices[offNext].x) * (mesh.originalVertices[offset].x - mesh.originalVertices[offNext].x) + (mesh.originalVertices[offset].y - mesh.originalVertices[offNext].y) * (mesh.originalVertices[offset].y - mesh.originalVertices[offNext].y) + (mesh.originalVertices[offset].z - mesh.originalVertices[offNext].z) * (mesh.originalVertices[offset].z - mesh.originalVertices[offNext].z);

      // find the vertex of the next ring closest to this ring's first vertex
      int closeIndex = 0;
      // The search starts from next-ring vertex 0 (closeIndex 0, bestDist above). For the last
      // ring, jx = j points into ring 0.
      for (int j = 1; j < sections; j++) {
        int jx = j + offset + sections;
        if (i == sweep - 1) jx = j;
        double d = (mesh.originalVertices[offset].x - mesh.originalVertices[jx].x) * (mesh.originalVertices[offset].x - mesh.originalVertices[jx].x) + (mesh.originalVertices[offset].y - mesh.originalVertices[jx].y) * (mesh.originalVertices[offset].y - mesh.originalVertices[jx].y) + (mesh.originalVertices[offset].z - mesh.originalVertices[jx].z) * (mesh.originalVertices[offset].z - mesh.originalVertices[jx].z);

        if (d < bestDist) {
          bestDist = d;
          closeIndex = j;
        }
      }

      for (int j = 0; j < sections; j++) {
        mesh.faces[fi].vertex2 = ((offset + j) % n);
        mesh.faces[fi].vertex1 = ((offset + (j + 1) % sections) % n);
        // Next-ring indices are rotated by closeIndex so each quad joins nearby vertices. Example:
        // sections 8, sweep 3, i 2 gives offset 16, and index (16 + k + 8) % 24 = k, which lies in
        // ring 0.
        mesh.faces[fi].vertex3 = ((offset + (closeIndex + j + 1) % sections + sections) % n);

        // The two triangles of each quad carry opposite flags, so each triangle has one edge
        // marked not visible.
        mesh.faces[fi].edge1Visible = true;
        mesh.faces[fi].edge2Visible = false;
        mesh.faces[fi].edge3Visible = true;

        fi++;

        mesh.faces[fi].vertex2 = ((offset + j) % n);
        mesh.faces[fi].vertex1 = ((offset + (closeIndex + j + 1) % sections + sections) % n);
        mesh.faces[fi].vertex3 = ((offset + (closeIndex + j) % sections + sections) % n);

        mesh.faces[fi].edge1Visible = false;
        mesh.faces[fi].edge2Visible = true;
        mesh.faces[fi].edge3Visible = true;

        fi++;
      }

    }

    mesh.rebuild();
  }

  /**
   * Builds an elliptical torus: sections rings around a centre ellipse of radii sizeR1 and sizeR2,
   * each ring with slices vertices, with tube radii sizeT1 and sizeT2 in the plane and sizeR3
   * along z.
   */
  public final synchronized void buildTorus(String name, float sizeR1, float sizeR2, float sizeR3, float sizeT1, float sizeT2, int sections, int slices)
  {
    int n = sections * slices; int m = sections * slices * 2;
    addMesh(name, n, m);
    Mesh mesh = this.currentMesh;
    mesh.smoothingEnabled = true;

    int vz = 0; for (int i = 0; i < sections; i++) {
      // i / (sections / PI / 2) equals i * 2 * PI / sections, so i steps once round the full
      // circle.
      double cX = Math.cos(i / (sections / Math.PI / 2.0D)) * sizeR1;

      double cY = Math.sin(i / (sections / Math.PI / 2.0D)) * sizeR2;

      for (int j = 0; j < slices; j++) {
        double mX = cX + Math.cos((float) j / (slices / Math.PI / 2.0D))
            * Math.cos((float) i / (sections / Math.PI / 2.0D)) * sizeT1;

        double mY = cY + Math.cos((float) j / (slices / Math.PI / 2.0D))
            * Math.sin((float) i / (sections / Math.PI / 2.0D)) * sizeT2;

        double mZ = Math.sin((float) j / (slices / Math.PI / 2.0D)) * sizeR3;

        mesh.originalVertices[vz].x = mX;
        mesh.originalVertices[vz].y = mY;
        mesh.originalVertices[vz].z = mZ;

        mesh.transformedVertices[vz].x = mX;
        mesh.transformedVertices[vz].y = mY;
        mesh.transformedVertices[vz].z = mZ;

        vz++;
      }
    }

    int j = 0;

    for (int i = 0; i < sections; i++) {
      for (int l = 0; l < slices; l++) {
        mesh.faces[j].vertex2 = (i * slices + l);
        mesh.faces[j].vertex1 = (i * slices + (l + 1) % slices);
        // The % n wraps the last ring's neighbours back to ring 0, closing the torus.
        mesh.faces[j].vertex3 = ((i * slices + l + slices) % n);

        mesh.faces[j].edge1Visible = true;
        mesh.faces[j].edge2Visible = true;
        mesh.faces[j].edge3Visible = false;

        // Each triangle lists itself and the other triangle of its quad (j and j + 1, then j and j
        // - 1); the separation_torus branch of animate moves the pair as one.
        mesh.faces[j].texels = new int[2];
        mesh.faces[j].texelCount = 2;
        mesh.faces[j].texels[0] = j;
        mesh.faces[j].texels[1] = (j + 1);

        j++;

        mesh.faces[j].vertex2 = (i * slices + (l + 1) % slices);
        mesh.faces[j].vertex1 = ((i * slices + (l + 1) % slices + slices) % n);
        mesh.faces[j].vertex3 = ((i * slices + l + slices) % n);

        mesh.faces[j].edge1Visible = true;
        mesh.faces[j].edge2Visible = false;
        mesh.faces[j].edge3Visible = true;

        mesh.faces[j].texels = new int[2];
        mesh.faces[j].texelCount = 2;
        mesh.faces[j].texels[0] = j;
        mesh.faces[j].texels[1] = (j - 1);

        j++;
      }
    }

    mesh.rebuild();
  }

  /**
   * Returns v - 1 capped at m - 1. Callers pass base + sections + 1, so they get base + sections
   * unless that passes the last index. Example: v 5, m 10 gives 4; v 12, m 10 gives 9.
   */
  private final synchronized int clampIndex(int v, int m)
  {
    if (v <= m) return v - 1;

    return m - 1;
  }

  /**
   * Builds an ellipsoid with radii rX, rY, rZ from latitude rings running from one pole (uA 0) to
   * the other (uA 180), each with sections points.
   */
  public final synchronized void buildSphere(String name, double rX, double rY, double rZ, int sections, double sizeT)
  {
    int n = sections * (sections + 1);
    // The face count works out to sections times 2 * sections, two triangles for each vertex in
    // the rings above the last.
    addMesh(name, n, (int)(180.0D / (180.0D / sections) * (360.0D / (360.0D / sections) * 2.0D)));

    Mesh mesh = this.currentMesh;
    int vz = 0;
    // At uA 0 every point has sin 0 = 0 for x and z, so the first ring collapses onto the pole at
    // (0, rY, 0).
    for (double uA = 0.0D; uA <= 180.0D; uA += 180.0D / sections) {
      for (double uB = 0.0D; uB < 360.0D; uB += 360.0D / sections) {
        double mX = rX * Math.sin(uA * Math.PI / 180.0D) * Math.sin(uB * Math.PI / 180.0D);

        double mY = rY * Math.cos(uA * Math.PI / 180.0D);
        double mZ = rZ * Math.sin(uA * Math.PI / 180.0D) * Math.cos(uB * Math.PI / 180.0D);

        mesh.originalVertices[vz].x = mX;
        mesh.originalVertices[vz].y = mY;
        mesh.originalVertices[vz].z = mZ;

        mesh.transformedVertices[vz].x = mX;
        mesh.transformedVertices[vz].y = mY;
        mesh.transformedVertices[vz].z = mZ;

        mesh.basePositions[vz].x = mX;
        mesh.basePositions[vz].y = mY;
        mesh.basePositions[vz].z = mZ;

        vz++;
      }
    }

    int i = 0; int j = 0;

    // Example with sections 4: n is 20, and the pair built for i 0 is (0, 1, 4) and (0, 4, 3).
    for (double uA = 0.0D; uA < 180.0D; uA += 180.0D / sections) {
      for (double uB = 0.0D; uB < 360.0D; uB += 360.0D / sections) {
        mesh.faces[j].vertex1 = i;
        mesh.faces[j].vertex2 = (i + 1);
        mesh.faces[j].vertex3 = clampIndex(i + sections + 1, n);

        mesh.faces[j].edge1Visible = true;
        mesh.faces[j].edge2Visible = true;
        mesh.faces[j].edge3Visible = true;

        j++;

        mesh.faces[j].vertex1 = i;
        mesh.faces[j].vertex2 = (i + sections);
        mesh.faces[j].vertex3 = ((i + sections - 1) % n);

        mesh.faces[j].edge1Visible = true;
        mesh.faces[j].edge2Visible = true;
        mesh.faces[j].edge3Visible = true;

        j++;

        i++;
      }
    }

    // The last two faces built are left out of the count used by later steps.
    mesh.faceCount -= 2;
    mesh.rebuild();
  }

  /**
   * Builds an open tube of slices rings, each with sections vertices and radius sizeT, spaced
   * along z over sizeH, plus two extra centre vertices used for cap fans.
   */
  public final synchronized void buildCylinder(String name, int sections, int slices, double sizeT, double sizeH)
  {
    // The face total matches what is built: 2 * sections * (slices - 1) side triangles plus 2 *
    // sections cap triangles.
    int n = sections * slices + 2; int m = sections * slices * 2;
    addMesh(name, n, m);
    Mesh mesh = this.currentMesh;
    mesh.smoothingEnabled = true;

    double a = 3.1415D;
    int k = 0;

    for (int i = 0; i < slices; i++) {
      for (int j = 0; j < sections; j++) {
        // Integer sections / 2 makes the angle step a / (sections / 2); for even sections that is
        // close to 2 * PI / sections.
        double mX = sizeT * Math.cos((j * a / (sections / 2)));
        double mY = sizeT * Math.sin((j * a / (sections / 2)));
        // Rings run from -sizeH / 2 to sizeH / 2 - sizeH / slices. Example: slices 4 and sizeH 8
        // place rings at z -4, -2, 0 and 2.
        double mZ = sizeH / slices * (i - slices / 2.0D);

        mesh.originalVertices[k].x = mX;
        mesh.originalVertices[k].y = mY;
        mesh.originalVertices[k].z = mZ;

        mesh.transformedVertices[k].x = mX;
        mesh.transformedVertices[k].y = mY;
        mesh.transformedVertices[k].z = mZ;

        k++;
      }
    }

    // p and p + 1 are the cap centres, set to the z of the first and the last ring.
    int p = k;
    double mx = 0.0D;
    double my = 0.0D;
    double mz = -sizeH / 2.0D;
    mesh.originalVertices[k].x = mx;
    mesh.originalVertices[k].y = my;
    mesh.originalVertices[k].z = mz;

    mesh.transformedVertices[k].x = mx;
    mesh.transformedVertices[k].y = my;
    mesh.transformedVertices[k].z = mz;
    k++;

    mx = 0.0D;
    my = 0.0D;
    mz = sizeH / 2.0D - sizeH / slices;
    mesh.originalVertices[k].x = mx;
    mesh.originalVertices[k].y = my;
    mesh.originalVertices[k].z = mz;

    mesh.transformedVertices[k].x = mx;
    mesh.transformedVertices[k].y = my;
    mesh.transformedVertices[k].z = mz;
    k++;

    int j = 0;
    int v = 0;

    for (int i = 0; i < slices - 1; i++) {
      for (int l = 0; l < sections; l++) {
        mesh.faces[j].vertex1 = v;
        mesh.faces[j].vertex2 = (v + 1);
        // The bound n - 2 is the number of ring vertices, so the clamp keeps indices off the two
        // centre vertices.
        mesh.faces[j].vertex3 = clampIndex(v + sections + 1, n - 2);

        mesh.faces[j].texels = new int[2];
        mesh.faces[j].texelCount = 2;
        mesh.faces[j].texels[0] = j;
        mesh.faces[j].texels[1] = (j + 1);

        j++;

        mesh.faces[j].vertex1 = (v + 1);
        mesh.faces[j].vertex2 = clampIndex(v + sections + 2, n - 2);
        mesh.faces[j].vertex3 = clampIndex(v + sections + 1, n - 2);

        mesh.faces[j].texels = new int[2];
        mesh.faces[j].texelCount = 2;
        mesh.faces[j].texels[0] = j;
        mesh.faces[j].texels[1] = (j - 1);

        j++;

        v++;
      }

    }

    int h = j;

    for (int i = 0; i < sections; i++) {
      mesh.faces[j].vertex1 = i;
      mesh.faces[j].vertex2 = ((i + 1) % sections);
      mesh.faces[j].vertex3 = p;
      j++;

      // n - sections - 2 is the first index of the last ring, so this fan closes the top end.
      mesh.faces[j].vertex1 = (i + (n - sections - 2));
      mesh.faces[j].vertex2 = ((i + 1) % sections + (n - sections - 2));

      mesh.faces[j].vertex3 = (p + 1);
      j++;
    }

    // The cap edge flags are assigned after this call, so they replace any edge flags it may have
    // set on the cap faces.
    mesh.markSharpEdges(0.3D);

    j = h;

    for (int i = 0; i < sections; i++) {
      mesh.faces[j].edge1Visible = true;
      mesh.faces[j].edge2Visible = false;
      mesh.faces[j].edge3Visible = false;
      j++;

      mesh.faces[j].edge1Visible = true;
      mesh.faces[j].edge2Visible = false;
      mesh.faces[j].edge3Visible = false;
      j++;
    }

    mesh.rebuild();
  }

  public final synchronized void copyMesh(String nameFrom, String nameTo)
  {
    // An unknown name copies the first mesh, because findMesh falls back to it. Projected vertices
    // start as copies of the transformed ones. texels, texelCount and smoothingEnabled are not copied.
    Mesh right = findMesh(nameFrom);
    addMesh(nameTo, right.vertexCount, right.faceCount);

    for (int i = 0; i < right.vertexCount; i++) {
      double x = right.originalVertices[i].x;
      double y = right.originalVertices[i].y;
      double z = right.originalVertices[i].z;

      this.currentMesh.originalVertices[i].x = x;
      this.currentMesh.originalVertices[i].y = y;
      this.currentMesh.originalVertices[i].z = z;

      x = right.transformedVertices[i].x;
      y = right.transformedVertices[i].y;
      z = right.transformedVertices[i].z;

      this.currentMesh.transformedVertices[i].x = x;
      this.currentMesh.transformedVertices[i].y = y;
      this.currentMesh.transformedVertices[i].z = z;

      x = right.transformedVertices[i].x;
      y = right.transformedVertices[i].y;
      z = right.transformedVertices[i].z;

      this.currentMesh.basePositions[i].x = x;
      this.currentMesh.basePositions[i].y = y;
      this.currentMesh.basePositions[i].z = z;
    }

    // Copies face indices, edge flags, palette and fillMode, so the copy draws with the same
    // topology and look as the source.
    for (int i = 0; i < right.faceCount; i++) {
      this.currentMesh.faces[i].vertex1 = right.faces[i].vertex1;
      this.currentMesh.faces[i].vertex2 = right.faces[i].vertex2;
      this.currentMesh.faces[i].vertex3 = right.faces[i].vertex3;

      this.currentMesh.faces[i].edge1Visible = right.faces[i].edge1Visible;
      this.currentMesh.faces[i].edge2Visible = right.faces[i].edge2Visible;
      this.currentMesh.faces[i].edge3Visible = right.faces[i].edge3Visible;

      this.currentMesh.faces[i].palette = right.faces[i].palette;
      this.currentMesh.faces[i].fillMode = right.faces[i].fillMode;
    }

    this.currentMesh.rebuild();
  }

  /**
   * Appends an empty mesh with vCount vertices and fCount faces, makes it currentMesh for the
   * calling builder to fill, and adds both counts to the applet totals.
   */
  public final synchronized void addMesh(String name, int vCount, int fCount)
  {
    this.vertexCount += vCount;
    this.faceCount += fCount;

    if (this.currentMesh == null) {
      this.currentMesh = new Mesh();
      this.currentMesh.next = null;
      this.meshes = this.currentMesh;
    } else {
      Mesh str = new Mesh();
      this.currentMesh.next = str;
      this.currentMesh = str;
      this.currentMesh.next = null;
    }

    this.currentMesh.name = name;
    this.currentMesh.hidden = false;
    this.currentMesh.originalVertices = new Point3D[vCount];
    this.currentMesh.basePositions = new Point3D[vCount];
    this.currentMesh.transformedVertices = new Point3D[vCount];
    this.currentMesh.faces = new Face[fCount];
    this.currentMesh.transform = new Transform3D();
    this.currentMesh.restOffset = new Point3D();
    this.currentMesh.offset = new Point3D();
    this.currentMesh.faceCount = fCount;
    this.currentMesh.vertexCount = vCount;

    for (int i = 0; i < vCount; i++) {
      this.currentMesh.originalVertices[i] = new Point3D();
      this.currentMesh.basePositions[i] = new Point3D();
      this.currentMesh.transformedVertices[i] = new Point3D();
    }

    for (int i = 0; i < fCount; i++) {
      this.currentMesh.faces[i] = new Face();
      this.currentMesh.faces[i].normal = new Point3D();
      this.currentMesh.faces[i].offset = new Point3D();
      this.currentMesh.faces[i].centroid = new Point3D();
      // Each face keeps a link to the mesh that owns it.
      this.currentMesh.faces[i].mesh = this.currentMesh;
    }

    this.currentMesh.setTriangleGroup(0);
    this.currentMesh.setPalette(this.palette);

    // A new mesh is not rebuilt by rebuildDirty until animate flags it.
    this.currentMesh.dirty = false;
  }

  /**
   * Only one camera is kept; each call replaces the previous one, and name is not stored.
   */
  public final synchronized void addCamera(String name)
  {
    if (this.camera == null) {
      this.camera = new Camera();
    } else {
      this.camera = new Camera();
    }

    this.camera.pointB = new Point3D();

    this.camera.pointA = new Point3D();

    this.camera.edgeAngles = new Point3D();

    this.camera.edgeVector = new Point3D();
  }

  /**
   * Appends a light to the list, with attenuated false.
   */
  public final synchronized void addLight(String name)
  {
    if (this.currentLight == null) {
      this.currentLight = new Light();
      this.currentLight.next = null;
      this.lights = this.currentLight;
    } else {
      Light str = new Light();
      this.currentLight.next = str;
      this.currentLight = str;
      this.currentLight.next = null;
    }

    this.currentLight.position = new Point3D();
    this.currentLight.origin = new Point3D();

    this.currentLight.attenuated = false;
  }

  /**
   * Returns the first mesh whose name matches. With no match it returns the list head, which is
   * null before any mesh exists.
   */
  public final synchronized Mesh findMesh(String name)
  {
    for (Mesh str = this.meshes; str != null; str = str.next) {
      if (name.equals(str.name)) {
        return str;
      }
    }
    return this.meshes;
  }

  public SurfaceApplet() {
    new TriangleRasterizer();
    this.ready = false;
    this.palette = new int[256];

    // grayscale palette
    for (int i = 0; i < 256; i++)
      this.palette[i] = ((i << 16) + (i << 8) + i);
  }
}
