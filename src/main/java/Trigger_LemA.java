/*
 * Runs a pair of platform halves on either side of posX that player 0 can stand on. Once a trigger
 * matching the tile to the left fires, the halves slide apart by offset. update grows offset,
 * tests both collision boxes and carries player 0 while it stands on one. After the trigger,
 * intersects keeps the platform active everywhere.
 */
import java.awt.Rectangle;

class Trigger_LemA extends Trigger
{
    public Trigger_LemA()
    {
    }

    public void draw()
    {
        GameLevel level = engine.level;
        SpriteBank spritebank = level.mapLoader.spriteBank;
        // Frames 0 and 2 of the left half and frame 0 of the right half move with offset; the
        // other frames stay fixed.
        spritebank.drawOriented(level, 1, leftFrame, 0, (int)(posX - 64D - offset), (int)posY, 36864, 0);
        spritebank.drawOriented(level, 1, leftFrame, 1, (int)posX - 64, (int)posY, 34816, 0);
        spritebank.drawOriented(level, 1, leftFrame, 2, (int)(posX - 64D - offset), (int)posY, 18432, 0);
        spritebank.drawOriented(level, 1, leftFrame, 3, (int)posX - 64, (int)posY, 16384, 0);
        spritebank.drawOriented(level, 1, rightFrame, 0, (int)(posX + 64D + offset), (int)posY, 36864, 0);
        spritebank.drawOriented(level, 1, rightFrame, 1, (int)posX + 64, (int)posY, 34816, 0);
    }

    public boolean intersects(Rectangle rectangle)
    {
        if(triggered)
        {
            return true;
        } else
        {
            Rectangle rectangle1 = new Rectangle(rectangle);
            rectangle1.grow(64, 0);
            return rectangle1.inside((int)posX, (int)posY);
        }
    }

    public boolean load()
    {
        triggerId = engine.getTileType(posX - 8D, posY);
        leftFrame = engine.level.mapLoader.spriteBank.findIndex("Lem_A_left");
        rightFrame = engine.level.mapLoader.spriteBank.findIndex("Lem_A_right");
        return true;
    }

    public boolean update()
    {
        if(triggered)
            if(offset > 54D)
                offset = 54.399999999999999D;
            else
                offset = offset + 0.10000000000000001D;
        Player player = engine.level.players[0];
        // Each box keeps its outer edge and shrinks as offset grows; at offset 20 they span
        // posX-64 to posX-20 and posX+20 to posX+64. A result of 2 on the left box skips the right
        // test.
        int hitSide = player.resolveSideHit((int)(posX - 64D), (int)posY, (int)(64D - offset), 16);
        if(hitSide != 2)
            hitSide = player.resolveSideHit((int)(posX + offset), (int)posY, (int)(64D - offset), 16);
        switch(hitSide)
        {
        case 2:
            // Side 2 pins player 0 at posY and marks it carried by this listIndex; any other
            // result releases it.
            player.setPosY(posY);
            player.setCarryState(listIndex);
            break;

        default:
            player.releaseCarry(listIndex);
            break;
        }
        Player player1 = engine.level.players[1];
        // Player 1 is only held if already carried with this listIndex. Otherwise it only gets the
        // side collision.
        if(player1.carryState == listIndex)
        {
            player1.setPosY(posY);
        } else
        {
            hitSide = player1.resolveSideHit((int)(posX - 64D), (int)posY, (int)(64D - offset), 16);
            if(hitSide != 2)
                hitSide = player1.resolveSideHit((int)(posX + offset), (int)posY, (int)(64D - offset), 16);
        }
        return true;
    }

    public void onTrigger(int type, boolean fromRemote)
    {
        if(type == triggerId)
            triggered = true;
    }

    private int leftFrame;
    private int rightFrame;
    private boolean triggered = false;
    private int triggerId;
    private double offset = 0.0D;
}
