/*
 * Drives a vacuum-cleaner pickup that falls under gravity, stops at walls, bounces on floors and
 * settles. Player 0 collects it on contact, which hands it to the player and queues one sync. A
 * velY of -10000 marks it as at rest. saveState() sends the full state once after collection, and
 * loadState() overwrites all of it.
 */
import java.awt.Rectangle;

class Trigger_PowerUpVacuum extends Trigger {

    /** Vacuum Cleaner Power-Up Sprite. */
    protected int spriteIndex = -1;
    protected SpriteBank sprite;
    /** Power-Up is still lying in the level. */
    boolean active = true;
    /** Horizontal velocity. */
    double velX;
    /** Vertical velocity; -10000 means at rest. */
    double velY = -10000;
    /** Send position. */
    boolean pendingSync = false;

    /** {@inheritDoc} */
    @Override
    public int[] saveState() {
        if (pendingSync) {
            pendingSync = false;
            // Values are fixed-point times 32768; a posX of 100.5 is sent as 3293184.
            return new int[]{
                        active ? 1 : 0,
                        (int) (posX * 32768),
                        (int) (posY * 32768),
                        (int) (velX * 32768),
                        (int) (velY * 32768),};
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void draw() {
        if (active) {
            sprite.drawOriented(engine.level, 1, spriteIndex, 0, (int) posX, (int) posY, 0x6667, 0);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean load() {
        sprite = engine.level.resources.getSprite("sprites/wacuum_cleaner.sprite");
        spriteIndex = sprite.findIndex("wacuum_cleaner");
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean intersects(Rectangle area) {
        if (velY != -10000) { //Still moving.
            // Any area counts as overlapping while it moves.
            return true;
        }
        return area.inside((int) posX, (int) posY);
    }

    /** {@inheritDoc} */
    @Override
    public boolean update() {
        if (active) {
            Player player = engine.level.players[0];
            //Horizontal wall hits.
            if (velX >= 0) { //Moving right.
                // Walls are probed 32 px to either side of posX+8, at 8 px above posY.
                if (player.tileAt((int) posX + 32 + 8, (int) posY - 8) != 0) {
                    // Subtracting velX from itself leaves zero.
                    velX -= velX; //Cancel velocity.
                }
            } else { //Left.
                if (player.tileAt((int) posX - 32 + 8, (int) posY - 8) != 0) {
                    velX -= velX; //Cancel velocity.
                }
            }
            //Floor and ceiling hits.
            if (velY >= 0) { //Moving down.
                if (player.tileAt((int) posX + 8, (int) posY + 1) != 0) {
                    // Lifts the pickup one pixel at a time until it no longer sits inside a tile.
                    while (player.tileAt((int) posX + 8, (int) posY) != 0) {
                        posY -= 1;
                    }
                    if (velY > 0.1) { //Bounce.
                        // Example: landing at velY 2 bounces up at -1 and halves velX; landing at
                        // 0.1 or less stops it.
                        velY = -(velY / 2);
                        velX /= 2;
                    } else { //Come to rest.
                        velY = -10000;
                    }
                }
            } else { //Up.
                // At rest velY is -10000, which takes this branch, so a tile above pushes it down
                // and sets velY 0, which starts it falling again.
                if (player.tileAt((int) posX + 8, (int) posY - 16) != 0) {
                    while (player.tileAt((int) posX + 8, (int) posY - 16) != 0) {
                        posY += 1;
                    }
                    velY = 0;
                }
            }
            //Apply gravity and move while not at rest.
            if (velY != -10000) {
                // Gravity adds 0.125 per update.
                velY += 0.125;
                posY += velY;
                posX += velX;
            }
            //Collect when player 0 touches it.
            if (player.sweepPlatforms((int) posX - 12, (int) posY - 24, 24, 24) != 0
                    && !player.vacuum
                    && !player.dead) {
                player.loadVacuumSprite();
                player.powerUpTrigger = this;
                active = false;
                pendingSync = true;
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void loadState(int[] s) {
        // Overwrites the whole state, including position and the at-rest marker in velY.
        active = s[0] != 0;
        posX = s[1] / 32768d;
        posY = s[2] / 32768d;
        velX = s[3] / 32768d;
        velY = s[4] / 32768d;
    }
}
