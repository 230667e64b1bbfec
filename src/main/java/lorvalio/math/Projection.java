/*
 * Perspective projection: divides x and y by depth plus cameraDistance and scales by focalLength,
 * e.g. focal 100, distance 200 and a point with x 50 at z 0 give 25.
 */
package lorvalio.math;

public class Projection {
    public double focalLength;
    public double cameraDistance;

    public Projection(double focal, double distance) {
        this.focalLength = focal;
        this.cameraDistance = distance;
    }

    public ScreenPoint project(Point3 p) {
        return projectPoint(p.x, p.y, p.z);
    }

    public ScreenPoint projectPoint(double x, double y, double z) {
        // A depth of zero yields infinite or NaN coordinates from double division.
        double depth = z + this.cameraDistance;
        return new ScreenPoint(
                x * this.focalLength / depth,
                y * this.focalLength / depth
        );
    }

    public double projectCoordinate(double coord, double depth) {
        return coord * this.focalLength / (depth + this.cameraDistance);
    }
}
