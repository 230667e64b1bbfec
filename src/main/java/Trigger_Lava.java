/*
 * Draws an animated lava pool by queueing a copy of the current lava and edge frames into a
 * per-pool image. The frame is picked by a phase that every pool shares and advancePhase moves
 * forward. Pixel buffers come from a static pool of 32, each sized for the largest lava image
 * loaded. intersects lends a pool a buffer while it is in view and takes it back when it leaves,
 * and release also returns it. When no buffer is free, a pool in view reports no intersection.
 */
import java.awt.Rectangle;

import lorvalio.graphics.Sprite;

class Trigger_Lava extends Trigger
{
    Trigger_Lava()
    {
    }

    static void advancePhase()
    {
        // At 0.15 per call, the frame index moves on every 6 or 7 calls.
        phase += 0.14999999999999999D;
    }

    public void draw()
    {
        GameLevel level = engine.level;
        SpriteBank spritebank = level.mapLoader.spriteBank;
        Sprite sprite = spritebank.getImage(lavaFrame, (int)phase);
        Sprite edgeSprite = spritebank.getImage(edgeFrame, (int)phase);
        // Subtracting the player layer's scroll turns the pool's position into screen coordinates.
        level.spriteRenderer.addCopyCommand(edgeSprite, sprite, lavaImage, (int)(posX - level.screenX[level.playerLayer]), (int)(posY - level.screenY[level.playerLayer]), sortKey);
    }

    public boolean load()
    {
        // The tile to the right picks the sort key. Any other tile leaves sortKey at 0.
        switch(engine.getTileType(posX + 8D, posY))
        {
        case 75:
            sortKey = 40960;
            break;
        case 76:
            sortKey = 39318;
            break;
        case 77:
            sortKey = 26217;
            break;
        case 78:
            sortKey = 26211;
            break;
        }
        if(lavaFrame < 0)
            return false;
        Sprite sprite = engine.level.mapLoader.spriteBank.getImage(lavaFrame, 0);
        imageWidth = sprite.width;
        imageHeight = sprite.height;
        // Tracks the largest lava image, because the shared buffers are sized from these maxima
        // when allocated. A larger image drops them, so they are allocated again at its size.
        if(imageWidth > maxWidth || imageHeight > maxHeight)
            pixelCache = null;
        if(imageWidth > maxWidth)
            maxWidth = imageWidth;
        if(imageHeight > maxHeight)
            maxHeight = imageHeight;
        // No pixels are set here; intersects later supplies a shared buffer of maxWidth by
        // maxHeight.
        lavaImage = new Sprite(imageWidth, imageHeight, null);
        return true;
    }

    public boolean intersects(Rectangle rectangle)
    {
        if(pixelCache == null)
        {
            // Allocated lazily so its size covers every image loaded so far. freeSlots is refilled
            // with 0 to 31 and used as a stack whose top is freeCount.
            pixelCache = new int[freeSlots.length][maxWidth * maxHeight];
            for(int i = 0; i < freeSlots.length; i++)
                freeSlots[i] = i;

        }
        boolean inView = rectangle.inside((int)posX, (int)posY);
        if(inView)
        {
            if(slot == -1)
            {
                if(freeCount == 0)
                    return false;
                slot = freeSlots[--freeCount];
                lavaImage.pixels = pixelCache[slot];
            }
        } else
        {
            if(slot != -1)
                freeSlots[freeCount++] = slot;
            slot = -1;
        }
        return inView;
    }

    public boolean update()
    {
        return true;
    }

    public void release()
    {
        // Returns the buffer when the lava is discarded.
        if(slot != -1)
            freeSlots[freeCount++] = slot;
        slot = -1;
    }

    int lavaFrame = -1;
    int edgeFrame = -1;
    Sprite lavaImage;
    int imageWidth;
    int imageHeight;
    int slot = -1;
    int sortKey;
    static double phase = 0.0D;
    static int pixelCache[][];
    static int maxWidth;
    static int maxHeight;
    static int freeSlots[] = new int[32];
    static int freeCount;

    static 
    {
        freeCount = freeSlots.length;
    }
}
