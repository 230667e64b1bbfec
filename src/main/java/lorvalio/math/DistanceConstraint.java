/*
 * Moves result toward the unit direction from start to end, only when that span is shorter than
 * length. The pull grows with the shortfall fraction times the magnitude of bend, and a positive
 * bend reverses the direction.
 */
package lorvalio.math;

public class DistanceConstraint {
    // distance constraint
    double length = 0;
    /**
     * The setters store the caller's objects, so solve reads live points and writes into the
     * caller's result.
     */
    Vec2 start = new Vec2(0,0), end = new Vec2(0,0);
    Vec2 result = new Vec2(0,0);
    double bend = 0;

    public void setStart(Vec2 point) {
        this.start = point;
    }

    public void setBend(double amount) {
        this.bend = amount;
    }

    public void setLength(double amount) {
        this.length = amount;
    }

    public void setEnd(Vec2 point) {
        this.end = point;
    }

    public void setResult(Vec2 point) {
        this.result = point;
    }

    public Vec2 solve() {
        double deltaX = this.end.x - this.start.x;
        double deltaY = this.end.y - this.start.y;
        double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        if (this.length > distance) {
            double normX = deltaX / distance;
            double normY = deltaY / distance;
            // E.g. length 10 and distance 6 give ratio 0.4; bend 0.5 then moves result 20% of the
            // way toward the direction.
            double ratio = (this.length - distance) / this.length;
            if (this.bend > 0) {
                normX = -normX;
                normY = -normY;
            }
            double weight = ratio * Math.abs(this.bend);
            this.result.x += (normX - this.result.x) * weight;
            this.result.y += (normY - this.result.y) * weight;
        }
        return this.result;
    }
}
