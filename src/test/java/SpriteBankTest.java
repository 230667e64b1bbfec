/*
 * Checks SpriteBank loading: the shipped sprite files hold every name and frame count listed here,
 * the four player banks share indices, a wrong magic gives an empty bank, and each corrupt header
 * throws IOException after closing its stream. Banks come from a codebase file, a gzipped temp
 * file, or a gzipped byte array served through an in-memory URL handler.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class SpriteBankTest {

    static URL shipped(String name) throws IOException {
        // The path is relative to the working directory, so the tests must run where codebase/
        // sits.
        return new File("codebase/sprites/" + name + ".sprite").toURI().toURL();
    }

    static byte[] gzip(byte[] body) throws IOException {
        // Both stream and memory wrap their bodies in gzip before SpriteBank reads them.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(bytes);
        gz.write(body);
        gz.close();
        return bytes.toByteArray();
    }

    static URL stream(byte[] body) throws IOException {
        File f = File.createTempFile("bank", ".sprite");
        // The temp file is removed when the JVM exits.
        f.deleteOnExit();
        Files.write(f.toPath(), gzip(body));
        return f.toURI().toURL();
    }

    /** Serves body gzipped from memory; closed[0] turns true when the stream is closed. */
    static URL memory(byte[] body, boolean[] closed) throws IOException {
        InputStream in = new ByteArrayInputStream(gzip(body)) {
            // Overriding close lets the test see whether SpriteBank closes the stream.
            public void close() { closed[0] = true; }
        };
        // A handler passed to the URL constructor serves the mem scheme without registering a
        // protocol.
        return new URL(null, "mem:bank", new URLStreamHandler() {
            protected URLConnection openConnection(URL u) {
                return new URLConnection(u) {
                    // There is nothing to connect; getInputStream hands back the same stream on
                    // each call.
                    public void connect() {}
                    public InputStream getInputStream() { return in; }
                };
            }
        });
    }

    @Test
    public void shippedBanksHoldTheNamesAndFramesTheCodeLooksUp() throws IOException {
        // bank: name/frames ... as the callers index them
        String[] banks = {
            "select_buttons: top_knap/2 midt_knap/2 bund_knap/2",
            "game_buttons: pause_knap/2 mute_knap/2 exit_knap/2",
            "menuitem: menuitem/1",
            "listgui: listbg/1 pilop/1 pilned/1 slider/1 typefield/1 choose_color/1 intro_logo/1",
            "flash: flash/3", "digit: digit/10", "gnist: gnist/4", "logo: logo/1", "gameover: gameover/1",
            "extra_life: extra_life/1", "jumper: jumper/4 jumper_shadow/1", "blob: blob/7",
            "boss: boss/3 boss_hammer/7", "minis: minis/6 minis_shadow/1", "chokoblob: chokoblob/5",
            "pod: pod/3", "powerups: red/3 green/3 blue/3", "wacuum_cleaner: wacuum_cleaner/1",
            "rotator: rotator/1 rotator_hole/2 rotator_light/1 rotator_boost/1",
            "thrower: thrower/10 thrower_shadow/1 thrower_burner/1 thrower_tube/1 thrower_dead/1",
            "truck: truck/4",
        };
        for (String line : banks) {
            // The regex splits on spaces and on a colon before them: "digit: digit/10" gives digit
            // and digit/10.
            String[] parts = line.split(":? +");
            SpriteBank bank = new SpriteBank(shipped(parts[0]));
            for (int i = 1; i < parts.length; i++) {
                String[] nf = parts[i].split("/");
                int index = bank.findIndex(nf[0]);
                assertTrue(line + " " + nf[0], index >= 0);
                // A bank may hold more frames than listed; only the minimum is checked.
                assertTrue(line + " " + nf[0], bank.entries[index].frameCount >= Integer.parseInt(nf[1]));
            }
        }
        // Player states keep their animation index when the bank is swapped (vacuum, colour), so
        // the four player banks hold each name at the same index.
        String[] player = {"stand/1", "right/6", "jump/9", "leap/10", "av/6", "faint/14"};
        SpriteBank[] players = {new SpriteBank(shipped("red")), new SpriteBank(shipped("yellow")),
            new SpriteBank(shipped("vac_red")), new SpriteBank(shipped("vac_yellow"))};
        for (String p : player) {
            String[] nf = p.split("/");
            for (String name : new String[] {nf[0], nf[0] + "_shadow"}) {
                // The red bank's index is the reference that every bank, the red one included,
                // must match for the name and its _shadow.
                int index = players[0].findIndex(name);
                for (SpriteBank bank : players) {
                    assertTrue(name, index >= 0 && bank.findIndex(name) == index);
                    assertTrue(name, bank.entries[index].frameCount >= Integer.parseInt(nf[1]));
                }
            }
        }
        // The player frame stands on its anchor and mirrors about it.
        SpriteBank red = players[0];
        assertEquals(new Point(-16, -60), red.getFrameOffset(red.findIndex("stand"), 0, 0));
        // Flip values 0 and 1 give the same offset because -16 sits halfway across the 32 px
        // frame.
        assertEquals(new Point(-16, -60), red.getFrameOffset(red.findIndex("stand"), 0, 1));
        assertEquals(32, red.getImage(red.findIndex("stand"), 0).width);
        // Two-frame buttons differ between their frames.
        SpriteBank buttons = new SpriteBank(shipped("game_buttons"));
        int pause = buttons.findIndex("pause_knap");
        int[] up = buttons.getImage(pause, 0).pixels, down = buttons.getImage(pause, 1).pixels;
        // Index 15 + 26 * 30 is pixel (15, 26) in rows of 30, where the up and down frames must
        // differ.
        assertTrue(up[15 + 26 * 30] != down[15 + 26 * 30]);
    }

    @Test
    public void wrongMagicGivesAnEmptyBank() throws IOException {
        // The last magic byte is x instead of s, so the bank holds no sprites.
        SpriteBank bank = new SpriteBank(stream("jsjx\0\0\0\1".getBytes("ISO-8859-1")));
        assertEquals(0, bank.spriteCount);
        assertEquals(-1, bank.findIndex("stand"));
    }

    @Test
    public void corruptCountsThrowIOExceptionAndCloseTheStream() throws IOException {
        // negative sprite count; negative name length; name index past the count; negative frames;
        // an unknown format byte
        byte[][] cases = new byte[5][];
        for (int c = 0; c < 5; c++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBytes("jsjs");
            // Case 0 writes a sprite count of -1; the others write 1.
            out.writeInt(c == 0 ? -1 : 1);
            out.writeInt(c == 3 ? 0 : 1);
            out.writeShort(c == 1 ? -1 : c == 2 || c == 4 ? 1 : -2);
            out.writeChar('a');
            // Case 2 writes 5, past a count of 1; the rest write 0.
            out.writeInt(c == 2 ? 5 : 0);
            out.writeShort(1);
            out.writeByte('x');
            cases[c] = bytes.toByteArray();
        }
        for (byte[] body : cases) {
            boolean[] closed = {false};
            URL url = memory(body, closed);
            assertThrows(IOException.class, () -> new SpriteBank(url));
            // Each failure must still close the stream it opened.
            assertTrue(closed[0]);
        }
    }
}
