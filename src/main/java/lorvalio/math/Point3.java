package lorvalio.math;

// 3D position -- used by Projection
public class Point3 {
    double x, y, z;

    /**
     * Package-private constructor, so only lorvalio.math code can create points.
     */
    Point3(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
    }
}
