/*
 * A door on a 211-step cycle in which frame runs 0 to 210 and then wraps. It emits smoke for
 * frames 0 to 19, with the sound at frame 0. It hurts players in a box to its upper left for
 * frames 6 to 29, and draws image 1 once frame passes 200. progress counts updates and is saved
 * together with frame, and loadState adopts a remote pair only when its progress is ahead.
 */
import java.awt.Rectangle;

class Trigger_DoorStop extends Trigger
{
    /**
     * The sprite index is static, so it is shared by every door, and each load overwrites it.
     */
    private static int spriteId = -1;
    int frame;
    int progress;
    ParticleEmitter particles;
    boolean soundPlayed = false;

    private void pushPlayer(Player player)
    {
        // The sweep box spans x from posX-32 to posX+8 and y from posY-44 to posY.
        int hitSide = player.sweepPlatforms((int) posX - 32, (int) posY - 44, 40, 44);

        if (player.sparkleTimer != 0) return;
        if (player.blinkTimer != 0) return;

        if (hitSide != 0)
        {
            // This applies 0.75 per update, so a player who stays inside for all 24 damaging
            // frames loses 18.
            player.applyHealthDelta(-0.75);
            // The hit sound plays once per closing; the flag is reset on any frame outside 6 to
            // 29.
            if (!soundPlayed)
            {
                soundPlayed = true;
                engine.level.engine.soundManager.playAt(SoundManager.doorHitSound, posX, posY);
            }
        }
    }

    @Override
    public void loadState(int[] state)
    {
        // A state with equal or lower progress is ignored, so the door never steps backwards.
        if (progress < state[0])
        {
            progress = state[0];
            frame = state[1];
        }
    }

    @Override
    public void draw()
    {
        GameLevel level = engine.level;
        level.mapLoader.spriteBank.drawOriented(level, 1, spriteId, (frame > 200) ? 1 : 0, (int) posX - 8, (int) posY + 16, 26212, 0);
        particles.draw();
    }

    public boolean load()
    {
        particles = new ParticleEmitter(engine.level, 32);

        // posX moves 16 to the right before the particle centre is set, which places the smoke at
        // spawn X + 4.
        posX += 16.0;
        spriteId = engine.level.mapLoader.spriteBank.findIndex("DoorStop");
        particles.centerX = posX - 12;
        particles.centerY = posY + 16;
        particles.sortKey = 0x6665;
        particles.maxSize = 16;
        particles.sizeCap = 10;
        particles.lifeRadius = 48.0;
        particles.fadeRadius = 64.0;
        particles.velocityYRange = -2.0;
        particles.velocityYMin = -2.5;
        particles.spriteType = 6;
        return true;
    }

    public boolean intersects(Rectangle area)
    {
        return area.inside((int) posX, (int) posY);
    }

    public boolean update()
    {
        progress++;

        particles.update();

        frame++;
        // Respawn is cleared every update and set again only during frames 0 to 19.
        particles.respawn = false;
        if (frame > 210) frame = 0;

        if (frame < 20)
        {
            if (frame == 0) engine.level.engine.soundManager.playAt(SoundManager.smokeSound, posX, posY);
            particles.respawn = true;
        }

        // the door only hurts players during the closing frames
        if (frame > 5 && frame < 30)
        {
            pushPlayer(engine.level.players[0]);
            pushPlayer(engine.level.players[1]);
        }
        else
        {
            soundPlayed = false;
        }

        return true;
    }

    @Override
    public int[] saveState()
    {
        return new int[]{progress, frame};
    }
}
