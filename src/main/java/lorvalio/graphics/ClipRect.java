/*
 * Clips a drawing rectangle at (x, y) against a PixelBuffer's width and height: clipOffsetX and
 * clipOffsetY say how far into the source the visible part starts, and x, y, clipWidth and
 * clipHeight become the visible destination area.
 */
package lorvalio.graphics;

final class ClipRect {
  final PixelBuffer target;
  int x;
  int y;
  int clipOffsetX;
  int clipOffsetY;
  int clipWidth;
  int clipHeight;
  boolean visible;

  ClipRect(PixelBuffer target, int x, int y, int width, int height) {
    this.target = target;
    this.x = x;
    this.y = y;
    clipWidth = width;
    clipHeight = height;
    if (!(visible = isVisible()))
      return;
    clipOffsetX = 0;
    clipOffsetY = 0;
    clip();
  }

  boolean isVisible() {
    if (x + clipWidth <= 0 || y + clipHeight <= 0
        || x >= target.width || y >= target.height)
      return false;
    return true;
  }

  /**
   * E.g. x = -3 with width 10 on a 100-wide target gives clipOffsetX 3, clipWidth 7 and x 0.
   */
  void clip() {
    if (x < 0) {
      clipOffsetX = -x;
      clipWidth += x;
      x = 0;
    }
    if (y < 0) {
      clipOffsetY = -y;
      clipHeight += y;
      y = 0;
    }
    if (x + clipWidth > target.width)
      clipWidth = target.width - x;
    if (y + clipHeight > target.height)
      clipHeight = target.height - y;
  }
}
