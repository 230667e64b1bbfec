/*
 * Shows a lava blob that plays its bubble animation, then vanishes for 100 to 199 updates and
 * reappears at a random point in an area set at load. load takes the sort key from the tile to the
 * right and builds the area from the right and down stop tiles, failing when either is missing.
 * intersects tests the given rectangle's centre against that area grown.
 */
import java.awt.Point;
import java.awt.Rectangle;

class Trigger_LavaBlop extends Trigger
{
    Trigger_LavaBlop()
    {
    }

    public void draw()
    {
        // Hidden while waiting; the sort key is lowered by 16 when drawn.
        if(waitTimer == 0)
            spriteBank.drawOriented(engine.level, 3, blobFrame, (int)blobPhase, (int)posX, (int)posY, blobSortKey - 16, 0);
    }

    public boolean intersects(Rectangle rectangle)
    {
        int i = rectangle.x + (rectangle.width >> 1);
        int j = rectangle.y + (rectangle.height >> 1);
        return zone.inside(i, j);
    }

    public boolean load()
    {
        spriteBank = engine.level.resources.getSprite("sprites/blob.sprite");
        blobFrame = spriteBank.findIndex("blob");
        switch(engine.getTileType(posX + 8D, posY))
        {
        case 75:
            blobSortKey = 40960;
            break;
        case 76:
            blobSortKey = 39318;
            break;
        case 77:
            blobSortKey = 26217;
            break;
        case 78:
            blobSortKey = 26211;
            break;
        }
        // The area spans from the spawn point to the right stop (code 80) and to 8 above the down
        // stop (code 81). The zone adds 320 horizontally and 224 vertically for the centre test in
        // intersects.
        bounds = new Rectangle(new Point((int)posX, (int)posY));
        // The right search's first element is used as an x, and the down search's second element
        // as a y.
        int stops[] = engine.findNearestTo(80, posX, posY, TriggerManager.SEARCH_RIGHT, 1000);
        if(stops.length == 0)
        {
            System.out.println((new StringBuffer()).append("** Missing lava blob right stop at ").append(posX).append(",").append(posY).toString());
            return false;
        }
        bounds = bounds.union(new Rectangle(new Point(stops[0], (int)posY)));
        stops = engine.findNearestTo(81, posX, posY, TriggerManager.SEARCH_DOWN, 1000);
        if(stops.length == 0)
        {
            System.out.println((new StringBuffer()).append("** Missing lava blob down stop at ").append(posX).append(",").append(posY).toString());
            return false;
        } else
        {
            bounds = bounds.union(new Rectangle(new Point((int)posX, stops[1] - 8)));
            zone = new Rectangle(bounds);
            zone.grow(320, 224);
            return true;
        }
    }

    public boolean update()
    {
        if(waitTimer != 0)
        {
            waitTimer--;
        } else
        {
            blobPhase = blobPhase + 0.12D;
            if(blobPhase > 2D)
            {
                // wasHigh makes the sound play once per pass above phase 2, at a random rate from
                // 7500 to 8499.
                if(!wasHigh)
                {
                    wasHigh = true;
                    engine.level.engine.soundManager.playSpatial(SoundManager.blopSound, posX, posY, 32768, (int)(7500D + Math.random() * 1000D));
                }
            } else
            {
                wasHigh = false;
            }
            if(blobPhase > 7D)
            {
                // Past 7 the phase wraps, so 7.08 becomes about 0.08. The blob then moves to a
                // random point inside bounds and waits before showing again.
                blobPhase = blobPhase % 7D;
                posX = Math.random() * (double)bounds.width + (double)bounds.x;
                posY = Math.random() * (double)bounds.height + (double)bounds.y;
                waitTimer = (int)(Math.random() * 100D + 100D);
            }
        }
        return true;
    }

    SpriteBank spriteBank;
    int blobFrame;
    int blobSortKey;
    double blobPhase = 0.0D;
    int waitTimer = 0;
    Rectangle bounds;
    Rectangle zone;
    boolean wasHigh = false;
}
