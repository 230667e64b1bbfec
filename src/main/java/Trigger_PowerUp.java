/*
 * Base for pickups that player 0 collects by landing on them from above. update() animates the
 * pickup, and on a landing it applies the subclass effect, bounces the player and starts a
 * 3000-update respawn timer. While that timer runs, draw() shows frame 2 instead of the animation.
 * The collected flag makes saveState() report each pickup once, and loadState() starts the same
 * timer on the receiving side.
 */
import java.awt.Rectangle;

/**
 * Ingame power-ups.
 */
abstract class Trigger_PowerUp extends Trigger {
    /** Red; blue; green Sprite. */
    protected int spriteIndex = -1;
    protected SpriteBank sprite;
    /** Animation phase. */
    private double phase = 0;
    /** Power-Up Respawn cooldown. */
    private int respawnTimer = 0;
    /** Poweup collected state. */
    boolean collected = false;

    /** {@inheritDoc} */
    @Override
    public int[] saveState() {
        // One-shot: the flag is cleared here, so the empty array goes out only once per pickup.
        if (collected) {
            collected = false;
            return new int[0]; 
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void draw() {
        if (respawnTimer == 0) {
            sprite.drawOriented(engine.level, 1, spriteIndex, (int) phase, (int) posX, (int) posY, 0x6667, 0);
        } else {
            sprite.drawOriented(engine.level, 1, spriteIndex, 2, (int) posX, (int) posY, 0x6667, 0);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean load() {
        sprite = engine.level.resources.getSprite("sprites/powerups.sprite");
        //Shift 8 pixes.
        posY += 8;
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean intersects(Rectangle area) {
        if (respawnTimer != 0) { //Collected, still cooling down.
            // Any area counts as overlapping while the timer runs.
            return true;
        }
        return area.inside((int) posX, (int) posY);
    }

    /** {@inheritDoc} */
    @Override
    public boolean update() {
        if (respawnTimer != 0) {
            respawnTimer--;
            return true;
        }
        // Phase cycles through 0 to 2, so drawing at (int) phase alternates frames 0 and 1.
        phase += 0.01d;
        phase %= 2d;
        Player player = engine.level.players[0];
        if (player.velY > 0) { //Falling
            // Only player 0 is tested, and only while falling; result 2 counts as a landing.
            switch (player.sweepPlatforms((int) posX - 12, (int) posY - 24, 24, 24)) {
                case 2: //Landed on it.
                    respawnTimer = 3000;
                    collected = true;
                    applyEffect();
                    player.startJump(2);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void loadState(int[] s) {
        // The content of s is ignored; any message starts the cooldown.
        respawnTimer = 3000;
    }

    /**
     * Applies the power-up's effect to player 0.
     */
    abstract void applyEffect();
}
