/*
 * Keeps a triangle mesh as face and vertex arrays with explicit counts, plus a set of base
 * coordinates and a working copy that scaling, jittering and centering rewrite. rebuild derives a
 * unit normal per face from the working copy, and shadeVertices turns normals, face centroids and
 * a linked list of Light objects into a 0..255 color index per face. When smoothing is on, those
 * indices are averaged over neighbor lists that buildNeighborLists makes by comparing normals.
 * rebuild therefore has to run before buildNeighborLists and before shadeVertices, and again after
 * any vertex change. Every method is synchronized on the mesh, so one call runs at a time per
 * instance.
 */
import java.applet.Applet;

public class Mesh extends Applet{
    public double angleX;
    public double angleY;
    public double angleZ;
    public Face[] faces;
    /**
     * Base coordinates that scaleVertices, jitterVertices and the centerOn methods read from.
     */
    public Point3D[] originalVertices;
    public int faceCount;
    /**
     * Working coordinates read by rebuild, markSharpEdges and duplicateVertices.
     */
    public Point3D[] transformedVertices;
    public Point3D[] basePositions;
    public Point3D offset;
    public Point3D restOffset;
    public int vertexCount;
    public Transform3D transform;
    public boolean smoothingEnabled;
    /**
     * Largest distance between two faces' normals that still counts them as neighbors; for unit
     * normals the useful range is 0 to 2.
     */
    public double neighborRadius;
    public boolean flipNormals;
    public boolean dirty;
    /**
     * State of nextRandom, reset by jitterVertices.
     */
    public int seed;
    public String name;
    public boolean hidden;
    public Mesh next;

    public final synchronized void hide(){
      hidden = true;
    }

    public final synchronized void show(){
      hidden = false;
    }
    public final synchronized void setCurrentOffset(double x, double y, double z){
      offset.x = x;
      offset.y = y;
      offset.z = z;
    }

    /**
     * The current offset is moved to the rest offset as well, so a later setCurrentOffset call must
     * come after this one to place the mesh elsewhere.
     */
    public final synchronized void setOffset(double x, double y, double z){
      restOffset.x = x;
      restOffset.y = y;
      restOffset.z = z;
      setCurrentOffset(x, y, z);
    }

    public final synchronized void setTriangleGroup(int group){
      for(int i = 0; i < faceCount; i++){
        faces[i].fillMode = group;
      }
    }

    /**
     * The same array reference is stored in every face, so later changes to data show through all
     * faces at once.
     */
    public final synchronized void setPalette(int[] data){
      for(int i = 0; i < faceCount; i++){
        faces[i].palette = data;
      }
    }

    /**
     * Takes the cross product of (p1 - p2) and (p1 - p3) from the transformed vertices and stores
     * the normalized result in each face's normal field.
     */
    public final synchronized void rebuild(){
      for(int i = 0; i < faceCount; i++){
        int v1 = faces[i].vertex1;
        Point3D p1 = transformedVertices[v1];
        int v2 = faces[i].vertex2;
        Point3D p2 = transformedVertices[v2];
        int v3 = faces[i].vertex3;
        Point3D p3 = transformedVertices[v3];
        double ax = p1.x; double ay = p1.y; double az = p1.z;
        double bx = p2.x; double by = p2.y; double bz = p2.z;
        double cx = p3.x; double cy = p3.y; double cz = p3.z;
        // For example p1 (0,0,0), p2 (1,0,0) and p3 (0,1,0) give (0,0,1).
        double nx = (ay - by) * (az - cz) - ((az - bz) * (ay - cy));
        double ny = (az - bz) * (ax - cx) - ((ax - bx) * (az - cz));
        double nz = (ax - bx) * (ay - cy) - ((ay - by) * (ax - cx));

        double len = Math.sqrt((nx * nx) + (ny * ny) + (nz * nz));
        // len comes from sqrt and so is never negative. A face whose cross product is 0.01 long or
        // less keeps its raw short vector instead of being divided by a near-zero length.
        if(len <= 0.01 && len >= -0.01){
          len = 1;
        }

        // Negating the divisor reverses every normal, degenerate ones included.
        if(flipNormals){
          len = -len;
        }

        faces[i].normal.x = nx / len;
        faces[i].normal.y = ny / len;
        faces[i].normal.z = nz / len;
      }
    }

