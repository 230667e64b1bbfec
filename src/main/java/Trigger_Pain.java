/*
 * Burns any player standing inside a rectangular strip that starts at the trigger and reaches
 * right to the nearest tile of type 57 found within 1200 px. load() builds the strip and two flame
 * emitters, one per player. update() checks each player against the strip every call, takes
 * health, aims that player's emitter at them and plays a smoke sound. A single cooldown, shared by
 * both players, spaces out the sounds.
 */
import java.awt.Rectangle;

class Trigger_Pain extends Trigger {
    /** Pain area. */
    Rectangle zone;
    /** Flashes. */
    ParticleEmitter[] emitters = new ParticleEmitter[2];
    /** Right edge of the pain area. */
    int rightEdge;
    /** Damage cooldown. */
    int cooldown = 0;

    /** {@inheritDoc} */
    @Override
    public void draw() {
        emitters[0].draw();
        emitters[1].draw();
    }

    public Trigger_Pain() {
    }

    /** {@inheritDoc} */
    @Override
    public boolean intersects(Rectangle area) {
        // Test the centre of the area.
        int x = area.x + (area.width >> 1);
        int y = area.y + (area.height >> 1);
        // Only the centre point of the area is tested, against the grown zone, which is far larger
        // than the strip that does damage.
        return zone.inside(x, y);
    }

    /** {@inheritDoc} */
    @Override
    public boolean load() {
        int[] points = engine.findNearestTo(57, posX, posY, TriggerManager.SEARCH_RIGHT, 1200);
        if (points.length > 0) {
            // Example: a stop found at x=500 gives rightEdge 508.
            rightEdge = points[0] + 8;
            // With posX 100 and rightEdge 508 the zone is 408 by 224; grow() then widens each
            // side, giving x=-220, width 1048 and height 672.
            zone = new Rectangle((int) posX, (int) posY, (int) (rightEdge - posX), 224);
            //Grow the area by about one screen.
            zone.grow(320, 224);
            //One emitter per player.
            for (int i = 0; i < 2; i++) {
                emitters[i] = new ParticleEmitter(engine.level, 32);
                emitters[i].sortKey = 0x6665;
                emitters[i].maxSize = 16;
                emitters[i].sizeCap = 10;
                emitters[i].lifeRadius = 48;
                emitters[i].fadeRadius = 64;
                emitters[i].velocityYRange = -2;
                emitters[i].velocityYMin = -2.5;
                emitters[i].spriteType = 6;
            }
        } else {
            // The emitters stay null when this fails.
            System.out.println("** Missing Pain Stop");
            return false;
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean update() {
        // Counts down to zero and stops there; it only gates the sound, never the damage.
        if (cooldown != 0) {
            cooldown--;
        }

        //Verify if players are struck
        emitters[0].update();
        // Cleared on every update, so the flames die out once the player leaves the strip.
        emitters[0].respawn = false;
        Player p = engine.level.players[0];
        // Players under either timer are spared; all bounds are strict, so standing exactly on an
        // edge does no harm.
        if (p.sparkleTimer == 0 && p.blinkTimer == 0 &&
                p.posX > posX && p.posX < rightEdge && p.posY > posY && p.posY < posY + 224) {
            // Damage is per update, so four updates inside cost one health point.
            p.applyHealthDelta(-0.25);

            emitters[0].respawn = true;
            emitters[0].centerX = engine.level.players[0].posX - 16 + (Math.random() * 32);
            emitters[0].centerY = posY + (Math.random() * 8);

            if (cooldown == 0) {
                engine.level.engine.soundManager.playRaw(SoundManager.smokeSound);
                // Gives a pause of 10 to 19 updates before the next smoke sound from either
                // player.
                cooldown = (int) (10 + (Math.random() * 10));
            }
        }

        //Verify if players are struck
        emitters[1].update();
        emitters[1].respawn = false;
        p = engine.level.players[1];
        if (p.sparkleTimer == 0 && p.blinkTimer == 0 &&
                p.posX > posX && p.posX < rightEdge && p.posY > posY && p.posY < posY + 224) {
            p.applyHealthDelta(-0.25);

            emitters[1].respawn = true;
            emitters[1].centerX = engine.level.players[1].posX - 16 + (Math.random() * 32);
            emitters[1].centerY = posY + (Math.random() * 8);

            if (cooldown == 0) {
                // Player 1's sound is placed at that player's x, unlike player 0's plain playback.
                engine.level.engine.soundManager.playAt(SoundManager.smokeSound,
                        engine.level.players[1].posX, posY);
                cooldown = (int) (10 + (Math.random() * 10));
            }
        }
        return true;
    }
}
