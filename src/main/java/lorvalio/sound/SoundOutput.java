/*
 * Hands out one sound output per AWT component, caching it in a shared table until close removes
 * it. getInstance tries the platform player and, on any Throwable, falls back to this base class,
 * whose playback methods do nothing. play always prepares the buffer before calling playBuffer.
 */
package lorvalio.sound;

import java.awt.Component;
import java.util.Hashtable;

import lorvalio.sound.platform.SunSoundPlayer;

public class SoundOutput {
    private static Hashtable instances = new Hashtable();
    Component component;

    public void close() {
        instances.remove(this.component);
        this.component = null;
    }

    public final void play(SoundBuffer theBuffer) {
        theBuffer.prepare();
        playBuffer(theBuffer);
    }

    public static SoundOutput getInstance(Component toplevel) {
        // Hashtable rejects null keys, so toplevel must not be null.
        SoundOutput theSpeaker = (SoundOutput) instances.get(toplevel);
        if (theSpeaker != null)
            return theSpeaker;
        try {
            System.out.println("Trying sunsound");
            theSpeaker = new SunSoundPlayer(toplevel);
            System.out.println("Using sun 8 bit ulaw as sound output");
        }
        catch (Throwable t) {
            System.out.println(t);
            theSpeaker = new SoundOutput();
            System.out.println("No sound output available");
        }
        // Setting component lets close find this cache entry later.
        theSpeaker.component = toplevel;
        instances.put(toplevel, theSpeaker);
        return theSpeaker;
    }

    public void playBuffer(SoundBuffer soundBuffer) { }
    public void stop(SoundBuffer soundBuffer) { }
    public synchronized void setPaused(boolean paused) { }
}
