/**
 * Puts the player whose color is 2, or otherwise players[0], at this trigger and makes the spot
 * their spawn point. It snaps the camera 160 left and 112 above when that player is players[0].
 */
class Trigger_Start2 extends Trigger {
	public boolean load() {
		GameLevel level = engine.level;
		Player p = level.players[1];
		if (p.color != 2)
			p = level.players[0];
		p.posX = p.prevX = posX;
		p.posY = p.prevY = posY;
		p.spawnPoint.x = (int) posX;
		p.spawnPoint.y = (int) posY;
		if (p == level.players[0]) {
			level.cameraX.setTarget(posX - 160.0);
			level.cameraX.snapToTarget();
			level.cameraY.setTarget(posY - 112.0);
			level.cameraY.snapToTarget();
			level.updateCamera();
		}
		return false;
	}
}
