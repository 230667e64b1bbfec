/*
 * Simulates one coordinate falling onto a floor at target. Each step adds acceleration, scales by
 * damping, moves, and reflects off the floor with restitution. After three successive positions
 * below target+1 the body is pinned at rest until a positive velocity arrives. Subclasses override
 * onBounce, onRest and onTargetChanged to react.
 */
package lorvalio.math;

public class BouncingMotion {
    public double acceleration = 0;
    public double velocity = 0;
    public double position = 0;
    private double previousPosition = 0;
    private double olderPosition = 0;
    public double restitution = 1;
    private double target = 0;
    public double gain = 1;
    public boolean bounceEnabled = true;
    public double damping = 1;
    
    private boolean atRest = false;
    
    public void onBounce() { }
    public void onRest() { }

    public void setTarget(double target) {
        // Raising the floor above the body lifts it onto the floor and kicks it by the floor's
        // rise, e.g. old 0, new 10, restitution 0.5, gain 1 gives velocity 5.
        if (this.position < target) {
            if (this.bounceEnabled)
                this.velocity = this.restitution * (target - this.target) * this.gain;
            else
                this.velocity = 0;
            this.position = target;
            onTargetChanged();
        }
        this.target = target;
    }
    
    public double getTarget() {
        return this.target;
    }
    
    public void onTargetChanged() { }
    
    public double step() {
        olderPosition = previousPosition;
        previousPosition = position;
        if (atRest && !(velocity > 0)) {
            onRest();
        }
        else {
            atRest = false;
            velocity += acceleration;
            velocity *= damping;
            position += velocity;
            if (position < target) {
                if (bounceEnabled) {
                    velocity = -(restitution * velocity);
                    // Mirrors the overshoot above the floor: target 0, position -4, restitution
                    // 0.5 gives position 2.
                    position = target + restitution * (target - position);
                    }
                else {
                    position = target;
                    velocity = 0;
                }
                onBounce(); // collision!
            }
            if (position < target+1 && previousPosition < target+1 && olderPosition < target+1) {
                position = target+1;
                velocity = 0;
                atRest = true;
            }
        }
            
        return this.position;
    }
}
