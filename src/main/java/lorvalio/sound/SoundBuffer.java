package lorvalio.sound;

public class SoundBuffer {
    public Object payload;

    /**
     * Base implementation always reads a zero sample and ignores the target rate and prepare.
     */
    public int readSample() throws SoundException {
        return 0;
    }

    public void setTargetRate(double targetRate) {
    }

    public void prepare() {
    }
}
