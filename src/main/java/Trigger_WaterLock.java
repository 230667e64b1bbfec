/**
 * Draws a lock sprite while open. It toggles between open and closed on each trigger event whose
 * type matches the tile type found 8 px left of its position. It starts open, and fromRemote plays
 * no part.
 */
class Trigger_WaterLock extends Trigger
{
    private int spriteIndex;
    private int triggerIndex;
    public boolean open;
    
    public Trigger_WaterLock() {
        this.spriteIndex = -1;
        this.triggerIndex = -1;
        this.open = true;
    }
    
    public void draw() {
        if (this.open) {
            final GameLevel level = this.engine.level;
            level.mapLoader.spriteBank.drawOriented(level, 1, this.spriteIndex, 0, (int)this.posX + 8, (int)this.posY + 16, 39320, 0);
        }
    }
    
    public boolean load() {
        this.spriteIndex = this.engine.level.mapLoader.spriteBank.findIndex("Vandlås_grøn");
        this.triggerIndex = this.engine.getTileType(this.posX - 8.0, this.posY);
        return true;
    }
    
    public boolean update() {
        return true;
    }
    
    public void onTrigger(final int type, final boolean fromRemote) {
        if (type == this.triggerIndex) {
            this.open = !this.open;
        }
    }
}
