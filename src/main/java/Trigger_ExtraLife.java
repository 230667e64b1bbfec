/**
 * Gives the first player an extra life when its platform sweep hits a 24-unit box ending at
 * (posX+12, posY), unless that player is dead. After collection, update keeps returning true until
 * draw has run once more, then returns false. saveState reports collection as an empty array, and
 * loadState marks the pickup collected.
 */
class Trigger_ExtraLife extends Trigger
{
    protected int animId = -1;
    protected SpriteBank sprites;
    boolean collected = false;
    boolean drawn = false;

    public int[] saveState()
    {
        if (collected) return new int[0];
        return null;
    }

    public void draw()
    {
        drawn = true;
        sprites.drawOriented(engine.level, 1, animId, 0, (int) posX, (int) posY, 0x6667, 0);
    }

    public boolean load()
    {
        sprites = engine.level.resources.getSprite("sprites/extra_life.sprite");
        animId = sprites.findIndex("extra_life");
        return true;
    }

    public boolean update()
    {
        if (collected)
        {
            if (drawn) return false;
            return true;
        }

        drawn = false;

        Player player = engine.level.players[0];
        int hitSide = player.sweepPlatforms((int) posX - 12, (int) posY - 24, 24, 24);
        if (hitSide != 0 && !player.dead)
        {
            player.addLife();
            collected = true;
        }
        return true;
    }

    @Override
    public void loadState(int[] state)
    {
        collected = true;
    }
}