    //sums the diffuse contribution of every light in the linked list for the given point and normal
    private final synchronized double accumulateLight(Light lights, double x, double y, double z, double normalX, double normalY, double normalZ){
      double level = 0.0;
      double factor = 0.0;
      double sum = 0.0;
      for(Light i = lights; i != null; i = i.next){
        double diffX = i.position.x - x;
        double diffY = i.position.y - y;
        double diffZ = i.position.z - z;
        double dist = Math.sqrt((diffX * diffX) + (diffY * diffY) + (diffZ * diffZ));
        double ndiffX = diffX / dist;
        double ndiffY = diffY / dist;
        double ndiffZ = diffZ / dist;
        if(dist == 0.0){
          dist = 1;
        }
        // The level is 1 up to nearRadius and falls linearly to 0 at farRadius. For example, near
        // 10, far 30 and dist 20 give 1 - 10/20 = 0.5.
        if(i.attenuated){
          if(dist >= i.nearRadius && dist <= i.farRadius){
            level = 1.0 - ((dist - i.nearRadius) / (i.farRadius - i.nearRadius));
          }else if(dist > i.farRadius){
            level = 0;
          }else{
            level = 1;
          }
        }else{
          level = 1;
        }
        if(level > 0){
          // The dot product is the cosine between the normalized direction to the light and the
          // face normal, scaled by falloff.
          factor = (ndiffX * normalX + ndiffY * normalY + ndiffZ * normalZ) * level;
          // Lights facing the back of the face give a negative factor and add nothing. Sums can
          // pass 1, for example two head-on lights of intensity 1 give 2, and the caller clamps.
          if(factor > 0){
            sum = sum + factor * (i.intensity);
          }
        }
      }
      return sum;
    }

    //computes a color index per triangle and, when smoothing is on, averages it over neighboring triangles
    public final synchronized void shadeVertices(Light lights, Point3D eye){
      for(int i = 0; i < faceCount; i++){
        double cx = faces[i].centroid.x;
        double cy = faces[i].centroid.y;
        double cz = faces[i].centroid.z;
        double nx = faces[i].normal.x;
        double ny = faces[i].normal.y;
        double nz = faces[i].normal.z;
        double factor = accumulateLight(lights, cx, cy, cz, nx, ny, nz);
        // The cast truncates, so a factor of 0.5 gives 127, and the two tests below clamp the
        // result to 0..255.
        faces[i].colorIndex = (int)(factor * 255); //255 here is color max
        // hidden is cleared on every face here because the smoothing pass below uses it to mark
        // faces already averaged.
        faces[i].hidden = false;
        if(faces[i].colorIndex > 255){
          faces[i].colorIndex = 255;
        }
        if(faces[i].colorIndex < 0){
          faces[i].colorIndex = 0;
        }
      }
      // Each face not yet marked averages the indices of its neighbor list, writes the average to
      // all of them and marks them, itself included when it is in its own list. For example 100,
      // 200 and 201 give 501 / 3 = 167. A neighbor may already carry an earlier group's average,
      // so results depend on face order.
      if(smoothingEnabled){
        for(int i = 0; i < faceCount; i++){
          if(!faces[i].hidden){
            int tCount = faces[i].texelCount;
            if(tCount != 0){
              int sum = 0;
              int in;
              for(int j = 0; j < tCount; j++){
                sum = sum + faces[faces[i].texels[j]].colorIndex;
                in = faces[i].texels[j];
                faces[in].hidden = true;
              }
              int avgCol = sum / tCount;
              for(int k = 0; k < tCount; k++){
                in = faces[i].texels[k];
                faces[in].colorIndex = avgCol;
              }
            }
          }
        }
      }
    }

