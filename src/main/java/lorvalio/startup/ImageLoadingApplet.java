package lorvalio.startup;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Loads images on its own thread. It shows drawLoading() until prepare() has run, then shows
 * drawContent().
 */
public class ImageLoadingApplet extends Applet implements Runnable {

    public Thread thread;
    boolean ready = false;
    private Vector images = new Vector();
    public double loadProgress = 0;
    private boolean painting = false;
    public boolean debug = true;

    
    public ImageLoadingApplet() { super();}
	
    /** This method is called after all images have been loaded. You can override it to initialize your content and 
	then immediately call g.drawImage(...) without risking an incomplete image being displayed */
    public void prepare() {  /* default: do nothing */ };
    /** This method is called from init() */
    public void onInit() {}
	
    public void pauseMillis(int n) {
        try { 
            Thread.currentThread().sleep((long)n);
        } catch (InterruptedException e) {}
    }

    /** Override this method to draw your content */
    public void drawContent(Graphics g) {}
    /** Override this method to draw a loading screen */
    public void drawLoading(Graphics g) {}

    /** returns a value > 1 if you overrode drawLoading(g) 
	(ie an hour glass or couple of images are available)
    */
    public double getLoadRatio() {
        // Returning more than 1.0 makes loadImage return at once and leaves the waiting to run(),
        // so the loading screen can show progress.
        return 1.0;
    }

    /** override this to save cpu and render something when not visible/enabled */
    public void idleWaitEnabled(boolean enabled) {
        try { 
            Thread.currentThread().sleep((long)1000);
        } catch (InterruptedException e) {}
    }
    /** override this to save cpu and render something when not visible */
    public void idleWait() {
        try { 
            Thread.currentThread().sleep((long)1000);
        } catch (InterruptedException e) {}
    }

    /** override this to stop rendering 
	return true if no actual redraw is needed
    */
    public boolean skipUpdate(Graphics g) {
        return false;
    }
	
    public void debugLog(Object o) {
        if (debug) System.out.println(o);
    }

    /** use this in lieu of Graphics.drawImage(...) to load image files. Loading images 
	manually as opposed to relying on Graphics.drawImage(...) has the benifit of 
	drawing a loading screen of your choice. It is recommended to render your content
	within a prepare() call once the loading is completed.
    */	
    public Image loadImage(String resource) {
        Image im = getImage(getCodeBase(), resource);
        images.addElement(im);

        // With the default ratio, loadImage blocks the caller until the image is loaded or fails.
        if (getLoadRatio() <= 1.0) {
            waitForImage(im);
        }
        return im;
    }

    public void update(Graphics g) {
        // skipUpdate is only consulted once ready is true. While loading, every update repaints.
        if (ready && skipUpdate(g)) return;
        paint(g);
    }

    public void paint(Graphics g) {		
        // The painting flag keeps nested paint calls from drawing twice. run() waits for it to
        // clear before its final repaint.
        if (!painting) {
            painting = true;			
            if (ready) {
                drawContent(g);
            } else {
                drawLoading(g);
            }
            painting = false;
        }
    }

    public void stop() {
        if (thread != null) {
            // After stop(), start() makes a new thread, and run() starts again from the top,
            // calling prepare() again.
            thread.stop();
            thread = null;
        }
    }
    public void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    private void loadAllImages() {
        double current = 0;
        for(Enumeration e = images.elements(); e.hasMoreElements(); ) {
            try {
                Image the = (Image)e.nextElement();
                waitForImage(the);
                // Progress is computed before the count is incremented. With 4 images it reads 0,
                // 0.25, 0.5 and 0.75, and never reaches 1.0 here.
                loadProgress = current / (double)images.size();
                current++;
                repaint();
            } catch (ClassCastException ce) { 
                System.err.println(ce);
            }
        }
    }

    private Image waitForImage(Image im) {
        prepareImage(im, this);
        while(true) {
            int status = checkImage(im, this);
            // An image is ready once width and height are both known and either the whole image or
            // one full frame is available.
            if ((status & (ImageObserver.HEIGHT | ImageObserver.WIDTH))
                ==(ImageObserver.HEIGHT | ImageObserver.WIDTH)
                && (status & (ImageObserver.ALLBITS | ImageObserver.FRAMEBITS)) != 0)
                {
                    // Busy-waits until the dimensions can be read.
                    while (im.getWidth(this) < 0) {}
                    while (im.getHeight(this) < 0) {}
                    return im;
                }
            if ((status & (ImageObserver.ABORT | ImageObserver.ERROR)) != 0) {
                // On abort or error the result is null. Neither caller uses the return value.
                return null;
            }
            try { Thread.currentThread().sleep(10); } catch (InterruptedException i) {}
        }
    }
    
    public void run() {
        // The outer loop repeats loading only if ready is set back to false, as init() does.
        while (true) {
            repaint();
            if (getLoadRatio() > 1.0) {
                loadAllImages();
            }
            prepare();
            ready = true;
            // Waits for any paint in progress, so the next repaint draws content and is not
            // swallowed by the painting guard.
            while (painting) {
                try { Thread.sleep(100); } catch (InterruptedException p) { };
            }
            repaint();
            while (ready) {
                // Both idle hooks sleep 1000 ms by default, so ready is checked about once a
                // second.
                if (isVisible()) {
                    idleWaitEnabled(isEnabled());
                } else {
                    idleWait();
                }
            }
        }
    }

    public void init() {
        System.out.println("init");
        super.init();
        ready = false;
        // With a null layout, any added components must be placed by hand.
        setLayout(null);
        onInit();
    };

    public void destroy() {
        System.out.println("destroy");
        // Flushes every loaded image and empties the list, so a later loadAllImages has nothing to
        // wait on.
        for (Enumeration e = images.elements() ; e.hasMoreElements() ;) {
            try {
                Image h = (Image)e.nextElement();
                if (h != null) h.flush();
            } catch (ClassCastException ce) {
                System.err.println(ce);
            }
        }
        images.removeAllElements();
        super.destroy();
    };

};
