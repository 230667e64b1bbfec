/*
 * Runs a hopping enemy that squashes, springs toward the nearer of the two players and lands,
 * until a hit from above knocks it loose into a bouncing fall that ends when it comes to rest.
 * load places it at its spawn point and, when a stop tile lies to the right, bounds its x range.
 * Each update then pushes it out of solid tiles before any physics, and collideWith settles
 * contact with each player. saveState and loadState exchange its motion as fixed-point ints, and
 * draw renders it with a shadow on the ground below.
 */
import java.awt.Rectangle;

class Trigger_Jumper extends Trigger
{
    public Trigger_Jumper()
    {
    }

    /**
     * Packs state as 1/32768 fixed point, so 2.5 is stored as 81920. Java's double-to-int cast
     * saturates, so values must stay within about ±65535 to survive the round trip. The last slot
     * holds flags: bit 0 is stopped, bit 1 is knockedLoose.
     */
    public int[] saveState()
    {
        return (new int[] {
               tick, (int)(jumpHeight * 32768D), (int)(velY * 32768D), (int)(velX * 32768D), (int)(jumperX * 32768D),
               (int)(jumperY * 32768D), (stopped ? 1 : 0) | (knockedLoose ? 2 : 0)
           });
    }

    public void draw()
    {
        particles.draw();
        spriteBank.drawOriented(engine.level, 1, jumperFrame, (int)jumpHeight, (int)jumperX, (int)jumperY, 39321, 0);
        int i;
        // Starts at jumperY rounded down to a multiple of 8 (37 becomes 32) and steps down 8
        // pixels at a time until the tile under the centre column (x + 8) is solid; the shadow is
        // drawn at that row.
        for(i = (int)jumperY & -8; engine.level.players[0].tileAt((int)jumperX + 8, i) == 0; i += 8);
        spriteBank.drawOriented(engine.level, 1, shadowFrame, 0, (int)jumperX, i, 39321, 0);
    }

    public boolean intersects(Rectangle rectangle)
    {
        // minX is nonzero only when load found a right stop. The given rectangle's centre must
        // then lie within 180 of the range and within 224 of the jumper vertically; with minX 100
        // and maxX 300 this covers x from -80, width 560. Otherwise the jumper's own point must
        // lie in the rectangle.
        if(minX != 0.0D)
            return (new Rectangle((int)(minX - 180D), (int)(jumperY - 224D), (int)((maxX - minX) + 360D), 448)).inside(rectangle.x + (rectangle.width >> 1), rectangle.y + (rectangle.height >> 1));
        else
            return rectangle.inside((int)jumperX, (int)jumperY);
    }

    public boolean load()
    {
        spriteBank = engine.level.resources.getSprite("sprites/jumper.sprite");
        jumperFrame = spriteBank.findIndex("jumper");
        shadowFrame = spriteBank.findIndex("jumper_shadow");
        jumperX = posX;
        jumperY = posY;
        jumpHeight = 0.0D;
        // The first result for code 42 becomes the right edge of the range and the spawn x the
        // left edge. Without one, minX stays 0 and maxX at its maximum, so update only stops x
        // from going negative.
        int stops[] = engine.findNearestTo(42, posX, posY, TriggerManager.SEARCH_RIGHT, 1000);
        if(stops.length > 0)
        {
            minX = posX;
            maxX = stops[0];
        }
        particles = new ParticleEmitter(engine.level);
        return true;
    }

