import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Stands in for the browser's applet viewer: shows GameEngine in a window, hands it the code
 * base and the page's parameters, and calls init, start, stop and destroy.
 * Usage: java -cp target/classes AppletHost codebaseDir Name=Value ...
 */
public class AppletHost implements AppletStub, AppletContext {
    Frame frame = new Frame("GameEngine");
    Applet applet = new GameEngine();
    URL codeBase;
    Hashtable params = new Hashtable();
    Hashtable streams = new Hashtable();

    AppletHost(String dir) throws MalformedURLException {
        String url = new File(dir).getAbsoluteFile().toURI().toString();
        codeBase = new URL(url.endsWith("/") ? url : url + "/");
        applet.setStub(this);
    }

    public static void main(String[] args) throws Exception {
        final AppletHost host = new AppletHost(args[0]);
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) host.params.put(args[i].substring(0, eq).toLowerCase(), args[i].substring(eq + 1));
        }
        host.frame.add(host.applet);
        // The game view (320x224 at 110,13) sits centred across the width, the HUD strip ends at
        // y 263 and the side panel at x 493.
        host.appletResize(540, 276);
        host.frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                host.applet.stop();
                host.applet.destroy();
                System.exit(0);
            }
        });
        host.frame.setVisible(true);
        host.applet.init();
        host.applet.start();
    }

    /**
     * isActive always answers true here, unlike a browser's viewer, where an applet is active only
     * from just before start until just before stop.
     */
    public boolean isActive() { return true; }
    /**
     * The document base is the code base directory itself, not the URL of an enclosing HTML page
     * as a browser would give.
     */
    public URL getDocumentBase() { return codeBase; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return (String)params.get(name.toLowerCase()); }
    public AppletContext getAppletContext() { return this; }

    public void appletResize(int width, int height) {
        applet.setPreferredSize(new Dimension(width, height));
        frame.pack();
    }

    public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    /**
     * No applet is ever found by name, not even the one hosted here, whereas a browser returns the
     * applet on the page whose name matches.
     */
    public Applet getApplet(String name) { return null; }

    public Enumeration getApplets() {
        Vector v = new Vector();
        v.addElement(applet);
        return v.elements();
    }

    /**
     * Both showDocument forms and showStatus only print a line to standard output, instead of
     * opening a page or writing the browser's status bar.
     */
    public void showDocument(URL url) { System.out.println("showDocument " + url); }
    public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " in " + target); }
    public void showStatus(String status) { System.out.println("showStatus " + status); }
    public void setStream(String key, InputStream stream) { streams.put(key, stream); }
    public InputStream getStream(String key) { return (InputStream)streams.get(key); }
    public Iterator getStreamKeys() { return streams.keySet().iterator(); }
}
