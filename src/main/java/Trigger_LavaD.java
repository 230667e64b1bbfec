/**
 * Selects the lava_d pool frame and the shared lava_r edge frame before base loading.
 */
class Trigger_LavaD extends Trigger_Lava
{
    Trigger_LavaD()
    {
    }

    public boolean load()
    {
        lavaFrame = engine.level.mapLoader.spriteBank.findIndex("lava_d");
        edgeFrame = engine.level.mapLoader.spriteBank.findIndex("lava_r");
        return super.load();
    }
}
