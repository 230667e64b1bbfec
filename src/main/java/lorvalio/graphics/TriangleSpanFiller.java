/*
 * Texture-maps a sprite onto the four corners that rotateBlit computes. The constructor takes the
 * corner with the smallest y as top and names the next three right, bottom and left, with both
 * edges starting at the top corner. draw picks which sprite corner sits at the top and sets the
 * texture steps. It then fills rows in up to three bands (to the higher side corner, then the
 * lower one, then the bottom), switching an edge's slope as its side corner is passed. The two
 * fill methods share currentY, the edge x values and the texture start, and differ only in whether
 * texU or texV moves per row.
 */
package lorvalio.graphics;

import java.awt.Point;

import lorvalio.graphics.fastmemsprite.PixelBlender;

/**
 * fills a quadrilateral, given as four corners in cyclic order, with sprite texels row by row from
 * the top corner down. Texels that fall outside the target's rows or columns are skipped.
 */
final class TriangleSpanFiller {
  int topVertex;
  int rightVertex;
  int bottomVertex;
  int leftVertex;
  /**
   * currentY is the next row to fill; leftX and rightX are the edge x positions on that row, moved
   * by leftStepX and rightStepX per row.
   */
  int currentY;
  double leftX;
  double rightX;
  double leftStepX;
  double rightStepX;
  int bottomLeftDx;
  int bottomLeftDy;
  int bottomRightDx;
  int bottomRightDy;
  /**
   * Texture position at the left end of the current row. rowStep moves one of the two coordinates
   * per row; stepUAcross and stepVAcross move them per pixel along the row.
   */
  double texU;
  double texV;
  double rowStep;
  double stepVAcross;
  double stepUAcross;
  Sprite sprite;
  /**
   * Rows of the higher and the lower of the left and right corners.
   */
  int minY;
  int maxY;
  /**
   * Texel count, used to wrap texel indices.
   */
  int pixelCount;
  PixelBuffer target;
  Point[] points;
  PixelBlender blender;

  TriangleSpanFiller(Sprite sprite, PixelBuffer target, PixelBlender blender, Point[] points) {
    this.sprite = sprite;
    this.target = target;
    this.blender = blender;
    this.points = points;
    int top = 0;
    // The strict < keeps the lowest index among corners sharing the top y.
    for (int vertex = 1; vertex < 4; vertex++) {
      if (points[vertex].y < points[top].y)
        top = vertex;
    }
    topVertex = top;
    // & 3 wraps the indices, e.g. top 3 gives right 0, bottom 1 and left 2.
    rightVertex = topVertex + 1 & 3;
    bottomVertex = topVertex + 2 & 3;
    leftVertex = topVertex + 3 & 3;
    currentY = points[topVertex].y;
    int topX = points[topVertex].x;
    leftX = rightX = topX;
    bottomLeftDx = points[leftVertex].x - topX;
    bottomLeftDy = points[leftVertex].y - currentY;
    bottomRightDx = points[rightVertex].x - topX;
    bottomRightDy = points[rightVertex].y - currentY;
    // Edge slopes in x per row, from the top corner to each side corner.
    leftStepX = (double) bottomLeftDx / (double) bottomLeftDy;
    rightStepX = (double) bottomRightDx / (double) bottomRightDy;
    if (points[leftVertex].y < points[rightVertex].y) {
      minY = points[leftVertex].y;
      maxY = points[rightVertex].y;
    } else {
      minY = points[rightVertex].y;
      maxY = points[leftVertex].y;
    }
    pixelCount = sprite.width * sprite.height;
  }

