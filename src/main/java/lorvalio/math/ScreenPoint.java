/*
 * Mutable pair of projected 2D coordinates produced by Projection.
 */
package lorvalio.math;

public class ScreenPoint {
    public double screenX;
    public double screenY;

    public ScreenPoint(double x, double y) {
        this.screenX = x;
        this.screenY = y;
    }
}
