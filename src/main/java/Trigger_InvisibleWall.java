/*
 * A block drawn from frame 0 or 1 of the first sprite bank entry, whose height changes with
 * offset. When the first player's hit test reports side 2, pushing starts: offset rises by 2 each
 * update up to 48 while the player is held on top, and the player is then launched with
 * startJump(6). Sides 1 and 3 shift the block 4 units while that player is on the ground.
 */
import java.awt.Rectangle;

import lorvalio.graphics.Sprite;

class Trigger_InvisibleWall extends Trigger
{
    /**
     * An 8 by 8 texture filled in the static block: two top rows, four middle rows and two bottom
     * rows in three opaque shades.
     */
    static int[] pixels;

    static Sprite sprite;

    static
    {
        pixels = new int[64];
        sprite = new Sprite(8, 8, pixels);

        for (int i = 0; i < 16; ++i)
        {
            pixels[i] = 0xFFC0C0C0;
        }

        for (int i = 16; i < 48; ++i)
        {
            pixels[i] = 0xFF808080;
        }

        for (int i = 48; i < 64; ++i)
        {
            pixels[i] = 0xFF000000;
        }
    }

    int offset = 0;
    boolean pushing = false;

    public void draw()
    {
        // anim equals offset up to 32 and then (48 - offset) * 2, so offset 40 gives 16; the
        // height 64 - anim shrinks to 32 and grows back to 64.
        int anim = (offset > 32) ? (48 - offset) * 2 : offset;

        int frameId = (pushing) ? 1 : 0;
        // World coordinates become screen coordinates by subtracting the player layer's scroll,
        // and the top edge sits at posY - (56 - anim).
        engine.level.spriteRenderer.addRectCommand(engine.level.mapLoader.spriteBank.entries[0].frames[frameId].image,
                                               1,
                                               (int) (posX - engine.level.screenX[engine.level.playerLayer]),
                                               (int) (posY - (56 - anim) - engine.level.screenY[engine.level.playerLayer]),
                                               32768,
                                               64,
                                               64 - anim,
                                               0);
    }

    public Trigger_InvisibleWall() {}

    public boolean intersects(Rectangle area)
    {
        // The caller's rectangle is copied so that growing it by 64 does not change the original.
        Rectangle wallArea = new Rectangle(area);
        wallArea.grow(64, 64);
        return wallArea.inside((int) posX, (int) posY);
    }

    public boolean update()
    {
        int anim = (offset > 32) ? (48 - offset) * 2 : offset;
        // The collision box matches the drawn box, so what the player stands on follows the
        // animation.
        int hitSide = engine.level.players[0].resolveSideHit((int) posX, (int) posY - (56 - anim), 64, 64 - anim);
        switch (hitSide)
        {
        case 1:
            if (engine.level.players[0].onGround) posX += 4.0;
            break;
        case 2:
            pushing = true;
            break;
        case 3:
            if (engine.level.players[0].onGround) posX -= 4.0;
            break;
        }

        if (pushing)
        {
            // offset starts at 0 and rises by 2, so a push lasts 24 updates and lands exactly on
            // 48.
            offset += 2;

            anim = (offset > 32) ? (48 - offset) * 2 : offset;

            double snapY = posY - (56 - anim);
            if (hitSide == 2)
            {
                // The player is held on top only while it still reports side 2.
                engine.level.players[0].setPosY(snapY);
            }

            if (offset == 48)
            {
                pushing = false;
                offset = 0;
                if (hitSide == 2)
                {
                    engine.level.players[0].startJump(6);
                }
            }
        }
        return true;
    }
}
