/*
 * Checks that CollisionSystem calls its handler only when boxes overlap, counting the calls in
 * hits over two processCollisions passes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CollisionSystemTest {
	int hits;

	@Test
	public void boxesCollideOnlyWhereTheyOverlap() {
		CollisionSystem system = new CollisionSystem();
		system.setHandler(new CollisionHandler() {
			void onCollision() {
				hits++;
			}
		});
		// Two 10 x 10 x 10 boxes, 15 apart on x: they do not touch.
		system.setEntry(system.allocateEntry(), "a", null, 0, 0, 0, 10, 10, 10);
		int b = system.allocateEntry();
		system.setEntry(b, "b", null, 15, 0, 0, 10, 10, 10);
		system.processCollisions();
		assertEquals(0, hits);
		// The same index b, so box b moves to x 5 and overlaps a by 5 on x.
		system.setEntry(b, "b", null, 5, 0, 0, 10, 10, 10);
		system.processCollisions();
		assertEquals(1, hits);
	}
}
