/*
 * Simulates a trampoline block that both players can shove sideways, that falls and bounces, and
 * that launches a player standing on it. Each update measures the current sprite frame and snaps
 * away from door stops. It then pushes itself out of walls, applies gravity or settles, and
 * resolves both players: side contacts shove it 4 px, and a top contact starts a squash that makes
 * the player jump. A slide sound runs while it moves along the ground and fades over ten ticks
 * after it stops.
 */
import java.awt.Point;
import java.awt.Rectangle;

import lorvalio.graphics.Sprite;
import lorvalio.sound.streams.VolumeInterpolatingStream;

class Trigger_Trampolin extends Trigger {

    private static int trampolinSpriteId = -1;

    boolean squashed;
    double squashFrame;
    /**
     * Filled on first use and shared by every instance.
     */
    static Trigger[] doorStops;

    /**
     * A squashed player is placed at feetY + 1, one pixel below the top of the box.
     */
    final static int SQUEEZE_OFFSET = 2;
    /**
     * squashFrame's step per tick; a full squash from 0 to 5 takes 42 ticks.
     */
    final static double ANIM_SPEED = 12.0/100.0;

    private void pushLeft()
    {
        Player player0 = engine.level.players[0];
        // Moves only if the column 4 px past the edge is clear at the bottom and at half and all of
        // the sprite's width above it.
        if (    player0.tileAt(feetX-4 + 8,(int)posY-1) == 0 &&
                player0.tileAt(feetX-4 + 8,(int)posY-spriteHalf) == 0 &&
                player0.tileAt(feetX-4 + 8,(int)posY-(spriteWidth-1)) == 0)
        {
            posX -= 4.0;
            vx = -1.0;
        }
    }

    /**
     * Mirror of pushLeft: it probes the column 4 px past the right edge at the same three heights.
     */
    private void pushRight()
    {
        Player player0 = engine.level.players[0];

        if (
                player0.tileAt(feetX+spriteWidth+4 + 8,(int)posY-1) == 0 &&
                player0.tileAt(feetX+spriteWidth+4 + 8,(int)posY-spriteHalf) == 0 &&
                player0.tileAt(feetX+spriteWidth+4 + 8,(int)posY-(spriteWidth-1)) == 0)

        {
            posX += 4.0;
            vx = 1.0;
        }
    }

    // Moves the trampolin beside a nearby door stop; returns true if it was moved
    private boolean avoidDoorStops()
    {

        if (doorStops == null)
            doorStops = engine.findTriggersOfSameType(new Trigger_DoorStop());

        int centerX = (int)posX+spriteHalf;
        int centerY = (int)posY-spriteHalf;
        for (int i=0;i<doorStops.length;i++)
        {
            Trigger_DoorStop stop = (Trigger_DoorStop)doorStops[i];

            int sx = (int)stop.posX+4;
            int sy = (int)stop.posY - 4;


            int distX = Math.abs(centerX - sx);
            int distY = Math.abs(centerY - sy);
            // With a 32 px sprite, a stop counts within 21 px horizontally and 24 px vertically.
            // The block then moves 4 px right of the stop's point if the stop is on its left;
            // otherwise its right edge is placed 4 px left of that point.
            if (distX < spriteHalf+5 && distY < spriteHalf+8)
            {
                if (sx < centerX)
                {
                    posX = sx+4;
                    return true;
                }

                posX = sx-spriteWidth-4;

                return true;
            }
        }

        return false;
    }

    int ticks = 0;
    int feetX;

    /**
     * Fixed point with 15 fractional bits, e.g. a posX of 64.25 is stored as 2105344. loadState
     * restores only from a state with a higher ticks count.
     */
    public int[] saveState()
    {
        int[] state = new int[5];
        state[0] = ticks;
        state[1] = (int)(posX*32768.0);
        state[2] = (int)(posY*32768.0);
        state[3] = (int)(vy*32768.0);
        state[4] = (int)(vx*32768.0);

        return state;
    }

    public void loadState(int[] state)
    {
        if (ticks < state[0])
        {
            ticks = state[0];
            posX = state[1]/32768.0;
            posY = state[2]/32768.0;
            vy = state[3]/32768.0;
            vx = state[4]/32768.0;
        }
    }

    VolumeInterpolatingStream slideSound = SoundManager.newWaveStream(SoundManager.slideSound);
    int soundTimer = 0;

    public void draw()
    {
        GameLevel level = engine.level;
        final SpriteBank bank = level.mapLoader.spriteBank;
        bank.drawOriented(level,1,trampolinSpriteId,(int)squashFrame,(int)posX,(int)posY-24,34406,0);
    }

    public Trigger_Trampolin()
    {
    }

    public boolean load()
    {
        // lastX starts at the spawn, so the first update plays no slide sound.
        trampolinSpriteId = engine.level.mapLoader.spriteBank.findIndex("Trampolin");
        lastX = (int)posX;
        return true;
    }

    public boolean intersects(Rectangle area)
    {
        Rectangle area2 = new Rectangle(area);
        area2.grow(64,64);

        return area2.inside((int)posX,(int)posY);
    }

    public void release()
    {
        // slideSound is playing only while soundTimer is nonzero.
        if (soundTimer != 0)
            engine.level.engine.soundManager.stop(slideSound);
    }

