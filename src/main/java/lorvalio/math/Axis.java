/*
 * Moves one coordinate per call to advance, adding velocity to position and then scaling velocity
 * by friction; the two damping methods scale velocity only when called.
 */
package lorvalio.math;

public class Axis {
    public double position;
    public double velocity;
    public double friction = 1;
    public double edgeDamping = 1;
    public double restDamping = 1;

    public void applyEdgeDamping() {
        this.velocity *= this.edgeDamping;
    }

    public void applyRestDamping() {
        this.velocity *= this.restDamping;
    }

    public double advance() {
        this.position += this.velocity;
        this.velocity *= this.friction;
        return this.position;
    }
}
