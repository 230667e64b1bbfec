/**
 * Sets the spawn point of whichever player has colour 2 to this trigger's position on every
 * update.
 */
class Trigger_Restart2 extends Trigger {
    /** {@inheritDoc} */
    @Override
    public boolean update() {
        GameLevel lvl = engine.level;
        Player player = lvl.players[1];
        if (player.color != 2) {
            player = lvl.players[0];
        }
        player.spawnPoint.x = (int) posX;
        player.spawnPoint.y = (int) posY;
        return true;
    }
}
