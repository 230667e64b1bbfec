/*
 * A platform that swings horizontally between its spawn X and a type-66 stop to the right. It
 * follows a sine of a static phase shared by every instance, shifted by index times π/4 in
 * creation order. advancePhase adds 0.01 to the phase, and update steps the local angle by 0.01
 * until it catches up, moving riders at each step. A carried second player is placed from the
 * offset received in loadState.
 */
import java.awt.Point;
import java.awt.Rectangle;

import lorvalio.graphics.Sprite;

class Trigger_FloatForm extends Trigger
{
    /**
     * Static, so it is shared by every instance and set again by each load.
     */
    private static int formId = -1;

    static int instanceCount = 0;
    static double phase = 0.0;
    double startX, endX;
    Rectangle range;
    int index = 0;
    int riderOffsetX = 0;
    int remoteOffsetX = 0;
    double angle = 0.0;

    public static void advancePhase()
    {
        phase += 0.01;
    }

    /**
     * Example: a phase of 1.5 is saved as 49152; riderOffsetX is the first player's X minus the
     * platform's X.
     */
    public int[] saveState()
    {
        // phase is sent as fixed point scaled by 32768
        return new int[] {(int) (Trigger_FloatForm.phase * 32768.0), riderOffsetX};
    }

    public void draw()
    {
        GameLevel level = engine.level;
        level.mapLoader.spriteBank.drawOriented(level, 1, formId, 0, (int) posX, (int) posY, 36864, 0);
    }

    public boolean load()
    {
        index = Trigger_FloatForm.instanceCount;
        Trigger_FloatForm.instanceCount++;
        int stops[] = engine.findNearestTo(66, posX, posY, TriggerManager.SEARCH_RIGHT, 1000);
        if (stops.length == 0)
        {
            System.out.println("** Missing float form horizontal stop at " + posX + "," + posY);
            return false;
        }

        // The platform sits 20 units above its marker, and the swing's left end is the spawn X.
        posY -= 20.0;
        startX = posX;
        endX = stops[0];

        // Two zero-size rectangles unioned give a flat span; for start 100, end 300 and y 50,
        // growing gives x -220, y -174, width 840, height 448.
        range = new Rectangle(new Point((int) startX, (int) posY));
        range = range.union(new Rectangle(new Point((int) endX, (int) posY)));
        range.grow(320, 224);
        formId = engine.level.mapLoader.spriteBank.findIndex("FloatForm");
        return true;
    }

    public boolean intersects(Rectangle area)
    {
        // A carried second player keeps the platform active wherever the given area lies.
        if (engine.level.players[1].carryState == listIndex) return true;
        int centerX = area.x + (area.width >> 1);
        int centerY = area.y + (area.height >> 1);
        return range.inside(centerX, centerY);
    }

    public boolean update()
    {
        // If the phase rose by 0.03 since the last update, the loop runs about three steps,
        // subject to floating-point rounding.
        while (angle < Trigger_FloatForm.phase)
        {
            double midX = (endX + startX) / 2.0;
            double rangeX = (endX - startX) / 2.0;
            // Example: index 2 shifts the sine by π/2, so at angle 0 the platform sits at endX.
            double nextX = midX + rangeX * Math.sin(angle + (index * Math.PI) / 4);
            // This is the displacement for this step, which riders are given as extra velocity.
            double offset = nextX - posX;
            posX = nextX;

            GameLevel level = engine.level;
            SpriteBank sprites = level.mapLoader.spriteBank;
            Sprite sprite = sprites.getImage(formId, 0);
            Point hold = sprites.getFrameOffset(formId, 0, 0);

            double left = posX + hold.x;
            double top = posY + hold.y;

            carryPlayer(level.players[0], sprite, left, top, offset, 0, (int) posX);
            carryPlayer(level.players[1], sprite, left, top, offset, 1, (int) posX);

            // Measured after the riders have moved, so the value sent by saveState reflects where
            // the first player now stands.
            riderOffsetX = (int) (engine.level.players[0].posX - posX);
            angle += 0.01;
        }

        return true;
    }

    @Override
    public void loadState(int[] state)
    {
        // The phase only moves forward, while the remote offset is always taken.
        double newPhase = state[0] / 32768.0;
        if (Trigger_FloatForm.phase < newPhase)
        {
            Trigger_FloatForm.phase = newPhase;
        }
        remoteOffsetX = state[1];
    }

    void carryPlayer(Player player, Sprite sprite, double left, double top, double offset, int playerIndex, int baseX)
    {
        // The remote-carried second player is placed directly, with no collision test.
        if (playerIndex == 1 && player.carryState == listIndex)
        {
            player.posX = baseX + remoteOffsetX;
            player.setPosY(top + 3);
            return;
        }
        // The collision box is inset 8 units on each side and starts 3 units below the top.
        int hitSide = player.sweepPlatforms((int) (left + 8), (int) top + 3, sprite.width - 16, sprite.height - 3);

        switch (hitSide)
        {
        case 2:
            player.velX += offset;

            // A rider past the edge in the direction of travel is pinned to that edge, and the
            // function returns before the rider is landed.
            if (offset < 0.0)
            {
                if (player.posX < left)
                {
                    player.posX = left;
                    return;
                }
            }
            else
            {
                if (player.posX > left + sprite.width - 16.0)
                {
                    player.posX = left + sprite.width - 16.0;
                    return;
                }
            }
            // Otherwise the rider is landed on the surface, and only the first player records this
            // platform as its carrier.
            player.takeFallDamage();
            player.setPosY(top + 3);
            if (playerIndex == 0)
            {
                player.setCarryState(listIndex);
            }
            return;

        default:
            // Any other result frees the rider if it was carried by this platform.
            player.releaseCarry(listIndex);
        }
    }
}
