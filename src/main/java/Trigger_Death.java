/*
 * A kill zone that calls die on either player whose position lies strictly between the spawn X and
 * a stop marker to the right, and within 224 units below the spawn Y. load needs a type-44 stop
 * from findNearestTo within 1000 units; without one it logs and returns false.
 */
import java.awt.Rectangle;

class Trigger_Death extends Trigger
{
    Rectangle zone;
    int stopX;

    public Trigger_Death() {}

    public boolean intersects(Rectangle area)
    {
        int centerX = area.x + (area.width >> 1);
        int centerY = area.y + (area.height >> 1);
        // The zone is the kill band grown by 320 and 224 on each side, and only the centre of the
        // given area is tested.
        return zone.inside(centerX, centerY);
    }

    public boolean load()
    {
        int stops[] = engine.findNearestTo(44, posX, posY, TriggerManager.SEARCH_RIGHT, 1000);

        if (stops.length > 0)
        {
            // Example: a stop at 400 gives stopX 408, so the band runs from posX to 408.
            stopX = stops[0] + 8;
            zone = new Rectangle((int) posX, (int) posY, (int) (stopX - posX), 224);
            zone.grow(320, 224);
            return true;
        }

        System.out.println("** Missing Death Stop");
        return false;
    }

    public boolean update()
    {
        // The comparisons are strict, so a player exactly on posX, stopX or either Y edge
        // survives.
        if (engine.level.players[0].posX > posX && engine.level.players[0].posX < stopX)
        {
            if (engine.level.players[0].posY > posY && engine.level.players[0].posY < posY + 224.0)
            {
                engine.level.players[0].die();
            }
        }

        if (engine.level.players[1].posX > posX && engine.level.players[1].posX < stopX)
        {
            if (engine.level.players[1].posY > posY && engine.level.players[1].posY < posY + 224.0)
            {
                engine.level.players[1].die();
            }
        }
        return true;
    }
}
