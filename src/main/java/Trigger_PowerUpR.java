/**
 * Red pickup: its effect adds 50 health to player 0 when collected.
 */
class Trigger_PowerUpR extends Trigger_PowerUp {

    /** {@inheritDoc} */
    @Override
    public boolean load() {
        super.load();
        //Assign sprite index.
        spriteIndex = sprite.findIndex("red");
        return true;
    }

    @Override
    void applyEffect() {
        engine.level.players[0].applyHealthDelta(50);
    }

}