    /**
     * Shifts x so the extent is centered on 0 and returns the shift.
     */
    public final synchronized double centerOnX(){
      double max = -Double.MAX_VALUE;
      double min = Double.MAX_VALUE;
      for(int i = 0; i < vertexCount; i++){
        if(originalVertices[i].x > max){
          max = originalVertices[i].x;
        }
        if(originalVertices[i].x < min){
          min = originalVertices[i].x;
        }
      }
      // The shift uses the midpoint found above. For example, min -2 and max 6 give 2, so the
      // range becomes -4..4. Any transform in transformedVertices is overwritten on this axis.
      for(int i = 0; i < vertexCount; i++){
        originalVertices[i].x = originalVertices[i].x - (min + (max - min) / 2.0f);
        transformedVertices[i].x = originalVertices[i].x;
      }
      return min + ((max - min) / 2.0);
    }

    /**
     * Same as centerOnX on y. With no vertices, max - min overflows to negative infinity, so the
     * returned midpoint is negative infinity.
     */
    public final synchronized double centerOnY(){
      double max = -Double.MAX_VALUE;
      double min = Double.MAX_VALUE;
      for(int i = 0; i < vertexCount; i++){
        if(originalVertices[i].y > max){
          max = originalVertices[i].y;
        }
        if(originalVertices[i].y < min){
          min = originalVertices[i].y;
        }
      }
      for(int i = 0; i < vertexCount; i++){
        originalVertices[i].y = originalVertices[i].y - (min + (max - min) / 2.0);
        transformedVertices[i].y = originalVertices[i].y;
      }
      return min + ((max - min) / 2.0);
    }

    /**
     * Same as centerOnX on z; x and y in transformedVertices are left untouched.
     */
    public final synchronized double centerOnZ(){
      double max = -Double.MAX_VALUE;
      double min = Double.MAX_VALUE;
      int i;
      for(i = 0; i < vertexCount; i++){
        if(originalVertices[i].z > max){
          max = originalVertices[i].z;
        }
        if(originalVertices[i].z < min){
          min = originalVertices[i].z;
        }
      }
      for(i = 0; i < vertexCount; i++){
        originalVertices[i].z = originalVertices[i].z - (min + (max - min) / 2.0);
        transformedVertices[i].z = originalVertices[i].z;
      }
      return min + ((max - min) / 2.0);
    }

    //cosine of the angle at v3 between the directions to v1 and v2
    private final synchronized double cosineAt(Point3D v1, Point3D v2, Point3D v3){
      Point3D f = new Point3D();
      Point3D s = new Point3D();
      f.x = v1.x - v3.x;
      f.y = v1.y - v3.y;
      f.z = v1.z - v3.z;
      // If v1 coincides with v3, d is 0 and the result is NaN, which fails every >= test in
      // markSharpEdges.
      double d = Math.sqrt((f.x * f.x) + (f.y * f.y) + (f.z * f.z));
      f.x = f.x / d;
      f.y = f.y / d;
      f.z = f.z / d;
      s.x = v2.x - v3.x;
      s.y = v2.y - v3.y;
      s.z = v2.z - v3.z;
      d = Math.sqrt((s.x * s.x) + (s.y * s.y) + (s.z * s.z));
      s.x = s.x / d;
      s.y = s.y / d;
      s.z = s.z / d;
      // For example v3 (0,0,0), v1 (1,0,0) and v2 (1,1,0) give about 0.707, the cosine of 45
      // degrees.
      return((f.x * s.x) + (f.y * s.y) + (f.z * s.z));
    }

    /**
     * A flag is set when the cosine of a corner is at least value, which means the corner is no
     * wider than the arccosine of value. edge1Visible follows the corner at vertex3, edge2Visible
     * the one at vertex1 and edge3Visible the one at vertex2. With value 0.5, a right isosceles
     * triangle flags its two 45 degree corners (0.707) but not the 90 degree one (0).
     */
    public final synchronized void markSharpEdges(double value){
      for(int i = 0; i < faceCount; i++){
        faces[i].edge1Visible = false;
        faces[i].edge2Visible = false;
        faces[i].edge3Visible = false;
        double angle = cosineAt(transformedVertices[faces[i].vertex1],
                    transformedVertices[faces[i].vertex2],
                    transformedVertices[faces[i].vertex3]);
        if(angle >= value){
          faces[i].edge1Visible = true;
        }
        double angle2 = cosineAt(transformedVertices[faces[i].vertex2],
                    transformedVertices[faces[i].vertex3],
                    transformedVertices[faces[i].vertex1]);
        if(angle2 >= value){
          faces[i].edge2Visible = true;
        }
        double angle3 = cosineAt(transformedVertices[faces[i].vertex3],
                    transformedVertices[faces[i].vertex1],
                                 transformedVertices[faces[i].vertex2]);
        if(angle3 >= value){
          faces[i].edge3Visible = true;
        }
      }
    }

