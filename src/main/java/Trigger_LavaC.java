/**
 * Selects the lava_c pool frame and the shared lava_r edge frame before base loading.
 */
class Trigger_LavaC extends Trigger_Lava
{
    Trigger_LavaC()
    {
    }

    public boolean load()
    {
        lavaFrame = engine.level.mapLoader.spriteBank.findIndex("lava_c");
        edgeFrame = engine.level.mapLoader.spriteBank.findIndex("lava_r");
        return super.load();
    }
}
