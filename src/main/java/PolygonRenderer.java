/*
 * Draws one mesh triangle into an int pixel array, taking its corners from basePositions as screen
 * coordinates in 16.16 fixed point. renderFace drops a triangle lying wholly past one screen edge
 * and fills one lying wholly on screen directly. Otherwise it clips the triangle against the left,
 * right, top and bottom edges in turn, then splits the clipped polygon into a fan of triangles for
 * fillFace. The clip buffer, counters and fan points are instance fields reused by every call,
 * which is why the methods are synchronized.
 */
import java.applet.Applet;

public class PolygonRenderer extends Applet {
   public TriangleRasterizer rasterizer = new TriangleRasterizer();
   /**
    * Scratch corners for each fan triangle; only x and y are written, and they are overwritten for
    * every triangle.
    */
   public Point3D fanOrigin = new Point3D();
   public Point3D fanPrev = new Point3D();
   public Point3D fanNext = new Point3D();
   /**
    * Coordinate difference between an edge's endpoints along the axis being clipped; it is the
    * divisor when a crossing point is interpolated.
    */
   public double delta;
   /**
    * vertexCount is the polygon size entering a clip pass and outCount the size written so far;
    * prevIndex and curIndex name the edge being tested.
    */
   public int vertexCount;
   public int outCount;
   public int prevIndex;
   public int nextIndex;
   public int curIndex;
   /**
    * Eight vertices made by the constructor; a triangle cut by four straight edges has at most
    * seven corners.
    */
   public ClipVertex[] clipVertices;
   public int index;

  /**
   * Modes 0 and 3 fill with the face's palette colour, modes 1 and 2 fill with 0xFF000000, and any
   * other mode fills nothing. The points go straight to fillTriangle, so they must already lie
   * inside the framebuffer.
   */
  private final synchronized void fillFace(int[] framebuffer, int screenWidth, Face face, Point3D v1, Point3D v2, Point3D v3) {
     int color;
     if (face.fillMode == 0 || face.fillMode == 3) {
        color = face.palette[face.colorIndex];
        rasterizer.fillTriangle(framebuffer, screenWidth, v1, v2, v3, color);
     }

     if (face.fillMode == 1 || face.fillMode == 2) {
        color = -16777216;
        rasterizer.fillTriangle(framebuffer, screenWidth, v1, v2, v3, color);
     }

  }

