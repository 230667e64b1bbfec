/*
 * Base for map triggers: each hook is a no-op that reports success, and subclasses override what
 * they need; finalize calls release.
 */
import java.awt.Rectangle;

class Trigger
{
    protected double posX;
    protected double posY;
    protected TriggerManager engine;
    protected short listIndex;
    
    /**
     * null means there is no state to exchange.
     */
    public int[] saveState() {
        return null;
    }
    
    public void loadState(final int[] loadBytes) {
    }
    
    public void draw() {
    }
    
    public Trigger() {
    }
    
    /**
     * True when the position, cut to int, lies in r.
     */
    public boolean intersects(final Rectangle r) {
        return r.inside((int)this.posX, (int)this.posY);
    }
    
    public boolean load() {
        return true;
    }
    
    public boolean update() {
        return true;
    }
    
    public void onTrigger(final int type, final boolean fromRemote) {
    }
    
    public void release() {
    }
    
    public void reset() {
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.release();
    }
}
