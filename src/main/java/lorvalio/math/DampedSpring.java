/*
 * Drives a position toward a target with a discrete damped spring: each step adds a fraction of
 * the remaining gap to velocity, scales velocity, then moves. advance runs whole steps and carries
 * fractional time between calls, and getPosition clamps to the limits lazily when read.
 */
package lorvalio.math;

public class DampedSpring {
    private double target;
    private double position;
    private double stiffness = 1;
    private double dampingFactor = 1;
    public double velocity = 0;
    private double minValue = -Double.MAX_VALUE;
    private double maxValue = Double.MAX_VALUE;
    private double timeRemainder = 0;

    public void clearVelocity() {
        this.velocity = 0;
    }

    public void setLimits(double min, double max) {
        this.minValue = min;
        this.maxValue = max;
    }

    public void setDamping(double inverseDamping) {
        // Stores 1 - 1/n: n of 10 keeps 90% of velocity per step, while n of 1 stops it every
        // step.
        this.dampingFactor = 1 - 1 / inverseDamping;
    }

    public void snapToTarget() {
        this.position = this.target;
        this.velocity = 0;
    }

    public DampedSpring() {
        this.position = 0;
        this.target = 0;
    }

    public DampedSpring(double initialPosition) {
        this.position = initialPosition;
        this.target = initialPosition;
    }

    public void setStiffness(double springConstant) {
        // Stored as a reciprocal, so a value of 4 closes a quarter of the gap per step.
        this.stiffness = 1 / springConstant;
    }

    public void setTarget(double newTarget) {
        this.target = newTarget;
    }

    public double getPosition() {
        // Clamping writes back and zeroes velocity, so reading the position changes the state.
        if (this.position < this.minValue) {
            this.position = this.minValue;
            this.velocity = 0;
        }
        if (this.position > this.maxValue) {
            this.position = this.maxValue;
            this.velocity = 0;
        }
        return this.position;
    }

    public void setVelocity(double amount) {
        this.velocity = amount;
    }

    public void step() {
        this.velocity = (this.velocity + (this.target - this.position) * this.stiffness) * this.dampingFactor;
        this.position += this.velocity;
    }

    public void advance(double deltaTime) {
        deltaTime += this.timeRemainder;
        int wholeSteps = (int) deltaTime;
        // E.g. 2.5 runs 2 steps and keeps 0.5; a following 0.7 makes 1.2, runs one step and keeps
        // 0.2.
        this.timeRemainder = deltaTime - wholeSteps;
        for (int i = 0; i < wholeSteps; i++) {
            step();
        }
    }
}
