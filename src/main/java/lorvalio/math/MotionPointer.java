package lorvalio.math;

import java.awt.Point;

/**
 * Tracks a 2D pointer whose x uses a frictional Axis and whose y uses a bouncing motion with a
 * floor. Floor bounces and rests on y damp the x velocity and then call the overridable onYBounce
 * and onYRest hooks. getScreenPosition is the per-frame step: it advances both axes and returns
 * truncated integer coordinates.
 */
public class MotionPointer {
    private MotionBody motion = new MotionBody();

    private class MotionBody extends BouncingMotion {
        // wires the y-axis physics (with bounce/rest) to fire callbacks on the x-axis too
        public void onRest() {
            MotionPointer.this.axis.applyRestDamping();
            MotionPointer.this.onYRest();
        }

        public void onBounce() {
            MotionPointer.this.axis.applyEdgeDamping();
            MotionPointer.this.onYBounce();
        }
    }

    Axis axis = new Axis();

    public void setRestDamping(double damping) {
        this.axis.restDamping = damping;
    }

    public Vec2 getPosition() {
        return new Vec2(this.axis.position, this.motion.position);
    }

    public void setFriction(double value) {
        this.axis.friction = value;
        // One value serves as x friction and y damping, so both axes lose speed at the same rate
        // per step.
        this.motion.damping = value;
    }

    public void setAcceleration(double accel) {
        this.motion.acceleration = accel;
    }

    public void setRestitution(double value) {
        this.motion.restitution = value;
    }

    public void setBounceEnabled(boolean enabled) {
        this.motion.bounceEnabled = enabled;
    }

    public void onYRest() { }

    public void setPosition(double x, double y) {
        this.axis.position = x;
        this.motion.position = y;
    }

    public Point getScreenPosition() {
        // y steps first, so any bounce or rest damping reaches x velocity before x advances in the
        // same call; each call moves the pointer.
        int screenY = (int) this.motion.step();
        int screenX = (int) this.axis.advance();
        return new Point(screenX, screenY);
    }

    public void onYBounce() { }

    public void setVelocity(double x, double y) {
        this.axis.velocity = x;
        this.motion.velocity = y;
    }

    public void setVelocity(Vec2 velocity) {
        this.axis.velocity = velocity.x;
        this.motion.velocity = velocity.y;
    }

    public Vec2 getVelocity() {
        return new Vec2(this.axis.velocity, this.motion.velocity);
    }

    public void setEdgeDamping(double damping) {
        this.axis.edgeDamping = damping;
    }
}