    public boolean update()
    {
        tick++;
        Player player = engine.level.players[0];
        // Push-out before any motion: down while the tile 16 above is solid, then right or left
        // while the tile 12 to that side of the centre column is solid.
        for(; player.tileAt((int)jumperX + 8, (int)jumperY - 16) != 0; jumperY = jumperY + 1.0D);
        for(; player.tileAt((int)jumperX - 12 + 8, (int)jumperY - 8) != 0; jumperX = jumperX + 1.0D);
        for(; player.tileAt((int)jumperX + 12 + 8, (int)jumperY - 8) != 0; jumperX = jumperX - 1.0D);
        // The clamp runs after the push-out, so the range edge wins over the tiles.
        if(jumperX < minX)
            jumperX = minX;
        if(jumperX > maxX)
            jumperX = maxX;
        if(knockedLoose)
        {
            // On landing while loose, the jumper is lifted out of the floor. It stops if falling
            // slower than 0.25; otherwise it bounces with velY halved and reversed, so 2 becomes
            // -1, and velX halved.
            if(player.tileAt((int)jumperX + 8, (int)jumperY + 1) != 0)
            {
                for(; player.tileAt((int)jumperX + 8, (int)jumperY) != 0; jumperY = jumperY - 1.0D);
                if(velY < 0.25D)
                    stopped = true;
                else
                {
                    velY = -(velY / 2D);
                    velX = velX / 2D;
                    engine.level.engine.soundManager.playAt(SoundManager.jumperLandSound, jumperX, jumperY);
                }
                jumpHeight = 3D;
            }
            // Once stopped, position and velocity freeze, but the particles still follow and
            // update.
            if(!stopped)
            {
                jumperX = jumperX + velX;
                jumperY = jumperY + velY;
                velY = velY + 0.125D;
            }
            particles.centerX = jumperX;
            particles.centerY = jumperY;
            particles.update();
        } else
        {
            // Grounded squash cycle: while rising, jumpHeight drops from 2 by 0.12 per update and
            // reaches 1 after nine updates. It then climbs back to 3, about 17 updates, and the
            // jumper takes off.
            if(player.tileAt((int)jumperX + 8, (int)jumperY + 1) != 0)
            {
                for(; player.tileAt((int)jumperX + 8, (int)jumperY) != 0; jumperY = jumperY - 1.0D);
                velY = 0.0D;
                if(rising)
                {
                    // jumpReady is set at takeoff, so the reset to 2 and the landing sound happen
                    // once per landing rather than every grounded update.
                    if(jumpReady)
                    {
                        jumpHeight = 2D;
                        jumpReady = false;
                        engine.level.engine.soundManager.playAt(SoundManager.jumperLandSound, jumperX, jumperY);
                    }
                    jumpHeight = jumpHeight - 0.12D;
                    if(jumpHeight <= 1.0D)
                    {
                        rising = false;
                        jumpHeight = 1.0D;
                        engine.level.engine.soundManager.playAt(SoundManager.jumperSquashSound, jumperX, jumperY);
                    }
                } else
                {
                    jumpHeight = jumpHeight + 0.12D;
                    if(jumpHeight >= 3D)
                    {
                        // velY -5 is also applied once at takeoff; with gravity 0.125 the upward
                        // motion lasts about 40 updates.
                        jumpHeight = 0.0D;
                        velY = -5D;
                        jumperY = jumperY + velY;
                        rising = true;
                        jumpReady = true;
                        // Heads toward the player with the smaller squared distance, with
                        // players[1] chosen on a tie, at 1 pixel per update.
                        double dx = engine.level.players[0].posX - jumperX;
                        double dy = engine.level.players[0].posY - jumperY;
                        double player0DistSq = Math.abs(dx * dx + dy * dy);
                        dx = engine.level.players[1].posX - jumperX;
                        dy = engine.level.players[1].posY - jumperY;
                        if(player0DistSq < Math.abs(dx * dx + dy * dy))
                        {
                            if(engine.level.players[0].posX > jumperX)
                                velX = 1.0D;
                            else
                                velX = -1D;
                        } else
                        if(engine.level.players[1].posX > jumperX)
                            velX = 1.0D;
                        else
                            velX = -1D;
                    }
                }
            } else
            {
                if(player.tileAt((int)jumperX + 8, (int)jumperY + 8) != 0 && velY > 0.0D)
                {
                    rising = true;
                    jumpHeight = 2D;
                }
                jumperX = jumperX + velX;
                jumperY = jumperY + velY;
                velY = velY + 0.125D;
            }
            // A 12x12 hitbox, centred on jumperX and sitting just above jumperY.
            Rectangle rectangle = new Rectangle((int)(jumperX - 6D), (int)(jumperY - 12D), 12, 12);
            // Both calls decrement the cooldown, so 16 lasts about eight updates.
            collideWith(engine.level.players[0], rectangle);
            collideWith(engine.level.players[1], rectangle);
        }
        return true;
    }

