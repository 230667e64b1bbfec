/**
 * Sets the spawn point of whichever player has colour 1 to this trigger's position on every
 * update.
 */
class Trigger_Restart1 extends Trigger {
    /** {@inheritDoc} */
    @Override
    public boolean update() {
        GameLevel lvl = engine.level;
        Player player = lvl.players[0];
        if (player.color != 1) {
            player = lvl.players[1];
        }
        player.spawnPoint.x = (int) posX;
        player.spawnPoint.y = (int) posY;
        return true;
    }
}
