/*
 * Drives SoundManager through the Sun audio player and inspects the buffers it queues: pausing
 * silences an effect, a short effect ends cleanly, close detaches every sound, distance sets an
 * effect's volume and a shared loop follows its loudest key. Each played buffer is stopped on
 * AudioPlayer.player so the test reads its bytes itself, and mu-law encoding is checked on its
 * own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

import lorvalio.sound.SoundBuffer;
import lorvalio.sound.SoundException;
import lorvalio.sound.SoundOutput;
import lorvalio.sound.platform.MuLawEncoder;
import lorvalio.sound.platform.MuLawStream;
import lorvalio.sound.platform.SunSoundPlayer;
import lorvalio.sound.streams.VolumeInterpolatingStream;
import sun.audio.AudioPlayer;

public class SoundTest {
    GameEngine engine = (GameEngine) new AppletHost("codebase").applet;
    SoundManager sound = new SoundManager(engine);

    public SoundTest() throws Exception {
    }

    Vector sounds() throws Exception {
        // The queue is a private field, read by reflection from the object SoundOutput.getInstance
        // returns.
        Field f = SunSoundPlayer.class.getDeclaredField("sounds");
        f.setAccessible(true);
        return (Vector) f.get(SoundOutput.getInstance(engine));
    }

    /** Runs call and returns the buffer it handed to the output, taken off the player so the test reads it alone. */
    SoundBuffer played(Runnable call) throws Exception {
        // Holding AudioPlayer.player's monitor keeps other code that locks it out between queueing
        // and stopping.
        synchronized (AudioPlayer.player) {
            call.run();
            SoundBuffer b = (SoundBuffer) sounds().lastElement();
            AudioPlayer.player.stop((InputStream) b.payload);
            return b;
        }
    }

    /** Reads n mu-law bytes as the player does and counts those that are not silence. */
    static int loud(InputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        assertEquals(n, in.read(b, 0, n));
        int count = 0;
        for (int i = 0; i < n; i++)
            if ((b[i] & 0x7f) != 0x7f) count++;
        return count;
    }

    @Test
    public void effectReachesThePlayerUnlessPaused() throws Exception {
        InputStream fx = (InputStream) played(() -> sound.playRaw(SoundManager.smokeSound)).payload;
        assertTrue(loud(fx, 400) > 200);
        sound.setPaused(true);
        // While paused the same stream still yields all 400 bytes, but every one is silence.
        assertEquals(0, loud(fx, 400));
        sound.setPaused(false);
        assertTrue(loud(fx, 400) > 200);
    }

    @Test
    public void anEffectEndingPartwayThroughAReadKeepsItsTail() throws Exception {
        InputStream fx = (InputStream) played(() -> sound.playRaw(new byte[300])).payload;
        // Only 300 of the 400 requested bytes come back, then -1 marks the end.
        assertEquals(300, fx.read(new byte[400], 0, 400));
        assertEquals(-1, fx.read(new byte[400], 0, 400));
    }

    @Test
    public void closeStopsEverySoundWhileAnotherEnds() throws Exception {
        SoundOutput out = SoundOutput.getInstance(engine);
        SoundBuffer ending = new SoundBuffer() {
            public int readSample() throws SoundException {
                throw new SoundException();
            }

            /** close prints each sound; the audio thread reaches this one's end meanwhile. */
            public String toString() {
                ((MuLawStream) payload).read(new byte[1], 0, 1);
                return "ending";
            }
        };
        SoundBuffer endless = new SoundBuffer();
        synchronized (AudioPlayer.player) {
            out.play(ending);
            out.play(endless);
            out.close();
        }
        // Close must reach the second sound even though the first ended while close was printing
        // it; it leaves that payload null.
        assertNull(endless.payload);
    }

    int volumeAt(double x, double y) throws Exception {
        return ((VolumeInterpolatingStream) played(() -> sound.playAt(SoundManager.launchSound, x, y))).volume;
    }

    @Test
    public void effectFadesWithDistanceFromTheFirstPlayer() throws Exception {
        engine.spriteRepository = new SpriteRepository(engine);
        engine.game = new GameLevel(engine);
        Player listener = engine.game.players[0] = new Player(engine.game);
        listener.posX = 1000;
        listener.posY = 500;
        // The listener is at (1000, 500): (1060, 580) lies 100 away and plays at full 65535, 250
        // straight down gives 16383, a quarter, and 300 to the left gives 0.
        assertEquals(65535, volumeAt(1060, 580));
        assertEquals(16383, volumeAt(1000, 750));
        assertEquals(0, volumeAt(700, 500));
        SoundBuffer last = (SoundBuffer) sounds().lastElement();
        sound.playAt(SoundManager.launchSound, 1000, 801);
        // At 301 away nothing is queued, so the last buffer stays the same.
        assertSame(last, sounds().lastElement());
    }

    @Test
    public void loopPlaysAtTheHighestLevelUntilTheLastKeyLeaves() throws Exception {
        ToneGenerator loop = (ToneGenerator) played(() -> sound.setLevel("lift", 20000));
        sound.setLevel("box", 40000);
        // The loop takes the highest level set, 40000 over 20000, and falls back when that key
        // drops to 0.
        assertEquals(40000, loop.volume);
        sound.setLevel("box", 0);
        assertEquals(20000, loop.volume);
        sound.setLevel("lift", 0);
        // With every key at 0 the loop's payload is cleared.
        assertNull(loop.payload);
    }

    @Test
    public void muLawCodesKeepSignAndClip() {
        assertEquals(0xff, MuLawEncoder.encodeMuLaw(0));
        assertEquals(0xce, MuLawEncoder.encodeMuLaw(1000));
        // 1000 and -1000 differ only in bit 7, 0xce against 0x4e, and the extremes clip to 0x80
        // and 0x00.
        assertEquals(0x4e, MuLawEncoder.encodeMuLaw(-1000));
        assertEquals(0xdf, MuLawEncoder.encodeMuLaw(380)); // biased to 512, the first of segment 2
        assertEquals(0x80, MuLawEncoder.encodeMuLaw(32767));
        assertEquals(0x00, MuLawEncoder.encodeMuLaw(-32768));
    }
}
