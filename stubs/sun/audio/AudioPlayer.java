package sun.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Stands in for the browser JVM's audio player: one daemon thread that mixes every started
 * stream, read as 8 kHz 8-bit mu-law mono, until the stream ends or is stopped. The mix goes to
 * the sound card where a line opens, else it is consumed at 8000 bytes a second.
 */
public class AudioPlayer extends Thread {
    public static final AudioPlayer player = new AudioPlayer();
    private static final int BLOCK = 400; // 50 ms of samples
    private Vector streams = new Vector();

    private AudioPlayer() {
        super("Audio Player");
        setDaemon(true);
        start();
    }

    public synchronized void start(InputStream in) {
        streams.addElement(in);
    }

    /** Once this returns the stream is not read again. */
    public synchronized void stop(InputStream in) {
        streams.removeElement(in);
    }

    /** Decodes one mu-law code to a 16-bit linear sample. */
    static int decode(int code) {
        code = ~code & 0xff;
        int t = (((code & 0x0f) << 3) + 0x84) << ((code & 0x70) >> 4);
        return (code & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }

    public void run() {
        AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
        SourceDataLine line;
        try {
            line = AudioSystem.getSourceDataLine(format);
            line.open(format, BLOCK * 8);
            line.start();
        } catch (Throwable t) {
            line = null;
        }
        byte[] in = new byte[BLOCK];
        byte[] out = new byte[BLOCK * 2];
        long next = System.currentTimeMillis();
        while (true) {
            int[] mix = new int[BLOCK];
            synchronized (this) {
                for (int i = streams.size() - 1; i >= 0; i--) {
                    int n;
                    try {
                        n = ((InputStream)streams.elementAt(i)).read(in, 0, BLOCK);
                    } catch (IOException e) {
                        n = -1;
                    }
                    if (n < 0) streams.removeElementAt(i);
                    for (int j = 0; j < n; j++) mix[j] += decode(in[j]);
                }
            }
            for (int j = 0; j < BLOCK; j++) {
                int v = Math.max(-32768, Math.min(32767, mix[j]));
                out[2 * j] = (byte)v;
                out[2 * j + 1] = (byte)(v >> 8);
            }
            if (line != null) {
                line.write(out, 0, out.length);
            } else {
                next = Math.max(next + BLOCK / 8, System.currentTimeMillis() - 500);
                long wait = next - System.currentTimeMillis();
                if (wait > 0) try { sleep(wait); } catch (InterruptedException e) { }
            }
        }
    }
}
