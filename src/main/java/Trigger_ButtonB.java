/*
 * A floor button that, when resolveSideHit reports side 1 for the first player, plays the switch
 * sound, calls applyToAll on the tile type found beside it, and flags itself pressed. It stays
 * pressed until the first player leaves the area. load reads the tile type and sprite indices and
 * then raises posY, and update runs the hit test each frame. saveState reports a press once, and
 * loadState replays applyToAll with true.
 */
import java.awt.Rectangle;

class Trigger_ButtonB extends Trigger
{
    int buttonIds[] = new int[2];
    int triggerId;
    double pressTimer;
    boolean pressed = false;

    @Override
    public int[] saveState()
    {
        // An empty array is returned only once per press, because the flag is cleared here; after
        // that the result is null until the next press.
        if (pressed)
        {
            pressed = false;
            return new int[0];
        }
        return null;
    }

    public void draw()
    {
        GameLevel level = engine.level;
        SpriteBank sprites = level.mapLoader.spriteBank;

        // pressTimer is only ever 0 or 2, so the button draws frame 0 when released and frame 2
        // when pressed.
        int frame = (int) pressTimer;
        sprites.drawOriented(level, 1, buttonIds[0], frame, (int) posX, (int) posY, 0x87FF, 0);
        sprites.drawOriented(level, 1, buttonIds[1], frame, (int) posX, (int) posY, 0x6665, 0);
    }

    public boolean load()
    {
        // The tile is sampled 8 units right of the spawn point, and this must happen before posY
        // is raised 16 below.
        triggerId = engine.getTileType(posX + 8, posY);
        buttonIds[0] = engine.level.mapLoader.spriteBank.findIndex("Button_A0");
        buttonIds[1] = engine.level.mapLoader.spriteBank.findIndex("Button_A1");

        posY -= 16.0;
        pressTimer = 0.0;
        return true;
    }

    public boolean update()
    {
        // The zero-size rectangle at (posX+4, posY-8), grown by 16 and 8, becomes x = posX-12, y =
        // posY-16, width 32, height 16.
        Rectangle area = new Rectangle((int) posX, (int) posY, 0, 0);
        area.x += 4;
        area.y -= 8;
        area.grow(16, 8);

        int hitSide = engine.level.players[0].resolveSideHit(area.x, area.y, area.width, area.height);
        switch (hitSide)
        {
        case 1:
            // The zero check makes the sound and applyToAll run once per press; only the default
            // case below clears pressTimer again.
            if (pressTimer == 0.0)
            {
                pressTimer = 2.0;
                engine.level.engine.soundManager.playAt(SoundManager.switchSound, posX, posY);
                engine.applyToAll(triggerId, false);
                pressed = true;
            }
            break;

        case 2:
            engine.level.players[0].setCarryState(listIndex);
            break;

        default:
            pressTimer = 0.0;
            engine.level.players[0].releaseCarry(listIndex);
        }

        // The second player never presses the button; when its carry state names this trigger it
        // is snapped to the area's top, and otherwise it only collides.
        if (engine.level.players[1].carryState == listIndex)
        {
            engine.level.players[1].setPosY(area.y);
        }
        else
        {
            engine.level.players[1].resolveSideHit(area.x, area.y, area.width, area.height);
        }

        return true;
    }

    @Override
    public void onTrigger(int type, boolean fromRemote) {}

    @Override
    public void loadState(int[] state)
    {
        engine.applyToAll(triggerId, true);
    }
}
