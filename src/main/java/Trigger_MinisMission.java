/*
 * Moves the mini swarm along a path of tiles. load follows tile links from the trigger's position
 * into a list of points that ends in a jump marker. update then glides centerX and centerY from
 * one point to the next every 100 ticks, and the inherited spring logic chases that center. Saved
 * state puts timer, segment and the two packed endpoints in front of the inherited words.
 */
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

class Trigger_MinisMission extends Trigger_MinisStill {
	Point[] path;
	Rectangle bounds;
	/**
	 * timer counts update calls. segment is advanced before its first use, so motion starts from
	 * path[0] toward path[1].
	 */
	int timer = 0, segment = 0;
	double targetX, targetY, startX, startY;

	@Override
	public int[] saveState() {
		int[] superStates = super.saveState();
		// Layout is four own words followed by the inherited state. Each coordinate must lie in
		// 0..65535 to survive packing; for example, start (300, 200) packs to 19661000 and unpacks
		// back to 300 and 200.
		int[] states = new int[superStates.length + 4];
		states[0] = timer;
		states[1] = segment;
		// start and target positions packed as 16-bit pairs
		states[2] = ((int) startX << 16) | ((int) startY & 0xFFFF);
		states[3] = ((int) targetX << 16) | ((int) targetY & 0xFFFF);
		System.arraycopy(superStates, 0, states, 4, superStates.length);
		return states;
	}

	@Override
	public void loadState(int[] states) {
		// Only a newer timer overwrites the motion values, but the inherited part is passed on in
		// every case.
		if (timer < states[0]) {
			timer = states[0];
			segment = states[1];
			startX = (states[2] >> 16) & 0xFFFF;
			startY = states[2] & 0xFFFF;
			targetX = (states[3] >> 16) & 0xFFFF;
			targetY = states[3] & 0xFFFF;
		}
		int[] superStates = new int[states.length - 4];
		System.arraycopy(states, 4, superStates, 0, states.length - 4);
		super.loadState(superStates);
	}

	@Override
	public boolean load() {
		Vector<Point> passes = new Vector<Point>();
		int x = (int) posX, y = (int) posY;
		startX = centerX = targetX = posX;
		startY = centerY = targetY = posY;
		while (true) {
			// The tile type to the right of a point identifies its link, and the next point must
			// show the same type 8 pixels to its left. A type of -1 ends the path at this point.
			int tile = engine.getTileType(x + 8, y);
			passes.addElement(new Point(x, y));
			if (tile == -1) {
				break;
			}

			// The result is read as flat x,y pairs, and the first matching pair wins.
			int[] flood = engine.findNearestTiles(85, x, y, 16, 1000);
			boolean goOn = false;
			for (int i = 0; i < flood.length; i += 2) {
				int sx = flood[i + 0];
				int sy = flood[i + 1];
				if (engine.getTileType(sx - 8, sy) == tile) {
					x = sx;
					y = sy;
					goOn = true;
					break;
				}
			}

			if (goOn) {
				// a point already on the path closes it into a loop
				for (int i = 0; i < passes.size(); i++) {
					Point point = passes.elementAt(i);
					if (point.x == x && point.y == y) {
						passes.addElement(new Point(-1, i));
						goOn = false;
						break;
					}
				}
			}

			if (!goOn) {
				break;
			}
		}

		// An open path gets a marker pointing at its own last point, so update keeps returning to
		// that point and the center stops there.
		if (passes.elementAt(passes.size() - 1).x != -1)
			passes.addElement(new Point(-1, passes.size() - 1));

		path = new Point[passes.size()];
		passes.copyInto(path);

		bounds = new Rectangle(path[0]);
		// The last entry is the jump marker, not a point.
		for (int i = 0; i < path.length - 1; i++)
			bounds = bounds.union(new Rectangle(path[i]));
		// The box spans every point plus 320 on each side horizontally and 224 on each side
		// vertically.
		bounds.grow(320, 224);

		return super.load();
	}

	@Override
	public boolean update() {
		int offset = timer % 100;
		if (offset == 0) {
			startX = targetX;
			startY = targetY;
			segment++;
			// A marker x of -1 makes segment jump to the index stored in its y.
			if (path[segment].x == -1)
				segment = path[segment].y;
			targetX = path[segment].x;
			targetY = path[segment].y;
		}
		// This is a linear blend: at offset 25 the center is a quarter of the way from start to
		// target.
		centerX = startX + (targetX - startX) * offset / 100.0;
		centerY = startY + (targetY - startY) * offset / 100.0;
		timer++;
		return super.update();
	}

	@Override
	public boolean intersects(Rectangle rect) {
		// The inherited call is kept for its side effect of silencing the sound when the trigger's
		// own position is far away. The result comes from the path box instead.
		super.intersects(rect);
		int midx = rect.x + (rect.width >> 1), midy = rect.y + (rect.height >> 1);
		return bounds.inside(midx, midy);
	}
}
