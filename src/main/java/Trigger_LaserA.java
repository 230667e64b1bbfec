/*
 * Runs a laser hazard that hurts player 0 on contact until a trigger whose type matches the tile
 * to its left switches it off. Each draw bumps a shared counter. If any laser drew since the last
 * call, recolorLaser gives every pixel of both laser images whose RGB is nonzero a fresh random
 * alpha byte.
 */
import lorvalio.graphics.Sprite;

class Trigger_LaserA extends Trigger
{
    Trigger_LaserA()
    {
    }

    public void draw()
    {
        GameLevel level = engine.level;
        SpriteBank spritebank = level.mapLoader.spriteBank;
        spritebank.drawOriented(level, 3, laserFrame, 0, (int)posX + 48, (int)posY + 32, 39321, 0);
        spritebank.drawOriented(level, 3, laserFrame, 1, (int)posX + 48, (int)posY + 32, 29491, 0);
        recolorPending++;
    }

    public boolean load()
    {
        triggerId = engine.getTileType(posX - 8D, posY);
        recolorPending = 0;
        laserFrame = engine.level.mapLoader.spriteBank.findIndex("Laser_A");
        return true;
    }

    public void release()
    {
    }

    public boolean update()
    {
        Player player = engine.level.players[0];
        // A side hit on the 4x4 box at (posX + 40, posY + 20) launches player 0 along its
        // direction of travel and costs 10 health. While the player is flashing, only the hit test
        // runs.
        int hitSide = player.resolveSideHit((int)posX + 40, (int)posY + 20, 4, 4);
        if(player.flashing)
            return active;
        if(hitSide != 0)
        {
            engine.level.players[0].launch(player.prevX < player.posX, 2D, 1.0D);
            engine.level.players[0].showImpact(posX + 24D, engine.level.players[0].posY - 32D);
            engine.level.players[0].applyHealthDelta(-10D);
        }
        return active;
    }

    public void onTrigger(int type, boolean fromRemote)
    {
        if(type == triggerId)
        {
            // From here on, update returns false on every call.
            active = false;
            if(!fromRemote)
                engine.level.players[0].trackDistance(0.0D, 0.0D, 0.0D);
        }
    }

    int triggerId;
    boolean active = true;
    /**
     * Static, so all lasers share one counter and one frame index into the shared sprite bank.
     */
    static int recolorPending = 0;
    static int laserFrame = -1;

    public static void recolorLaser(SpriteBank spritebank)
    {
        if(recolorPending == 0)
            return;
        recolorPending = 0;
        Sprite sprite = spritebank.getImage(laserFrame, 0);
        if(sprite != null)
        {
            for(int i = 0; i < sprite.width * sprite.height; i++)
            {
                int j = sprite.pixels[i] & 0xffffff;
                if(j == 0)
                    continue;
                sprite.pixels[i] = j | (RandomSource.nextRandom() & 0xff) << 24;
            }

        }
        sprite = spritebank.getImage(laserFrame, 1);
        if(sprite != null)
        {
            for(int k = 0; k < sprite.width * sprite.height; k++)
            {
                int l = sprite.pixels[k] & 0xffffff;
                if(l == 0)
                    continue;
                sprite.pixels[k] = l | (RandomSource.nextRandom() & 0xff) << 24;
            }

        }
    }
}