  /**
   * Fills rows currentY up to yEnd exclusive, from (int) leftX to (int) rightX inclusive, then
   * sets currentY to yEnd even when no row was filled.
   */
  private void fillSpansAdvanceV(int yEnd) {
    int rowStride = target.width;
    int index;
    for (int rowStart = currentY * rowStride; rowStart < yEnd * rowStride; rowStart += rowStride) {
      double v = texV;
      double u = texU;
      index = rowStart + (int) leftX;
      while (index <= rowStart + (int) rightX) {
        // Texel indices wrap: with an 8 × 8 sprite, v -1.2 and u 3 give -8 + 3 = -5, which becomes
        // 59.
        int srcIndex = ((int) v * sprite.width + (int) u) % pixelCount;
        if (srcIndex < 0)
          srcIndex += pixelCount;
        // Only pixels inside the target's rows and this row's columns are written; texture
        // stepping still runs for the rest, so the mapping stays in place.
        if (rowStart >= 0 && rowStart < target.height * rowStride && index >= rowStart && index < rowStart + rowStride)
          target.pixels[index] = blender.blend(target.pixels[index], sprite.pixels[srcIndex]);
        v += stepVAcross;
        u += stepUAcross;
        index++;
      }
      // Here only the V start moves per row, for bands whose left edge runs along a sprite side of
      // constant U.
      texV += rowStep;
      leftX += leftStepX;
      rightX += rightStepX;
    }
    currentY = yEnd;
  }

  /**
   * Switches the right edge to run from the right corner to the bottom; call it once the fill has
   * reached the right corner's row.
   */
  private final void updateRightEdge() {
    bottomRightDx = points[bottomVertex].x - points[rightVertex].x;
    bottomRightDy = points[bottomVertex].y - points[rightVertex].y;
    rightStepX = (double) bottomRightDx / (double) bottomRightDy;
  }

  private final void updateLeftEdge() {
    bottomLeftDx = points[bottomVertex].x - points[leftVertex].x;
    bottomLeftDy = points[bottomVertex].y - points[leftVertex].y;
    leftStepX = (double) bottomLeftDx / (double) bottomLeftDy;
  }

