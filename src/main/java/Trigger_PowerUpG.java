/**
 * Green pickup: its effect sets player 0's sparkleTimer to 1500 when collected.
 */
class Trigger_PowerUpG extends Trigger_PowerUp {

    /** {@inheritDoc} */
    @Override
    public boolean load() {
        super.load();
        //Assign sprite index.
        spriteIndex = sprite.findIndex("green");
        return true;
    }
    
    @Override
    void applyEffect() {
        engine.level.players[0].sparkleTimer = 1500;
    }

}