   public final synchronized void renderFace(int[] framebuffer, int screenWidth, int screenHeight, Face face) {
      // Screen bounds in 16.16 fixed point
      int clipRight = (screenWidth - 1) * 256 * 256;
      // For a 320 by 200 screen, clipRight is 319 × 65536 = 20905984 and clipBottom is 199 × 65536
      // = 13041664; the last column and row count as outside.
      int clipBottom = (screenHeight - 1) * 256 * 256;
      int color = 0;
      Point3D p1 = face.mesh.basePositions[face.vertex1];
      Point3D p2 = face.mesh.basePositions[face.vertex2];
      Point3D p3 = face.mesh.basePositions[face.vertex3];
      // Unclipped corners, kept for the outline pass at the end, which draws the original edges
      // rather than the clipped polygon.
      double origX1 = p1.x;
      double origX2 = p2.x;
      double origX3 = p3.x;
      double origY1 = p1.y;
      double origY2 = p2.y;
      double origY3 = p3.y;
      // When all three corners are past the same edge, no part can be visible. Corners past
      // different edges are not rejected here and may still clip to nothing.
      if (p1.x < 0.0D && p2.x < 0.0D && p3.x < 0.0D) {
         return;
      }

      if (p1.y < 0.0D && p2.y < 0.0D && p3.y < 0.0D) {
         return;
      }

      if (p1.x >= (double)clipRight && p2.x >= (double)clipRight && p3.x >= (double)clipRight) {
         return;
      }

      if (p1.y >= (double)clipBottom && p2.y >= (double)clipBottom && p3.y >= (double)clipBottom) {
         return;
      }

      // All corners lie inside [0, clipRight) by [0, clipBottom), so no clipping is needed.
      // Outlines follow the fill: modes 1 and 2 in the palette colour over a 0xFF000000 fill, mode
      // 3 in 0xFF000000 over a palette fill.
      if (p1.x >= 0.0D && p2.x >= 0.0D && p3.x >= 0.0D && p1.y >= 0.0D && p2.y >= 0.0D && p3.y >= 0.0D && p1.y < (double)clipBottom && p2.y < (double)clipBottom && p3.y < (double)clipBottom && p1.x < (double)clipRight && p2.x < (double)clipRight && p3.x < (double)clipRight) {
         this.fillFace(framebuffer, screenWidth, face, p1, p2, p3);
         color = face.palette[face.colorIndex];
         if (face.fillMode == 1 || face.fillMode == 2) {
            // edge1Visible covers corners 1–2, edge2Visible 2–3, edge3Visible 1–3.
            if (face.edge1Visible) {
               rasterizer.drawLine(framebuffer, screenWidth, (int)p1.x, (int)p1.y, (int)p2.x, (int)p2.y, color);
            }

            if (face.edge2Visible) {
               rasterizer.drawLine(framebuffer, screenWidth, (int)p2.x, (int)p2.y, (int)p3.x, (int)p3.y, color);
            }

            if (face.edge3Visible) {
               rasterizer.drawLine(framebuffer, screenWidth, (int)p1.x, (int)p1.y, (int)p3.x, (int)p3.y, color);
            }
         }

         if (face.fillMode == 3) {
            if (face.edge1Visible) {
               rasterizer.drawLine(framebuffer, screenWidth, (int)p1.x, (int)p1.y, (int)p2.x, (int)p2.y, -16777216);
            }

            if (face.edge2Visible) {
               rasterizer.drawLine(framebuffer, screenWidth, (int)p2.x, (int)p2.y, (int)p3.x, (int)p3.y, -16777216);
            }

            if (face.edge3Visible) {
               rasterizer.drawLine(framebuffer, screenWidth, (int)p1.x, (int)p1.y, (int)p3.x, (int)p3.y, -16777216);
            }
         }

         return;
      }

      // The four Sutherland–Hodgman passes below read one coordinate pair and write the other, so
      // one array serves as both input and output.
      this.clipVertices[0].screenX = p1.x;
      this.clipVertices[0].screenY = p1.y;
      this.clipVertices[1].screenX = p2.x;
      this.clipVertices[1].screenY = p2.y;
      this.clipVertices[2].screenX = p3.x;
      this.clipVertices[2].screenY = p3.y;
      this.vertexCount = 3;
      this.outCount = 0;
      // Starting at the last vertex makes the first edge tested the closing one, from the last
      // corner back to the first.
      this.prevIndex = this.vertexCount - 1;

      // Left edge, x >= 0. Both ends inside keeps cur; inside to outside adds the crossing;
      // outside to inside adds the crossing, then cur; both outside adds nothing.
      for(this.curIndex = 0; this.curIndex <= this.vertexCount - 1; ++this.curIndex) {
         if (this.clipVertices[this.prevIndex].screenX >= 0.0D && this.clipVertices[this.curIndex].screenX >= 0.0D) {
            this.clipVertices[this.outCount].clipX = this.clipVertices[this.curIndex].screenX;
            this.clipVertices[this.outCount].clipY = this.clipVertices[this.curIndex].screenY;
            ++this.outCount;
         }

         if (this.clipVertices[this.prevIndex].screenX >= 0.0D && this.clipVertices[this.curIndex].screenX < 0.0D) {
            this.delta = this.clipVertices[this.curIndex].screenX - this.clipVertices[this.prevIndex].screenX;
            if (this.delta == 0.0D) {
               this.delta = 10000.0D;
            }

            this.clipVertices[this.outCount].clipX = 0.0D;
            // The crossing lies the fraction (0 - prev.x) / delta of the way from prev to cur.
            this.clipVertices[this.outCount].clipY = (this.clipVertices[this.curIndex].screenY - this.clipVertices[this.prevIndex].screenY) * (0.0D - this.clipVertices[this.prevIndex].screenX) / this.delta + this.clipVertices[this.prevIndex].screenY;
            ++this.outCount;
         }

         // In pixels, prev (-2, 0) to cur (6, 8): delta is 8, clipY is 8 × 2 / 8 = 2, so (0, 2)
         // and then (6, 8) are added.
         if (this.clipVertices[this.prevIndex].screenX < 0.0D && this.clipVertices[this.curIndex].screenX >= 0.0D) {
            this.clipVertices[this.outCount].clipX = 0.0D;
            this.delta = this.clipVertices[this.curIndex].screenX - this.clipVertices[this.prevIndex].screenX;
            if (this.delta == 0.0D) {
               this.delta = 10000.0D;
            }

            this.clipVertices[this.outCount].clipY = (this.clipVertices[this.curIndex].screenY - this.clipVertices[this.prevIndex].screenY) * (0.0D - this.clipVertices[this.prevIndex].screenX) / this.delta + this.clipVertices[this.prevIndex].screenY;
            ++this.outCount;
            this.clipVertices[this.outCount].clipX = this.clipVertices[this.curIndex].screenX;
            this.clipVertices[this.outCount].clipY = this.clipVertices[this.curIndex].screenY;
            ++this.outCount;
         }

         this.prevIndex = this.curIndex;
      }

      // If a pass keeps no vertex, prevIndex becomes -1 and the later loops do not run, so nothing
      // is filled.
      this.vertexCount = this.outCount;
      this.outCount = 0;
      this.prevIndex = this.vertexCount - 1;

      for(this.curIndex = 0; this.curIndex <= this.vertexCount - 1; ++this.curIndex) {
         // Right edge, x < clipRight; reads clip pairs and writes screen pairs.
         if (this.clipVertices[this.prevIndex].clipX < (double)clipRight && this.clipVertices[this.curIndex].clipX < (double)clipRight) {
            this.clipVertices[this.outCount].screenX = this.clipVertices[this.curIndex].clipX;
            this.clipVertices[this.outCount].screenY = this.clipVertices[this.curIndex].clipY;
            ++this.outCount;
         }

         if (this.clipVertices[this.prevIndex].clipX < (double)clipRight && this.clipVertices[this.curIndex].clipX >= (double)clipRight) {
            // Crossings go to clipRight - 65536, one pixel inside the bound, with y interpolated
            // at that x; for a 320-pixel-wide screen that is 318 × 65536.
            this.clipVertices[this.outCount].screenX = clipRight - 65536;
            this.delta = this.clipVertices[this.curIndex].clipX - this.clipVertices[this.prevIndex].clipX;
            if (this.delta == 0.0D) {
               this.delta = 10000.0D;
            }

            this.clipVertices[this.outCount].screenY = (this.clipVertices[this.curIndex].clipY - this.clipVertices[this.prevIndex].clipY) * ((double)(clipRight - 65536) - this.clipVertices[this.prevIndex].clipX) / this.delta + this.clipVertices[this.prevIndex].clipY;
            ++this.outCount;
         }

         if (this.clipVertices[this.prevIndex].clipX >= (double)clipRight && this.clipVertices[this.curIndex].clipX < (double)clipRight) {
            this.clipVertices[this.outCount].screenX = clipRight - 65536;
            this.delta = this.clipVertices[this.curIndex].clipX - this.clipVertices[this.prevIndex].clipX;
            if (this.delta == 0.0D) {
               this.delta = 10000.0D;
            }

            this.clipVertices[this.outCount].screenY = (this.clipVertices[this.curIndex].clipY - this.clipVertices[this.prevIndex].clipY) * ((double)(clipRight - 65536) - this.clipVertices[this.prevIndex].clipX) / this.delta + this.clipVertices[this.prevIndex].clipY;
            ++this.outCount;
            this.clipVertices[this.outCount].screenX = this.clipVertices[this.curIndex].clipX;
            this.clipVertices[this.outCount].screenY = this.clipVertices[this.curIndex].clipY;
            ++this.outCount;
         }

         this.prevIndex = this.curIndex;
      }

      this.vertexCount = this.outCount;
      this.outCount = 0;
      this.prevIndex = this.vertexCount - 1;

      // Top edge, y >= 0; the same rules with the axes swapped.
      for(this.curIndex = 0; this.curIndex <= this.vertexCount - 1; ++this.curIndex) {
         if (this.clipVertices[this.prevIndex].screenY >= 0.0D && this.clipVertices[this.curIndex].screenY >= 0.0D) {
            this.clipVertices[this.outCount].clipX = this.clipVertices[this.curIndex].screenX;
            this.clipVertices[this.outCount].clipY = this.clipVertices[this.curIndex].screenY;
            ++this.outCount;
         }

         if (this.clipVertices[this.prevIndex].screenY >= 0.0D && this.clipVertices[this.curIndex].screenY < 0.0D) {
            this.delta = this.clipVertices[this.curIndex].screenY - this.clipVertices[this.prevIndex].screenY;
            if (this.delta == 0.0D) {
               this.delta = 10000.0D;
            }

            this.clipVertices[this.outCount].clipY = 0.0D;
            this.clipVertices[this.outCount].clipX = (0.0D - this.clipVertices[this.prevIndex].screenY) * (this.clipVertices[this.curIndex].screenX - this.clipVertices[this.prevIndex].screenX) / this.delta + this.clipVertices[this.prevIndex].screenX;
            ++this.outCount;
         }

         if (this.clipVertices[this.prevIndex].screenY < 0.0D && this.clipVertices[this.curIndex].screenY >= 0.0D) {
            this.delta = this.clipVertices[this.curIndex].screenY - this.clipVertices[this.prevIndex].screenY;
            if (this.delta == 0.0D) {
               this.delta = 10000.0D;
            }

            this.clipVertices[this.outCount].clipX = (0.0D - this.clipVertices[this.prevIndex].screenY) * (this.clipVertices[this.curIndex].screenX - this.clipVertices[this.prevIndex].screenX) / this.delta + this.clipVertices[this.prevIndex].screenX;
            this.clipVertices[this.outCount].clipY = 0.0D;
            ++this.outCount;
            this.clipVertices[this.outCount].clipX = this.clipVertices[this.curIndex].screenX;
            this.clipVertices[this.outCount].clipY = this.clipVertices[this.curIndex].screenY;
            ++this.outCount;
         }

         this.prevIndex = this.curIndex;
      }

      this.vertexCount = this.outCount;
      this.outCount = 0;
      this.prevIndex = this.vertexCount - 1;

      for(this.curIndex = 0; this.curIndex <= this.vertexCount - 1; ++this.curIndex) {
         // Bottom edge, y < clipBottom; crossings go one row above the bound, and the result ends
         // in the screen pairs read by the fan loop.
         if (this.clipVertices[this.prevIndex].clipY < (double)clipBottom && this.clipVertices[this.curIndex].clipY < (double)clipBottom) {
            this.clipVertices[this.outCount].screenX = this.clipVertices[this.curIndex].clipX;
            this.clipVertices[this.outCount].screenY = this.clipVertices[this.curIndex].clipY;
            ++this.outCount;
         }

         if (this.clipVertices[this.prevIndex].clipY < (double)clipBottom && this.clipVertices[this.curIndex].clipY >= (double)clipBottom) {
            this.delta = this.clipVertices[this.curIndex].clipY - this.clipVertices[this.prevIndex].clipY;
            if (this.delta == 0.0D) {
               this.delta = 10000.0D;
            }

            this.clipVertices[this.outCount].screenX = (((double)(clipBottom - 65536) - this.clipVertices[this.prevIndex].clipY) * (this.clipVertices[this.curIndex].clipX - this.clipVertices[this.prevIndex].clipX) / this.delta + this.clipVertices[this.prevIndex].clipX);
            this.clipVertices[this.outCount].screenY = clipBottom - 65536;
            ++this.outCount;
         }

         if (this.clipVertices[this.prevIndex].clipY >= (double)clipBottom && this.clipVertices[this.curIndex].clipY < (double)clipBottom) {
            this.delta = this.clipVertices[this.curIndex].clipY - this.clipVertices[this.prevIndex].clipY;
            if (this.delta == 0.0D) {
               this.delta = 10000.0D;
            }

            this.clipVertices[this.outCount].screenY = clipBottom - 65536;
            this.clipVertices[this.outCount].screenX = (((double)(clipBottom - 65536) - this.clipVertices[this.prevIndex].clipY) * (this.clipVertices[this.curIndex].clipX - this.clipVertices[this.prevIndex].clipX) / this.delta + this.clipVertices[this.prevIndex].clipX);
            ++this.outCount;
            this.clipVertices[this.outCount].screenX = this.clipVertices[this.curIndex].clipX;
            this.clipVertices[this.outCount].screenY = this.clipVertices[this.curIndex].clipY;
            ++this.outCount;
         }

         this.prevIndex = this.curIndex;
      }

      // An n-vertex polygon yields n - 2 triangles sharing vertex 0, so five vertices give three;
      // fewer than three skip the loop. Reusing the fan points is possible because fillTriangle
      // swaps only its local references.
      this.vertexCount = this.outCount;
      this.prevIndex = 1;
      this.nextIndex = 2;
      this.fanOrigin.x = this.clipVertices[0].screenX;
      this.fanOrigin.y = this.clipVertices[0].screenY;

      for(this.curIndex = 0; this.curIndex <= this.vertexCount - 3; ++this.curIndex) {
         this.fanPrev.x = this.clipVertices[this.prevIndex].screenX;
         this.fanPrev.y = this.clipVertices[this.prevIndex].screenY;
         this.fanNext.x = this.clipVertices[this.nextIndex].screenX;
         this.fanNext.y = this.clipVertices[this.nextIndex].screenY;
         this.fillFace(framebuffer, screenWidth, face, this.fanOrigin, this.fanPrev, this.fanNext);
         this.prevIndex = this.nextIndex;
         ++this.nextIndex;
      }

      // Each visible original edge is drawn in full, even where the fill was cut at the screen
      // edge; the colours match the unclipped path.
      color = face.palette[face.colorIndex];
      if (face.fillMode == 1 || face.fillMode == 2) {
         if (face.edge1Visible) {
            rasterizer.drawLine(framebuffer, screenWidth, (int)origX1, (int)origY1, (int)origX2, (int)origY2, color);
         }

         if (face.edge2Visible) {
            rasterizer.drawLine(framebuffer, screenWidth, (int)origX2, (int)origY2, (int)origX3, (int)origY3, color);
         }

         if (face.edge3Visible) {
            rasterizer.drawLine(framebuffer, screenWidth, (int)origX1, (int)origY1, (int)origX3, (int)origY3, color);
         }
      }

      if (face.fillMode == 3) {
         if (face.edge1Visible) {
            rasterizer.drawLine(framebuffer, screenWidth, (int)origX1, (int)origY1, (int)origX2, (int)origY2, -16777216);
         }

         if (face.edge2Visible) {
            rasterizer.drawLine(framebuffer, screenWidth, (int)origX2, (int)origY2, (int)origX3, (int)origY3, -16777216);
         }

         if (face.edge3Visible) {
            rasterizer.drawLine(framebuffer, screenWidth, (int)origX1, (int)origY1, (int)origX3, (int)origY3, -16777216);
         }
      }

   }

   public PolygonRenderer() {
      new Face();
      // All clip vertices are made here, so renderFace creates none per call.
      this.clipVertices = new ClipVertex[8];

      for(this.index = 0; this.index < 8; ++this.index) {
         this.clipVertices[this.index] = new ClipVertex();
      }

      new Bootstrap();
   }
}
