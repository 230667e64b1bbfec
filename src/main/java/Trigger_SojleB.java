/*
 * Draws one static sprite, looked up by name in the map loader's sprite bank, at the trigger's
 * position; it intersects a rectangle only when its point lies inside.
 */
import java.awt.Rectangle;

class Trigger_SojleB extends Trigger {

	private static int sojleBIndex = -1;

	public void draw() {
		GameLevel level = engine.level;

		level.mapLoader.spriteBank.drawOriented(level, 1, sojleBIndex, 0,
				(int) (posX), (int) (posY), 17476, 0);

	}

	public boolean load() {
		sojleBIndex = engine.level.mapLoader.spriteBank.findIndex("S\u00f8jle_B");
		return true;
	}

	public boolean intersects(Rectangle r2) {
		return r2.inside((int) posX, (int) posY);
	}
}
