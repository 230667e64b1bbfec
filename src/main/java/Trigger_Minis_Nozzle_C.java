import java.awt.Rectangle;

/**
 * Wraps a Trigger_Minis launcher. The launcher stays hidden and idle until the trigger index found
 * just left of the pipe fires.
 */
class Trigger_Minis_Nozzle_C extends Trigger {
    /** Green pipe Sprite Index. */
    private int spriteIndex = -1;
    /** Trigger index that activates the pipe. */
    private int activationCode = -1;
    /**
     * Once set, this class never clears it again.
     */
    private boolean activated = false;
    /** Wrapped Minis spawn launcher. */
    private Trigger_Minis nozzle;

    /** {@inheritDoc} */
    @Override
    public int[] saveState() {
        return nozzle.saveState();
    }

    /** {@inheritDoc} */
    @Override
    public void draw() {
        if (activated) {
            nozzle.draw();
            GameLevel lvl = engine.level;
            //Draw pipe Sprite below the trigger position.
            lvl.mapLoader.spriteBank.drawOriented(lvl, 1, spriteIndex, 0, (int)posX + 8, (int)posY + 8 + 32, 0x6665, 0);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean load() {
        GameLevel lvl = engine.level;

        spriteIndex = lvl.mapLoader.spriteBank.findIndex("Vandlås_grøn");
        //Trigger index found just left of the pipe.
        activationCode = engine.getTileType(posX - 8, posY);
        // Build the launcher only after this trigger's type, engine and position are set, because
        // it copies them. Aggression is set after its load().
        nozzle = new Trigger_Minis();
        nozzle.listIndex = listIndex;
        nozzle.engine = engine;
        nozzle.posX = posX;
        nozzle.posY = posY;
        nozzle.load();
        nozzle.aggression = 0.5d;
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean intersects(Rectangle area) {
        if (!activated) {
            return super.intersects(area);
        }
        // The non-short-circuit OR runs both tests every time.
        return nozzle.intersects(area) | super.intersects(area);
    }

    /** {@inheritDoc} */
    @Override
    public boolean update() {
        if (activated) {
            nozzle.update();
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void onTrigger(int trigger, boolean remote) {
        // Only the trigger index is compared. The remote argument is ignored, so any firing of
        // that index switches the pipe on.
        if (trigger == activationCode) {
            this.activated = true;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void loadState(int[] s) {
        nozzle.loadState(s);
    }

    /** {@inheritDoc} */
    @Override
    public void release() {
        nozzle.release();
    }
}