  /**
   * Each top corner puts a different sprite corner at the top: corner 0 starts at texel (0, 0),
   * corner 1 at (0, h - 1), corner 2 at (w - 1, h - 1) and corner 3 at (w - 1, 0), for a sprite w
   * wide and h high.
   */
  public final void draw() {
    switch (topVertex) {
      case 0:
        rowStep = (double) (sprite.width - 1) / (double) bottomLeftDy;
        // The across step spreads sprite.height - 1 texels over the row width at the right
        // corner's row. That width is bottomRightDx - leftStepX × bottomRightDy, the right
        // corner's x less the left edge's x on that row.
        stepVAcross
            = (double) (sprite.height - 1) / (double) (bottomRightDx - leftStepX * (double) bottomRightDy);
        stepUAcross
            = (double) (-(sprite.height - 1)) / (double) (bottomRightDy - (double) bottomLeftDy / (double) bottomLeftDx * (double) bottomRightDx);
        fillSpansAdvanceU(minY);
        // Nothing more is drawn when the first band already reached the bottom corner's row.
        if (currentY < points[bottomVertex].y) {
          // left corner reached first, or both at once (the fill to maxY then covers no rows).
          // rowStep must be recomputed before updateLeftEdge, because it
          // reads the top-to-left dx that the update overwrites; then fill to maxY and switch the
          // right edge for the last part.
          if (currentY == points[leftVertex].y) {
            rowStep = (double) (-(sprite.width - 1)) / (double) bottomLeftDx;
            updateLeftEdge();
            fillSpansAdvanceV(maxY);
            updateRightEdge();
            fillSpansAdvanceV(points[bottomVertex].y);
          } else {
            // Right corner reached first: the left edge still runs along the same sprite side, so
            // the same fill continues to maxY before the left edge changes.
            updateRightEdge();
            fillSpansAdvanceU(maxY);
            rowStep = (double) (-(sprite.width - 1)) / (double) bottomLeftDx;
            updateLeftEdge();
            fillSpansAdvanceV(points[bottomVertex].y);
          }
        }
        break;
      case 1:
        texV = (double) (sprite.height - 1);
        rowStep = (double) (-(sprite.height - 1)) / (double) bottomLeftDy;
        stepVAcross
            = (double) (sprite.width - 1) / (double) (bottomRightDy - (double) bottomLeftDy / (double) bottomLeftDx * (double) bottomRightDx);
        stepUAcross
            = (double) (sprite.width - 1) / (double) (bottomRightDx - leftStepX * (double) bottomRightDy);
        // With corner 1 at the top, the first band moves V per row, so the roles of the two fill
        // methods are swapped compared with case 0.
        fillSpansAdvanceV(minY);
        if (currentY < points[bottomVertex].y) {
          if (currentY == points[leftVertex].y) {
            rowStep = (double) (-(sprite.height - 1)) / (double) bottomLeftDx;
            updateLeftEdge();
            fillSpansAdvanceU(maxY);
            updateRightEdge();
            fillSpansAdvanceU(points[bottomVertex].y);
          } else {
            updateRightEdge();
            fillSpansAdvanceV(maxY);
            rowStep = (double) (-(sprite.height - 1)) / (double) bottomLeftDx;
            updateLeftEdge();
            fillSpansAdvanceU(points[bottomVertex].y);
          }
        }
        break;
      case 2:
        texU = (double) (sprite.width - 1);
        texV = (double) (sprite.height - 1);
        rowStep = (double) (-(sprite.width - 1)) / (double) bottomLeftDy;
        stepVAcross
            = (double) (-(sprite.height - 1)) / (double) (bottomRightDx - leftStepX * (double) bottomRightDy);
        stepUAcross
            = (double) (sprite.height - 1) / (double) (bottomRightDy - (double) bottomLeftDy / (double) bottomLeftDx * (double) bottomRightDx);
        fillSpansAdvanceU(minY);
        if (currentY < points[bottomVertex].y) {
          if (currentY == points[leftVertex].y) {
            rowStep = (double) (sprite.width - 1) / (double) bottomLeftDx;
            updateLeftEdge();
            fillSpansAdvanceV(maxY);
            updateRightEdge();
            fillSpansAdvanceV(points[bottomVertex].y);
          } else {
            updateRightEdge();
            fillSpansAdvanceU(maxY);
            rowStep = (double) (sprite.width - 1) / (double) bottomLeftDx;
            updateLeftEdge();
            fillSpansAdvanceV(points[bottomVertex].y);
          }
        }
        break;
      default:
        texU = (double) (sprite.width - 1);
        rowStep = (double) (sprite.height - 1) / (double) bottomLeftDy;
        stepVAcross
            = (double) (-(sprite.width - 1)) / (double) (bottomRightDy - (double) bottomLeftDy / (double) bottomLeftDx * (double) bottomRightDx);
        stepUAcross
            = (double) (-(sprite.width - 1)) / (double) (bottomRightDx - leftStepX * (double) bottomRightDy);
        fillSpansAdvanceV(minY);
        if (currentY < points[bottomVertex].y) {
          if (currentY == points[leftVertex].y) {
            rowStep = (double) (sprite.height - 1) / (double) bottomLeftDx;
            updateLeftEdge();
            fillSpansAdvanceU(maxY);
            updateRightEdge();
            fillSpansAdvanceU(points[bottomVertex].y);
          } else {
            updateRightEdge();
            fillSpansAdvanceV(maxY);
            rowStep = (double) (sprite.height - 1) / (double) bottomLeftDx;
            updateLeftEdge();
            fillSpansAdvanceU(points[bottomVertex].y);
          }
        }
    }
  }

  private void fillSpansAdvanceU(int yEnd) {
    int rowStride = target.width;
    int index;
    for (int rowStart = currentY * rowStride; rowStart < yEnd * rowStride; rowStart += rowStride) {
      double v = texV;
      double u = texU;
      index = rowStart + (int) leftX;
      while (index <= rowStart + (int) rightX) {
        int srcIndex = ((int) v * sprite.width + (int) u) % pixelCount;
        if (srcIndex < 0)
          srcIndex += pixelCount;
        if (rowStart >= 0 && rowStart < target.height * rowStride && index >= rowStart && index < rowStart + rowStride)
          target.pixels[index] = blender.blend(target.pixels[index], sprite.pixels[srcIndex]);
        v += stepVAcross;
        u += stepUAcross;
        index++;
      }
      texU += rowStep;
      leftX += leftStepX;
      rightX += rightStepX;
    }
    currentY = yEnd;
  }
}
