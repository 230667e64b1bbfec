/*
 * A truck moves back and forth between its placed x and a stop trigger to its right, pausing and
 * changing speed at tick-seeded random points. A collision code of 2 activates it for good: it
 * stops, releases a Trigger_Minis swarm at its position, and plays a flash and a sound. Other
 * codes launch the player and subtract 20 health. saveState and loadState exchange position,
 * motion and activation as ints.
 */
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Random;

class Trigger_Truck extends Trigger
{
    SpriteBank truckSprite;
    double wheelPhase;
    int truckIndex;
    double speed;
    int targetX;
    int pauseTicks;
    boolean active;
    int minX;
    int maxX;
    Trigger_Minis minis;
    Rectangle bounds;
    SpriteBank flashSprite;
    boolean flashing;
    double flashTime;
    Point flashPoint;
    int tick;
    
    public Trigger_Truck() {
        this.speed = 1.25;
        this.active = false;
        this.flashPoint = new Point(0, 0);
        this.tick = 0;
    }
    
    /**
     * Layout: tick, posX, posY, speed (100.5 becomes 3293184), pauseTicks, targetX, active flag,
     * then the minis state.
     */
    public int[] saveState() {
        final int[] minisState = this.minis.saveState();
        final int[] state = new int[7 + minisState.length];
        state[0] = this.tick;
        // positions and speed are stored as fixed point with 15 fractional bits
        state[1] = (int)(this.posX * 32768.0);
        state[2] = (int)(this.posY * 32768.0);
        state[3] = (int)(this.speed * 32768.0);
        state[4] = this.pauseTicks;
        state[5] = this.targetX;
        state[6] = (this.active ? 1 : 0);
        System.arraycopy(minisState, 0, state, 7, minisState.length);
        return state;
    }
    
    public void draw() {
        this.truckSprite.drawOriented(this.engine.level, 1, this.truckIndex, (int)this.wheelPhase, (int)this.posX + 16, (int)this.posY, 26216, 0);
        if (this.flashing) {
            this.flashSprite.drawOriented(this.engine.level, 2, 0, (int)this.flashTime, this.flashPoint.x, this.flashPoint.y, 26215, 0);
        }
        if (this.active) {
            this.minis.draw();
        }
    }
    
    public boolean load() {
        // Nearest type-59 trigger to the right within 1000; stops[0] becomes the right end of the
        // route.
        final int[] stops = this.engine.findNearestTo(59, this.posX, this.posY, TriggerManager.SEARCH_RIGHT, 1000);
        if (stops.length == 0) {
            System.out.println("** Missing truck stop at " + this.posX + "," + this.posY);
            return false;
        }
        // The truck sits 20 px above its placed spot and starts at the right end, heading for the
        // left end.
        this.posY -= 20.0;
        this.minX = (int)this.posX;
        this.maxX = stops[0];
        this.posX = this.maxX;
        this.targetX = this.minX;
        this.truckSprite = this.engine.level.resources.getSprite("sprites/truck.sprite");
        this.truckIndex = this.truckSprite.findIndex("truck");
        this.pauseTicks = 0;
        this.minis = new Trigger_Minis();
        this.minis.listIndex = this.listIndex;
        this.minis.engine = this.engine;
        this.minis.load();
        // Spans both route ends, then grows 288 px horizontally and 176 px vertically on each
        // side; intersects tests a rectangle's centre against it.
        this.bounds = new Rectangle(new Point(this.minX, (int)this.posY));
        this.bounds = this.bounds.union(new Rectangle(new Point(this.maxX, (int)this.posY)));
        this.bounds.grow(288, 176);
        this.flashSprite = this.engine.level.resources.getSprite("sprites/flash.sprite");
        return true;
    }
    
    public boolean intersects(final Rectangle r) {
        final int x = r.x + (r.width >> 1);
        final int y = r.y + (r.height >> 1);
        boolean inside = this.bounds.inside(x, y);
        if (this.active) {
            inside |= this.minis.intersects(r);
        }
        return inside;
    }
    
    public boolean update() {
        if (this.active) {
            // Active: wheels held at 3 and the flash advances 0.12 per update, ending after 25
            // updates.
            this.wheelPhase = 3.0;
            this.minis.update();
            if (this.flashing) {
                this.flashTime += 0.12;
                if (this.flashTime >= 3.0) {
                    this.flashing = false;
                }
            }
        }
        else {
            ++this.tick;
            this.wheelPhase += 0.12;
            this.wheelPhase %= 3.0;
            if (this.pauseTicks != 0) {
                --this.pauseTicks;
            }
            else if (this.posX > this.targetX) {
                this.posX -= this.speed;
                if (this.posX <= this.targetX) {
                    this.pickNewTarget();
                }
            }
            else {
                this.posX += this.speed;
                if (this.posX > this.targetX) {
                    this.pickNewTarget();
                }
            }
            this.handlePlayerCollision(this.engine.level.players[0]);
            this.handlePlayerCollision(this.engine.level.players[1]);
        }
        return true;
    }
    
