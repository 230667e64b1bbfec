/**
 * Blue pickup: its effect sets player 0's powerTimer to 1500 when collected.
 */
class Trigger_PowerUpB extends Trigger_PowerUp {

    /** {@inheritDoc} */
    @Override
    public boolean load() {
        super.load();
        //Assign sprite index.
        spriteIndex = sprite.findIndex("blue");
        return true;
    }

    @Override
    void applyEffect() {
        engine.level.players[0].powerTimer = 1500;
    }

}
