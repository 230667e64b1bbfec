/*
 * Plays the game's sound effects through one SoundOutput mixer taken in the constructor. Every
 * effect is rendered once from its ToneGenerator parameter table into a byte array when the class
 * loads. One-shot sounds are wrapped in an interpolating stream with an 8000 Hz source rate, and
 * playSpatial scales their volume by distance from the first player. One static looping
 * ToneGenerator is started, stopped and re-leveled by setLevel from a table of per-key levels.
 * release closes the mixer and clears it, and play, stop and setPaused use the mixer without a
 * null check, so release should be the last call.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import lorvalio.sound.SoundBuffer;
import lorvalio.sound.SoundOutput;
import lorvalio.sound.streams.GainNoiseStream;
import lorvalio.sound.streams.InterpolatingStream;
import lorvalio.sound.streams.VolumeInterpolatingStream;

class SoundManager
{
    /**
     * Parameter tables for ToneGenerator. baseParams builds the shared loop, and each fx table is
     * rendered once into the matching sound array below.
     */
    static final int[] baseParams =
            new int[] {
                3, 6, 64, 5898, 0, 65536, 12900, 65536, 8, -100, 0, 1, 0, 32112, 65536, 4000,
                65536, 14, 32, 0, 1, 0, 15728, 0, 4000, 65535, 4500, 0, 3700, 65536, 2700, 18022
            };
    static final int[] fx5Params =
            new int[] {
                3, 10, 64, 65535, 1, 1, 13107, 37355, 2100, 12124, 2600, 0, 8, 64, 0, 1,
                0, 13107, 65536, 13000, 0, 10, 1024, 0, 1, 0, 20971, 22937, 3000, 33751, 9300, 65536
            };
    static final int[] fx1Params =
            new int[] {
                1, 6, -4096, 1310, 0, 65536, 900, 0
            };
    static final int[] fx2Params =
            new int[] {
                3, 8, 1024, 65535, 0, 0, 800, 59965, 1700, 0, 10, 1024, 0, 2, 0, 52428,
                1, 1310, 61276, 2800, 0, 12, 8192, 0, 3, 0, 32767, 1, 3276, 2, 39321,
                26869, 3800, 0
            };
    static final int[] fx3Params =
            new int[] {
                2, 12, 1024, 65535, 2, 0, 655, 1, 13107, 65536, 600, 62586, 100, 0, 8, 64,
                0, 1, 0, 32767, 65536, 13000, 0
            };
    static final int[] fx4Params =
            new int[] {
                2, 6, 8, 65535, 0, 34406, 5292, 34406, 8, 256, 0, 1, 0, 13107, 15000, 5292, 15000
            };
    static final int[] fx6Params =
            new int[] {
                3, 8, 512, 13107, 1, 1, 2621, 65536, 700, 0, 8, 1024, 0, 1, 0, 16383,
                39976, 1100, 0, 8, 1024, 0, 1, 1, 16383, 0, 3400, 12451
            };
    static final int[] fx10Params =
            new int[] {
                3, 6, 32, 65535, 0, 65536, 2112, 65536, 8, 1024, 0, 1, 0, 32112, 11141, 10800,
                11141, 10, 2048, 0, 1, 1, 4587, 0, 1055, 10350, 1055, 0
            };
    static final int[] fx11Params =
            new int[] {
                3, 6, -8192, 65535, 0, 9502, 2600, 9502, 8, 200, 65535, 1, 0, 32112, 65536, 4400,
                65536, 10, 0, 0, 2, 0, 32112, 1, 5898, 25886, 14700, 25886
            };
    static final int[] fx12Params =
            new int[] {
                3, 10, 32, 16383, 0, 0, 1000, 65536, 900, 27852, 300, 0, 12, 0, 0, 2,
                0, 65535, 2, 65535, 0, 1200, 983, 3700, 39649, 8, -10000, 6553, 0, 0, 500, 0, 100, 28180
            };
    static final int[] fx14Params =
            new int[] {
                2, 6, 32, 6553, 0, 65536, 1000, 0, 10, 0, 0, 1, 0, 32767, 12451, 300, 2949, 1100, 0
            };
    static final int[] fx7Params =
            new int[] {
                2, 6, 512, 6553, 0, 54722, 1700, 54722, 8, -30000, 0, 1, 0, 3276, 49479, 3200, 49152
            };
    static final int[] fx8Params =
            new int[] {
                1, 8, -60000, 13107, 0, 0, 1800, 17367, 1800, 0
            };
    static final int[] fx9Params =
            new int[] {
                2, 8, -1, 32767, 0, 0, 800, 65536, 1700, 0, 8, 0, 0, 1, 0, 65535, 27525, 1300,
                41615
            };
    static final int[] fx13Params =
            new int[] {
                4, 8, 64, 65535, 1, 1, 26214, 37355, 2600, 0, 10, 64, 0, 2, 0, 13107, 2, 2621,
                65536, 3200, 0, 8, 1024, 0, 1, 0, 20315, 22937, 6000, 65536, 6, -100000,
                65535, 0, 45547, 1100, 5570
            };
    static final int[] fx15Params =
            new int[] {
                2, 8, 1024, 16383, 0, 50462, 1100, 63897, 1800, 0, 8, -60000, 0, 1, 0, 48495,
                3276, 4000, 65535
            };
    static final int[] fx19Params =
            new int[] {
                3, 6, 1024, 65535, 0, 64880, 1000, 0, 10, 1024, 0, 2, 0, 6553, 2, 65535,
                37683, 1600, 33423, 8, 1024, 0, 1, 1, 32767, 65208, 1200, 47513
            };
    static final int[] fx17Params =
            new int[] {
                2, 10, 2048, 65535, 1, 1, 32767, 29818, 200, 57344, 800, 0, 8, 512, 0, 1,
                0, 3276, 63242, 600, 8519
            };
    static final int[] fx18Params =
            new int[] {
                3, 6, 512, 65535, 0, 64880, 3400, 0, 8, 1024, 0, 1, 0, 6553, 37683, 4300,
                21299, 10, 0, 0, 1, 1, 13107, 18677, 800, 9502, 3100, 63242
            };
    static final int[] fx16Params =
            new int[] {
                3, 8, 1024, 65535, 0, 34406, 1900, 60620, 2300, 0, 10, 2048, 0, 1, 0, 9830,
                64225, 1000, 49479, 1900, 0, 12, 1024, 0, 1, 0, 9830, 0, 1700, 0, 900, 51445, 2300, 0
            };
    static final int[] fx21Params =
            new int[] {
                2, 12, 1024, 65535, 2, 0, 655, 1, 13107, 65536, 600, 62586, 100, 0, 8, 64,
                0, 1, 0, 32767, 16384, 13000, 0
            };
    static final int[] fx20Params =
            new int[] {
                2, 6, 1024, 19660, 0, 65536, 2048, 65536, 10, 1024, 0, 1, 0, 6553, 42270, 1024,
                0, 1024, 41943
            };
    static final int[] fx22Params =
            new int[] {
                2, 8, 512, 65535, 0, 65536, 1600, 60293, 1800, 0, 10, -32000, 0, 1, 0, 65535,
                19333, 700, 4915, 1900, 983
            };
    /**
     * Static initializers run in textual order, so every parameter table above is filled before
     * these renderBytes calls read it. The pairing of names to tables does not follow the table
     * numbers: for example launchSound uses fx3Params and liftSound uses fx7Params.
     */
    static byte[] stepSound = ToneGenerator.renderBytes(fx1Params);
    static byte[] hitSound = ToneGenerator.renderBytes(fx2Params);
    static byte[] switchSound = ToneGenerator.renderBytes(fx4Params);
    static byte[] podSound = ToneGenerator.renderBytes(fx5Params);
    static byte[] launchSound = ToneGenerator.renderBytes(fx3Params);
    static byte[] catchSound = ToneGenerator.renderBytes(fx6Params);
    static byte[] jumperLandSound = ToneGenerator.renderBytes(fx10Params);
    static byte[] slideSound = ToneGenerator.renderBytes(fx11Params);
    static byte[] smokeSound = ToneGenerator.renderBytes(fx12Params);
    static byte[] impactSound = ToneGenerator.renderBytes(fx14Params);
    static byte[] liftSound = ToneGenerator.renderBytes(fx7Params);
    static byte[] glowSound = ToneGenerator.renderBytes(fx8Params);
    static byte[] jumperSquashSound = ToneGenerator.renderBytes(fx9Params);
    static byte[] doorHitSound = ToneGenerator.renderBytes(fx13Params);
    static byte[] recoilSound = ToneGenerator.renderBytes(fx15Params);
    static byte[] shotLandSound = ToneGenerator.renderBytes(fx19Params);
    static byte[] unlockSound = ToneGenerator.renderBytes(fx18Params);
    static byte[] throwSound = ToneGenerator.renderBytes(fx16Params);
    static byte[] trampolinSound = ToneGenerator.renderBytes(fx17Params);
    static byte[] chargeSound = ToneGenerator.renderBytes(fx21Params);
    static byte[] blopSound = ToneGenerator.renderBytes(fx20Params);
    static byte[] stompSound = ToneGenerator.renderBytes(fx22Params);
    /**
     * Set by the constructor and cleared by release.
     */
    private SoundOutput mixer;
    GameEngine engine;
    /**
     * Maps each caller's key to its Integer level. setLevel stores only nonzero levels, so an
     * empty table means nothing wants the loop.
     */
    private Hashtable volumes = new Hashtable();
    /**
     * Static, so every SoundManager instance plays and adjusts the same loop. It is built in the
     * static block at the end of the class.
     */
    private static ToneGenerator loop;
    /**
     * Records whether the loop has been handed to the mixer, so that setLevel issues play and stop
     * once per change between silent and audible rather than on every call.
     */
    private boolean playing = false;

    /**
     * setLevel uses this to end the shared loop. It hands the buffer to mixer.stop.
     */
    final void stop(SoundBuffer soundbuffer)
    {
        mixer.stop(soundbuffer);
    }

    /**
     * The null check makes a second call do nothing instead of closing the mixer twice.
     */
    void release()
    {
        if (mixer != null)
        {
            mixer.close();
            mixer = null;
        }
    }

    /**
     * Builds a stream that repeats its data at an 8000 Hz source rate, unlike the one-shot streams
     * made by playRaw and playSpatial.
     */
    static final VolumeInterpolatingStream newWaveStream(byte data[])
    {
        VolumeInterpolatingStream stream = new VolumeInterpolatingStream(data);
        stream.setSourceRate(8000D);
        stream.loop = true;
        return stream;
    }

    static final GainNoiseStream newBuffer()
    {
        return new GainNoiseStream();
    }

    SoundManager(GameEngine engine)
    {
        this.engine = engine;
        // The engine is kept because playSpatial reads the player positions through engine.game.
        mixer = SoundOutput.getInstance(engine);
    }

    final void play(SoundBuffer buf)
    {
        mixer.play(buf);
    }

    /**
     * Plays the data with no distance attenuation or volume scaling, at the same 8000 Hz source
     * rate as the positional sounds.
     */
    final void playRaw(byte data[])
    {
        InterpolatingStream stream = new InterpolatingStream(data);
        stream.setSourceRate(8000D);
        play(stream);
    }

    /**
     * Passes 0xffff as the volume and 8000 as the sample rate, so the only scaling comes from
     * distance.
     */
    final void playAt(byte data[], double x, double y)
    {
        playSpatial(data, x, y, 0xffff, 8000);
    }

    final void playAtVolume(byte data[], double x, double y, int volume)
    {
        playSpatial(data, x, y, volume, 8000);
    }

    // Volume fades linearly from full within 100 units of the first player to silence at 300 units.
    final void playSpatial(byte data[], double x, double y, int volume, int sampleRate)
    {
        Player player = engine.game.players[0];
        double dx = x - player.posX;
        double dy = y - player.posY;
        // Subtracting 100 and clamping at zero gives every source within 100 units the same full
        // attenuation factor.
        double distance = Math.sqrt(dx * dx + dy * dy) - 100D;
        if (distance < 0.0D)
            distance = 0.0D;
        // Past the cutoff no stream is created. A source at exactly 300 units gives distance 200,
        // which passes this test and plays at volume 0.
        if (distance > 200D)
            return;
        VolumeInterpolatingStream stream = new VolumeInterpolatingStream(data);
        // The product is formed in double before truncation to int. Example: volume 65535 with the
        // source 200 units from the player gives distance 100, so 65535 * 100 / 200 = 32767.5,
        // stored as 32767.
        stream.volume = (int)((double)volume * (200D - distance) / 200D);
        stream.setSourceRate(sampleRate);
        play(stream);
    }

    // The shared loop plays at the highest level requested by any key and stops when none remain.
    void setLevel(Object key, int level)
    {
        // Removing a key that is absent changes nothing. Putting an existing key replaces its old
        // level.
        if (level == 0)
            volumes.remove(key);
        else
            volumes.put(key, new Integer(level));
        if (volumes.size() != 0)
        {
            // Because the search starts from 0, a table holding only negative levels still plays
            // the loop, at volume 0. Example: keys A = 100 and B = 300 give volume 300. After
            // setLevel(B, 0) the volume is 100, and after setLevel(A, 0) the table is empty and
            // the loop stops.
            int maxLevel = 0;
            for (Enumeration enumeration = volumes.elements(); enumeration.hasMoreElements();)
            {
                Integer integer = (Integer)enumeration.nextElement();
                if (integer.intValue() > maxLevel)
                    maxLevel = integer;
            }

            // The loop is started only on the change from silent to audible, but its volume is
            // updated on every call that leaves a key in the table.
            if (!playing)
            {
                playing = true;
                play(loop);
            }
            loop.volume = maxLevel;
        } else
        if (playing)
        {
            playing = false;
            stop(loop);
        }
    }

    private static final ToneGenerator createTrack(int params[])
    {
        return new ToneGenerator(params);
    }

    /**
     * When the object is collected, this closes the mixer unless release has already done so.
     */
    protected void finalize()
        throws Throwable
    {
        release();
    }

    /**
     * Pausing is passed straight to the mixer, so it affects the loop and every one-shot stream
     * together.
     */
    void setPaused(boolean paused)
    {
        mixer.setPaused(paused);
    }

    /**
     * Runs after all the static field initializers above, so the loop is created after the effect
     * arrays have been rendered.
     */
    static 
    {
        loop = createTrack(baseParams);
    }
}
