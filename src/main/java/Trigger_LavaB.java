/**
 * Selects the lava_b pool frame and the shared lava_r edge frame before base loading.
 */
class Trigger_LavaB extends Trigger_Lava
{
    Trigger_LavaB()
    {
    }

    public boolean load()
    {
        lavaFrame = engine.level.mapLoader.spriteBank.findIndex("lava_b");
        edgeFrame = engine.level.mapLoader.spriteBank.findIndex("lava_r");
        return super.load();
    }
}
