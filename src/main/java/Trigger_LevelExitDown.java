/*
 * Marks a level exit that spans from the spawn point to 8 past the code-53 stop tile on its right
 * and 224 down. update finishes each player standing strictly inside that area, and intersects
 * tests against the area grown by 320 and 224.
 */
import java.awt.Rectangle;

class Trigger_LevelExitDown extends Trigger
{
    public Trigger_LevelExitDown()
    {
    }

    public boolean intersects(Rectangle rectangle)
    {
        int i = rectangle.x + (rectangle.width >> 1);
        int j = rectangle.y + (rectangle.height >> 1);
        return exitArea.inside(i, j);
    }

    public boolean load()
    {
        // load prints a message and fails when no stop is found.
        int stops[] = engine.findNearestTo(53, posX, posY, TriggerManager.SEARCH_RIGHT, 1000);
        if(stops.length > 0)
        {
            exitX = stops[0] + 8;
            exitArea = new Rectangle((int)posX, (int)posY, (int)(exitX - posX), 224);
            exitArea.grow(320, 224);
            return true;
        } else
        {
            System.out.println("** Missing ExitDownStop");
            return false;
        }
    }

    public boolean update()
    {
        if(engine.level.players[0].posX > posX && engine.level.players[0].posX < exitX && engine.level.players[0].posY > posY && engine.level.players[0].posY < posY + 224D)
            engine.level.players[0].setFinished();
        if(engine.level.players[1].posX > posX && engine.level.players[1].posX < exitX && engine.level.players[1].posY > posY && engine.level.players[1].posY < posY + 224D)
            engine.level.players[1].setFinished();
        return true;
    }

    Rectangle exitArea;
    int exitX;
}