    public void loadState(final int[] state) {
        // Motion comes only from a newer tick. Activation and minis state apply regardless, and
        // activation is never undone here.
        if (this.tick < state[0]) {
            this.tick = state[0];
            this.posX = state[1] / 32768.0;
            this.posY = state[2] / 32768.0;
            this.speed = state[3] / 32768.0;
            this.pauseTicks = state[4];
            this.targetX = state[5];
        }
        if (!this.active && (state[6] & 0x1) != 0x0) {
            this.activate();
        }
        final int[] minisState = new int[state.length - 7];
        System.arraycopy(state, 7, minisState, 0, minisState.length);
        this.minis.loadState(minisState);
    }
    
    public void activate() {
        this.active = true;
        this.minis.posX = this.posX;
        this.minis.posY = this.posY;
        this.engine.level.engine.soundManager.playRaw(SoundManager.switchSound);
        int i = 0;
        do {
            // Even indices hold x and odd indices hold y, so 64 pairs use 128 bodies, each
            // scattered up to 4 px.
            this.minis.bodies[i << 1].setTarget(this.posX + Math.random() * 4.0);
            this.minis.bodies[i << 1].snapToTarget();
            this.minis.bodies[(i << 1) + 1].setTarget(this.posY + Math.random() * 4.0);
            this.minis.bodies[(i << 1) + 1].snapToTarget();
        } while (++i < 64);
        this.flashPoint.x = (int)this.posX;
        this.flashPoint.y = (int)this.posY;
        this.flashTime = 0.0;
        this.flashing = true;
    }
    
    public void release() {
        this.minis.release();
    }
    
    private void handlePlayerCollision(final Player p) {
        if (p.dead) {
            return;
        }
        final double startX = p.posX;
        final double startY = p.posY;
        final double startVX = p.velX;
        final double startVY = p.velY;
        // The hit box is 32x8, centred on posX, directly above posY.
        int collision = p.resolveSideHit((int)this.posX - 16, (int)this.posY - 8, 32, 8);
        if (collision != 0) {
            // With sparkleTimer set, any hit becomes code 2 and the player's position and velocity
            // are restored. With blinkTimer set, other codes are dropped the same way.
            if (p.sparkleTimer != 0) {
                collision = 2;
                p.posX = startX;
                p.posY = startY;
                p.velX = startVX;
                p.velY = startVY;
            }
            else if (p.blinkTimer != 0 && collision != 2) {
                collision = 0;
                p.posX = startX;
                p.posY = startY;
                p.velX = startVX;
                p.velY = startVY;
            }
        }
        switch (collision) {
            // Code 1 shows the impact at the box's left edge and code 3 at its right edge.
            case 1: {
                p.showImpact(this.posX - 16.0, this.posY - 8.0);
                p.launch(true, 3.0, 3.0);
                p.applyHealthDelta(-20.0);
                return;
            }
            case 2: {
                p.trackDistance(300.0, this.posX, this.posY);
                this.activate();
                // The player jumps only when sparkleTimer is zero.
                if (p.sparkleTimer == 0) {
                    p.startJump(3);
                    break;
                }
                break;
            }
            case 3: {
                p.showImpact(this.posX + 16.0, this.posY - 8.0);
                p.launch(false, 3.0, 3.0);
                p.applyHealthDelta(-20.0);
                break;
            }
        }
    }
    
    private void pickNewTarget() {
        // seeded with the tick so every peer picks the same pause and target
        final Random r = new Random(this.tick);
        // Pause of 25–50 ticks, speed of 0.75–2.75, target in [minX, maxX).
        this.pauseTicks = (int)(r.nextDouble() * 25.0 + 25.0);
        this.speed = r.nextDouble() * 2.0 + 0.75;
        this.targetX = (int)(r.nextDouble() * (this.maxX - this.minX) + this.minX);
        // A target within 16 px is swapped for minX, or maxX if that is also close.
        if (Math.abs(this.targetX - this.posX) < 16.0) {
            this.targetX = this.minX;
            if (Math.abs(this.targetX - this.posX) < 16.0) {
                this.targetX = this.maxX;
            }
        }
    }
}
