/**
 * Selects the lava_e pool frame and the shared lava_r edge frame before base loading.
 */
class Trigger_LavaE extends Trigger_Lava
{
    Trigger_LavaE()
    {
    }

    public boolean load()
    {
        lavaFrame = engine.level.mapLoader.spriteBank.findIndex("lava_e");
        edgeFrame = engine.level.mapLoader.spriteBank.findIndex("lava_r");
        return super.load();
    }
}