    public void loadState(int state[])
    {
        // Only a state with a newer tick replaces motion and position. The flag bits are OR-ed in
        // whatever the tick, so a load can set knockedLoose and stopped but never clear them.
        if(tick < state[0])
        {
            tick = state[0];
            jumpHeight = state[1] / 32768D;
            velY = state[2] / 32768D;
            velX = state[3] / 32768D;
            jumperX = state[4] / 32768D;
            jumperY = state[5] / 32768D;
        }
        knockedLoose = knockedLoose | (state[6] & 2) != 0;
        stopped = stopped | (state[6] & 1) != 0;
    }

    SpriteBank spriteBank;
    int jumperFrame;
    int shadowFrame;
    double jumpHeight = 0.0D;
    double velY = 0.0D;
    double velX = 0.0D;
    double jumperX;
    double jumperY;
    /**
     * minX 0 also tells intersects that no range was found.
     */
    double minX = 0.0D;
    double maxX = 2147483647D;
    /**
     * true while jumpHeight is shrinking toward the squash; false while it grows toward the next
     * jump.
     */
    boolean rising = true;
    boolean jumpReady = false;
    boolean knockedLoose = false;
    boolean stopped = false;
    int tick = 0;
    ParticleEmitter particles = null;
    int cooldown = 0;

    /**
     * sweepPlatforms tests the player against the jumper's hitbox and returns the contact side. A
     * sparkling player always counts as side 2, and a blinking one ignores every side but 2. In
     * both cases the player's saved position and velocity are restored, undoing the sweep's push.
     */
    private void collideWith(Player player, Rectangle rectangle)
    {
        double savedPosX = player.posX;
        double savedPosY = player.posY;
        double savedVelX = player.velX;
        double savedVelY = player.velY;
        int hitSide = player.sweepPlatforms(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
        if(hitSide != 0)
        {
            if(player.sparkleTimer != 0)
            {
                hitSide = 2;
                player.posX = savedPosX;
                player.posY = savedPosY;
                player.velX = savedVelX;
                player.velY = savedVelY;
            } else
            if(player.blinkTimer != 0 && hitSide != 2)
            {
                hitSide = 0;
                player.posX = savedPosX;
                player.posY = savedPosY;
                player.velX = savedVelX;
                player.velY = savedVelY;
            }
        }
        switch(hitSide)
        {
        case 2:
            if(player.velY != 0.0D || player.sparkleTimer != 0)
            {
                // A moving or sparkling player knocks the jumper loose for good; only a
                // non-sparkling one is bounced with startJump.
                knockedLoose = true;
                player.trackDistance(200D, rectangle.x, rectangle.y);
                if(player.sparkleTimer == 0)
                    player.startJump(2);
                engine.level.engine.soundManager.playAt(SoundManager.launchSound, rectangle.x, rectangle.y);
                break;
            }
            // a resting contact from above is handled like a side hit
            // fall through

        case 1:
        case 3:
        case 4:
            if(cooldown == 0)
            {
                // launch gets true when the jumper moves left, and the jumper then turns right, or
                // the reverse. The player also loses 15 health, and the jumper's vertical speed
                // flips.
                if(velX < 0.0D)
                {
                    player.showImpact(rectangle.x + 6, rectangle.y - 6);
                    player.launch(true, 2D, 2D);
                    velX = 1.0D;
                } else
                {
                    player.showImpact(rectangle.x + 6, rectangle.y - 6);
                    player.launch(false, 2D, 2D);
                    velX = -1D;
                }
                player.applyHealthDelta(-15D);
                velY = -velY;
                cooldown = 16;
            }
            break;
        }
        if(cooldown != 0)
            cooldown--;
    }
}
