package lorvalio.sound;

public class SoundBuffer {
    public Object payload;

    /**
     * Base implementation always reports zero bytes and ignores volume and prepare.
     */
    public int getAvailableBytes() throws SoundException {
        return 0;
    }

    public void setVolume(double volume) {
    }

    public void prepare() {
    }
}
