/*
 * Pins two math helpers: a body at 200 above its target of 100, moving at -110, steps back by 110
 * with velocity +110, and findMax still returns the largest value when it sits at index 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import lorvalio.math.BouncingMotion;
import lorvalio.math.DctTransform;

public class MathTest {

    @Test
    public void aBodyBouncesBackAboveARaisedTarget() {
        BouncingMotion body = new BouncingMotion();
        body.position = 200;
        body.setTarget(100);
        body.velocity = -110;
        assertEquals(110, body.step(), 1e-9);
        assertEquals(110, body.velocity, 1e-9);
    }

    @Test
    public void theLargestValueOfABlockMayBeItsFirst() {
        int[] block = new int[64];
        block[0] = 50;
        block[5] = 7;
        assertEquals(50, DctTransform.findMax(block));
    }
}
