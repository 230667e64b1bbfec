/**
 * Selects the lava_a pool frame and the shared lava_r edge frame before base loading.
 */
class Trigger_LavaA extends Trigger_Lava
{
    Trigger_LavaA()
    {
    }

    public boolean load()
    {
        lavaFrame = engine.level.mapLoader.spriteBank.findIndex("lava_a");
        edgeFrame = engine.level.mapLoader.spriteBank.findIndex("lava_r");
        return super.load();
    }
}