    int spriteWidth,spriteHalf,lastX;
    double vy = 0.0,vx=0.0;
    public boolean update()
    {
        final GameLevel level = engine.level;
        final SpriteBank bank = level.mapLoader.spriteBank;
        
        // Frame size and offset follow squashFrame, so the collision box changes shape while
        // squashing.
        Sprite sprite = bank.getImage(trampolinSpriteId,(int)squashFrame);
        Point framePos = engine.level.mapLoader.spriteBank.getFrameOffset(trampolinSpriteId,(int)squashFrame,0);
        
        feetX = (int)posX+framePos.x;
        int feetY = (int)posY-24+framePos.y;

        spriteWidth = sprite.width;
        spriteHalf = spriteWidth>>1;

        // The slide sound is due when x changed since the previous update while vy is zero, that
        // is while resting on ground.
        boolean playSound = (int)posX != lastX && vy == 0.0;

        lastX = (int)posX;
        ticks++;

        Player player = level.players[0];
        int count = 64;
        
        // If avoidDoorStops moved the block, player pushes are skipped this tick.
        boolean blocked = avoidDoorStops();
        
        while (player.tileAt(feetX + 8,(int)posY-1) != 0)
        {
            feetX++;
            posX += 1.0;
        }
        
        while (player.tileAt(feetX+sprite.width + 8,(int)posY-1) != 0)
        {
            feetX--;
            posX -= 1.0;
        }

        // With both bottom corners free, the block falls with gravity of 1/8 and carries any
        // horizontal speed left by a push.
        if (    player.tileAt(feetX + 8,(int)posY+1) == 0 &&
                player.tileAt(feetX+sprite.width + 8,(int)posY+1) == 0)
        {
            vy += 1.0/8.0;
            posY += vy;
            posX += vx;

        } else if (vy < 0.5)
        {
            // Slow landing: the block is lifted until both corners are clear, at most 64 px, then
            // lowered 1 px to rest on the surface.
            while (count != 0 && (
                    player.tileAt(feetX + 8,(int)posY+1) != 0 ||
                    player.tileAt(feetX+sprite.width + 8,(int)posY+1) != 0))
            {
                posY -= 1.0;
                --count;
            }

            posY += 1.0;

            vy = 0.0;

        } else
        {
            // A faster landing bounces at half speed, so vy 2 becomes -1, and vx is halved.
            vy = -0.5*vy;
            posY += vy;

            vx *= 0.5;
        }

        int hit = 0;
        int hit2 = 0;
        // A 1 pushes right and a 3 pushes left. The other player is first swept at the box shifted
        // 4 px that way, and the push is skipped if it reports the opposite side or a door stop
        // moved the block.
        if ((hit = player.resolveSideHit(feetX,feetY,sprite.width,sprite.height)) == 1 || hit == 3)
        {
            if (hit == 1)
            {
                hit2 = engine.level.players[1].sweepPlatforms(feetX+4,feetY,sprite.width,sprite.height);
                if (hit2 != 3 && !blocked)
                    pushRight();
            } else
            {
                hit2 = engine.level.players[1].sweepPlatforms(feetX-4,feetY,sprite.width,sprite.height);
                if (hit2 != 1 && !blocked)
                    pushLeft();
            }
        } else
        {
            // When player 0 made no side contact, player 1 drives the push, and player 0 is tested
            // at the shifted box. That test overwrites hit, which the top check below then reads.
            hit2 = level.players[1].resolveSideHit(feetX,feetY,sprite.width,sprite.height);

            if (hit2 == 1)
            {
                hit = player.resolveSideHit(feetX+4,feetY,sprite.width,sprite.height);
                if (hit != 3 && !blocked)
                    pushRight();
            }

            if (hit2 == 3)
            {
                hit = player.resolveSideHit(feetX-4,feetY,sprite.width,sprite.height);
                if (hit != 1 && !blocked)
                    pushLeft();
            }
        }

        if (hit == 2)
        {
            player.setPosY(feetY+SQUEEZE_OFFSET-1);
            if (!player.dead)
                squashed = true;
        }

        if (hit2 == 2)
        {
            level.players[1].setPosY(feetY+SQUEEZE_OFFSET-1);
            if (!level.players[1].dead)
                squashed = true;
        }

        // From frame 2, reached on the 17th tick, every player still reporting 2 gets startJump(7)
        // and the trampoline sound on each such tick.
        if (squashed)
        {
            squashFrame += ANIM_SPEED;
            if (squashFrame >= 5.0)
            {
                squashFrame = 0.0f;
                squashed = false;
            }
            if (squashFrame >= 2.0)
            {
                if (hit == 2 && !player.dead) {
                    player.startJump(7);
                    engine.level.engine.soundManager.playAt(SoundManager.trampolinSound,posX,posY);
                }
                if (hit2 == 2 && !level.players[1].dead){
                    level.players[1].startJump(7);
                    engine.level.engine.soundManager.playAt(SoundManager.trampolinSound,posX,posY);
                }
            }
        }

        // The volume falls linearly after sliding stops; with 5 ticks left it is 32767.
        if (playSound)
        {
            if (soundTimer == 0)
                engine.level.engine.soundManager.play(slideSound);
            soundTimer = 10;

            slideSound.volume = 65535;

        } else if (soundTimer != 0){

            soundTimer--;

            slideSound.volume = (soundTimer*65535)/10;

            if (soundTimer == 0)
                engine.level.engine.soundManager.stop(slideSound);
        }

        // Returns false only when the lift loop used all 64 steps.
        if (count == 0) return false;

        return true;
    }
}
