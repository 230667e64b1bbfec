/*
 * Draws one static sprite, looked up by name in the map loader's sprite bank, at the trigger's
 * position; it intersects a rectangle only when its point lies inside.
 */
import java.awt.Rectangle;

class Trigger_SojleA extends Trigger {

	private static int sojleAIndex = -1;

	public void draw() {
		GameLevel level = engine.level;

		level.mapLoader.spriteBank.drawOriented(level, 1, sojleAIndex, 0,
				(int) (posX), (int) (posY), 17476, 0);

	}

	public boolean load() {
		sojleAIndex = engine.level.mapLoader.spriteBank.findIndex("S\u00f8jle_A");
		return true;
	}

	public boolean intersects(Rectangle r2) {
		return r2.inside((int) posX, (int) posY);
	}
}
