/*
 * Fills flat-colour triangles in an int pixel array one row span at a time, using 16.16
 * fixed-point corners and edge slopes, and forwards line drawing to a ShapeRenderer.
 */
import java.applet.Applet;

public class TriangleRasterizer extends Applet {
   public ShapeRenderer lineDrawer = new ShapeRenderer();

   public final synchronized void drawLine(int[] framebuffer, int screenWidth, int x1, int y1, int x2, int y2, int color) {
      this.lineDrawer.drawThickLine(framebuffer, screenWidth, x1, y1, x2, y2, color, '\u00ff');
   }

   /**
    * dx is widened to long before the shift. dx = 655360 and dy = 327680 (10 and 5 pixels) give
    * 131072, 2.0 pixels per row. A dy of 0 throws ArithmeticException, so callers call this only
    * when the rows differ.
    */
   private final synchronized int computeSlope(int dx, int dy) {
      long result = ((long)dx << 16) / (long)dy;
      return (int)result;
   }

   public final synchronized void fillTriangle(int[] framebuffer, int screenWidth, Point3D v1, Point3D v2, Point3D v3, int color) {
      int x1;
      int x2;
      int x3;
      int y1;
      int y2;
      int y3;
      // Three compare-and-swaps sort the corners by pixel row, v1 topmost and v3 lowest, swapping
      // only local references.
      if ((int)v1.y >> 16 > (int)v3.y >> 16) {
         Point3D temp = v3;
         v3 = v1;
         v1 = temp;
      }

      if ((int)v2.y >> 16 > (int)v3.y >> 16) {
         Point3D temp = v2;
         v2 = v3;
         v3 = temp;
      }

      if ((int)v1.y >> 16 > (int)v2.y >> 16) {
         Point3D temp = v1;
         v1 = v2;
         v2 = temp;
      }

      x1 = (int)v1.x;
      x2 = (int)v2.x;
      x3 = (int)v3.x;
      y1 = (int)v1.y;
      y2 = (int)v2.y;
      y3 = (int)v3.y;
      int row1 = y1 >> 16;
      int row2 = y2 >> 16;
      int row3 = y3 >> 16;
      // Corners all on one row draw nothing. left follows the long edge v1–v3 on every row; right
      // follows v1–v2 on the upper half. Both start at x1.
      if (row1 != row3) {
         int deltaX1 = x3 - x1;
         int deltaY1 = y3 - y1;
         int slope1 = this.computeSlope(deltaX1, deltaY1);
         int left = x1;
         int right = x1;
         if (row1 != row2) {
            int deltaX2 = x2 - x1;
            int deltaY2 = y2 - y1;
            int slope2 = this.computeSlope(deltaX2, deltaY2);
            int startY = row1;
            int endY = row2;
            int screenY = startY * screenWidth;

            for(int y = startY; y < endY; ++y) {
               int startX;
               int endX;
               if (right > left) {
                  startX = left >> 16;
                  endX = right >> 16;
               } else {
                  startX = right >> 16;
                  endX = left >> 16;
               }

               // Spans end before endX: left 3.5 and right 7.25 pixels fill columns 3 to 6.
               // Columns are not checked against the width.
               if (startX != endX) {
                  int length = endX - startX;
                  int pixelIndex = screenY + startX;

                  for(int i = 0; i < length; ++i) {
                     framebuffer[pixelIndex++] = color;
                  }
               }

               screenY += screenWidth;
               right += slope2;
               left += slope1;
            }
         }

         // Lower half: right restarts at x2 along v2–v3 while left keeps stepping along the long
         // edge.
         if (row2 != row3) {
            int deltaX3 = x2 - x3;
            int deltaY3 = y2 - y3;
            int slope3 = this.computeSlope(deltaX3, deltaY3);
            right = x2;
            int startY = row2;
            int endY = row3;
            int screenY = startY * screenWidth;

            for(int y = startY; y < endY; ++y) {
               int startX;
               int endX;
               if (right > left) {
                  startX = left >> 16;
                  endX = right >> 16;
               } else {
                  startX = right >> 16;
                  endX = left >> 16;
               }

               if (startX != endX) {
                  int length = endX - startX;
                  int pixelIndex = screenY + startX;

                  for(int i = 0; i < length; ++i) {
                     framebuffer[pixelIndex++] = color;
                  }
               }

               screenY += screenWidth;
               right += slope3;
               left += slope1;
            }
         }
      }
   }

    public TriangleRasterizer() {
   }
}
