/*
 * Mutable 2D vector of doubles, defaulting to the origin.
 */
package lorvalio.math;

// 2D vector
public class Vec2 {
    public double x, y;
    public Vec2() { x = 0; y = 0; }
    public Vec2(double x, double y) { this.x = x; this.y = y; }
}
