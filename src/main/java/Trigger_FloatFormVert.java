/*
 * A platform that swings vertically between its raised spawn Y and a type-68 stop found below. It
 * follows a sine of a static phase shared by every instance, shifted by index times π/4. Unlike
 * the horizontal form, update sets the position straight from the current phase once per call.
 * Riders that land on it are snapped to its surface, and a carried second player is snapped
 * without a collision test.
 */
import java.awt.Point;
import java.awt.Rectangle;

import lorvalio.graphics.Sprite;

class Trigger_FloatFormVert extends Trigger
{
    private static int formId = -1;

    static int instanceCount = 0;
    static double phase = 0.0;
    double minY, maxY;
    Rectangle range;
    int index = 0;

    public static void advancePhase()
    {
        phase += 0.01;
    }

    public int[] saveState()
    {
        return new int[] {(int) (Trigger_FloatFormVert.phase * 32768.0)};
    }

    public void draw()
    {
        GameLevel level = engine.level;
        level.mapLoader.spriteBank.drawOriented(level, 1, formId, 0, (int) posX, (int) posY, 36864, 0);
    }

    public boolean load()
    {
        index = Trigger_FloatFormVert.instanceCount;
        Trigger_FloatFormVert.instanceCount++;

        int stops[] = engine.findNearestTo(68, posX, posY, TriggerManager.SEARCH_DOWN, 1000);
        if (stops.length == 0)
        {
            System.out.println("** Missing float form vertical stop at " + posX + "," + posY);
            return false;
        }

        posY = posY - 20.0;
        minY = (int) posY;
        // The second element of the search result is taken here, whereas the horizontal form uses
        // the first.
        maxY = stops[1];

        formId = engine.level.mapLoader.spriteBank.findIndex("FloatForm");

        // The span runs from minY to maxY at posX and is grown by 320 and 224, so intersects
        // covers the whole swing plus a margin.
        range = new Rectangle(new Point((int) posX, (int) minY));
        range = range.union(new Rectangle(new Point((int) posX, (int) maxY)));
        range.grow(320, 224);
        return true;
    }

    public boolean intersects(Rectangle area)
    {
        int centerX = area.x + (area.width >> 1);
        int centerY = area.y + (area.height >> 1);
        return range.inside(centerX, centerY);
    }

    public boolean update()
    {
        // Example: minY 100 and maxY 300 give a middle of 200 and a half-range of 100, so index 0
        // at phase 0 sits at 200.
        double midY = (maxY + minY) / 2.0;
        double rangeY = (maxY - minY) / 2.0;
        double nextY = midY + rangeY * Math.sin(Trigger_FloatFormVert.phase + (index * Math.PI) / 4);
        double offset = nextY - posY;
        posY = nextY;

        GameLevel level = engine.level;
        SpriteBank sprites = level.mapLoader.spriteBank;
        Sprite sprite = sprites.getImage(formId, 0);
        Point hold = sprites.getFrameOffset(formId, 0, 0);

        // left is truncated to int here, whereas top keeps its fractional part.
        int left = (int) posX + hold.x;
        double top = posY + hold.y;

        carryPlayer(level.players[0], sprite, left, top, offset, 0);
        carryPlayer(level.players[1], sprite, left, top, offset, 1);
        return true;
    }

    @Override
    public void loadState(int[] state)
    {
        double newPhase = state[0] / 32768.0;
        if (Trigger_FloatFormVert.phase < newPhase)
        {
            Trigger_FloatFormVert.phase = newPhase;
        }
    }

    void carryPlayer(Player player, Sprite sprite, int left, double top, double offset, int playerIndex)
    {
        if (playerIndex == 1 && player.carryState == listIndex)
        {
            player.setPosY(top + 1 + 2.0);
            return;
        }

        // Subtracting offset places the collision box at the platform's previous Y, because offset
        // is the new Y minus the old one.
        int hitSide = player.resolveSideHit(left + 8, (int) (top + 2.0 - offset), sprite.width - 16, sprite.height - 2);

        switch (hitSide)
        {
        case 2:
            // Riders rest 3 units below the top, the same spot the carried second player is
            // snapped to.
            player.setPosY(top + 1 + 2.0);
            if (playerIndex == 0)
            {
                player.setCarryState(listIndex);
            }
            return;

        default:
            // Any side other than 2 frees the rider if it was carried by this platform.
            player.releaseCarry(listIndex);
        }
    }
}