    /**
     * Always starts from originalVertices, so scales do not compound: factor 2 and then factor 3
     * leaves the mesh at 3 times, not 6.
     */
    public final synchronized void scaleVertices(double factor){
      for(int i = 0; i < vertexCount; i++){
        transformedVertices[i].x = factor * originalVertices[i].x;
        transformedVertices[i].y = factor * originalVertices[i].y;
        transformedVertices[i].z = factor * originalVertices[i].z;
      }
    }

    /**
     * For unit normals the distance is sqrt(2 - 2cos θ), so value 1 accepts normals up to 60
     * degrees apart. The test is inclusive, so value 0 still matches equal normals.
     */
    private final synchronized boolean areNeighbors(Face face1, Face face2, double value){
      double difX = face1.normal.x - face2.normal.x;
      double difY = face1.normal.y - face2.normal.y;
      double difZ = face1.normal.z - face2.normal.z;
      double distance = Math.sqrt((difX * difX) + (difY * difY) + (difZ * difZ));
      if(distance <= value){
        return true;
      }
      return false;
    }

    /**
     * Neighbors are chosen by normal, so rebuild must have run first.
     */
    public final synchronized void enableSmoothing(double value){
      smoothingEnabled = true;
      neighborRadius = value;
      buildNeighborLists();
    }

    /**
     * Switches the averaging on and keeps the neighbor lists the faces already have.
     */
    public final synchronized void enableSmoothing(){
      smoothingEnabled = true;
    }

    /**
     * Takes two passes so each array is sized exactly: count first, then fill. The cost is
     * quadratic in faceCount. A face is its own neighbor whenever neighborRadius is at least
     * 0.
     */
    public final synchronized void buildNeighborLists(){
      int i = 0; 
      for(i = 0; i < faceCount; i++){
        int tCount = 0; 
        for(int j = 0; j < faceCount; j++){
          if(areNeighbors(faces[i], faces[j], neighborRadius)){
            tCount = tCount + 1;
          }
        }
        // texels holds the indices of neighbor faces, face i included whenever it qualifies.
        faces[i].texels = new int[tCount];
        int count = 0;
        for(int j = 0; j < faceCount; j++){
          if(areNeighbors(faces[i], faces[j], neighborRadius)){
            faces[i].texels[count] = j;
            count = count + 1;
          }
        }
        faces[i].texelCount = count;
      }
    }

