package lorvalio.sound.platform;

import java.awt.Component;
import java.io.InputStream;
import java.util.Vector;

import lorvalio.sound.SoundStreamException;
import lorvalio.sound.SoundBuffer;
import lorvalio.sound.SoundOutput;

import sun.audio.AudioPlayer;

public class SunSoundPlayer extends SoundOutput {
    Vector sounds = new Vector();
    boolean open = true;
    /** While set, MuLawStream still reads its source but hands the player silence. */
    volatile boolean paused = false;
    /**
     * Stops s and forgets it if a stream is attached; after close() it does nothing. Clearing
     * payload lets playBuffer start s again.
     */
    public void stop(SoundBuffer s) {
        if (!open) return;
        if (s.payload != null) { 
            sounds.removeElement(s);
            AudioPlayer.player.stop((InputStream)s.payload); 
            s.payload = null; 
        }
    }
    public void close() {
        open = false;
        System.out.println("stopping all sounds..");
        // Stops every tracked stream and clears payload, so each buffer can be started again after
        // a new player is made. A copy is walked, as the audio thread drops finished sounds from
        // the list meanwhile.
        Vector all = (Vector)sounds.clone();
        for (int i = 0; i < all.size(); i++) { 
            SoundBuffer b = (SoundBuffer)all.elementAt(i);
            System.out.println(b);
            if (b.payload != null) { 
                AudioPlayer.player.stop((InputStream)b.payload); 
                b.payload = null;
            }
        }
        sounds.removeAllElements();
        super.close();
    }
    public SunSoundPlayer(Component comp) throws SoundStreamException {
        // initialize sun's player
        SoundBuffer b = new SoundBuffer();
        // An empty buffer is played so the shared player thread starts. The yield gives it one
        // chance to run before isAlive() is checked, and construction fails if it is not running.
        play(b);
        Thread.currentThread().yield();                
        if (!AudioPlayer.player.isAlive()) throw new SoundStreamException();

    };
    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }
    public void playBuffer(SoundBuffer s) { 
        if (!open) return;
        // Vector.indexOf matches with equals(), so a buffer already in the list is not started
        // twice.
        if (sounds.indexOf(s) != -1) return; // ignore sounds that are already playing.
        // A non-null payload means a stream is already attached. Only stop() and close() clear
        // it.
        if (s.payload == null) {
            s.payload = new MuLawStream(s);
            ((MuLawStream)s.payload).owner = this;
            s.setTargetRate(8000);
            AudioPlayer.player.start((InputStream)s.payload);
            sounds.addElement(s);

        }
    }
}