    /**
     * Gives each triangle three vertices of its own, so the count becomes 3 * faceCount.
     * Triangle i ends up using indices 3i, 3i+1 and 3i+2, and no vertex is shared any more.
     */
    public final synchronized void duplicateVertices(){
      int count = faceCount * 3;
      int j;
      // Fresh Point3D objects get the coordinates copied field by field, so the new arrays share
      // no objects with the old ones.
      Point3D[] position = new Point3D[count];
      Point3D[] transPos = new Point3D[count];
      Point3D[] basePos = new Point3D[count];
      for(j = 0; j < count; j++){
        position[j] = new Point3D();
        transPos[j] = new Point3D();
        basePos[j] = new Point3D();
      }
      int index = 0;
      for(int i = 0; i < faceCount; i++){
        position[index].x = originalVertices[faces[i].vertex1].x;
        position[index].y = originalVertices[faces[i].vertex1].y;
        position[index].z = originalVertices[faces[i].vertex1].z;
        transPos[index].x = transformedVertices[faces[i].vertex1].x;
        transPos[index].y = transformedVertices[faces[i].vertex1].y;
        transPos[index].z = transformedVertices[faces[i].vertex1].z;
                                   basePos[index].x = basePositions[faces[i].vertex1].x;
        basePos[index].y = basePositions[faces[i].vertex1].y;
        basePos[index].z = basePositions[faces[i].vertex1].z;
        // The old index is replaced only after all three arrays have read it; moving this line
        // earlier would copy from the new slot instead.
        faces[i].vertex1 = index;
        index = index + 1;
        position[index].x = originalVertices[faces[i].vertex2].x;
        position[index].y = originalVertices[faces[i].vertex2].y;
        position[index].z = originalVertices[faces[i].vertex2].z;
        transPos[index].x = transformedVertices[faces[i].vertex2].x;
        transPos[index].y = transformedVertices[faces[i].vertex2].y;
        transPos[index].z = transformedVertices[faces[i].vertex2].z;
                                   basePos[index].x = basePositions[faces[i].vertex2].x;
        basePos[index].y = basePositions[faces[i].vertex2].y;
        basePos[index].z = basePositions[faces[i].vertex2].z;
        faces[i].vertex2 = index;
        index = index + 1;
        position[index].x = originalVertices[faces[i].vertex3].x;
        position[index].y = originalVertices[faces[i].vertex3].y;
        position[index].z = originalVertices[faces[i].vertex3].z;
        transPos[index].x = transformedVertices[faces[i].vertex3].x;
        transPos[index].y = transformedVertices[faces[i].vertex3].y;
        transPos[index].z = transformedVertices[faces[i].vertex3].z;
                                   basePos[index].x = basePositions[faces[i].vertex3].x;
        basePos[index].y = basePositions[faces[i].vertex3].y;
        basePos[index].z = basePositions[faces[i].vertex3].z;
        faces[i].vertex3 = index;
        index = index + 1;
      }
      // Once replaced, the old arrays are no longer referenced from here; System.gc only requests
      // a collection.
      originalVertices = null;
      transformedVertices = null;
      basePositions = null;
      originalVertices = position;
      transformedVertices = transPos;
      basePositions = basePos;
      vertexCount = count;
      System.gc();
    }

    //linear congruential generator; the result is taken from the seed before advancing it
    private final synchronized int nextRandom(){
      int current = seed;
      // int multiplication wraps modulo 2^32 as Java defines.
      seed = (seed * 1103515245) + 12345;
      // Bits 10 to 24 of the old seed give 0..32767. For example seed 0 returns 0 and becomes
      // 12345, and the next call returns 12345 >> 10 = 12.
      int rand = (current >> 10) & 32767;
      return rand;
    }

    /**
     * Draws three values per vertex in x, y, z order, so the same newSeed repeats the same jitter.
     */
    public final synchronized void jitterVertices(double x, double y, double z, int newSeed){
      seed = newSeed;
      for(int i = 0; i < vertexCount; i++){
        // The remainder is 0..9999, so each axis is scaled by a factor from 1 up to just under 1 +
        // the axis argument. For example x 0.2 and rand 5000 give 1.1, turning 10 into 11.
        double rand = nextRandom() % 10000;
        double percentage = rand / 10000.0 * x + 1;
        transformedVertices[i].x = originalVertices[i].x * percentage;
        rand = nextRandom() % 10000;
        percentage = rand / 10000.0 * y + 1;
        transformedVertices[i].y = originalVertices[i].y * percentage;
        rand = nextRandom() % 10000;
        percentage = rand / 10000.0 * z + 1;
        transformedVertices[i].z = originalVertices[i].z * percentage;
        // Writing back into originalVertices makes jitters compound and become the base for later
        // scaling and centering.
        originalVertices[i].x = transformedVertices[i].x;
        originalVertices[i].y = transformedVertices[i].y;
        originalVertices[i].z = transformedVertices[i].z;
      }
      dirty = true;
    }

    /**
     * Flipping every normal keeps the distances between normals, so existing neighbor lists stay
     * valid; only shading has to be redone.
     */
    public final synchronized void toggleFlipNormals(){
      if(!flipNormals){
        flipNormals = true;
      }else{
        flipNormals = false;
      }
      rebuild();
    }
    /**
     * Only the angles and flipNormals are set here; faces, the vertex arrays, offset and
     * restOffset start null and need assigning before the methods that read them.
     */
    public Mesh(){
      angleX = 0;
      angleY = 0;
      angleZ = 0;
      flipNormals = false;
      new Bootstrap();
    }

}
