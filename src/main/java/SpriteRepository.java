import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

class SpriteRepository
{
    private Hashtable cache;
    GameEngine engine;
    boolean verbose;
    /** Set by GameLevel while it builds a level's map, tiles and triggers. */
    boolean loading;
    
    SpriteRepository(final GameEngine engine) {
        this.cache = new Hashtable();
        this.verbose = false;
        this.engine = engine;
    }
    
    public SpriteBank getSprite(final String s) {
        // Names differing only in case share one entry.
        final String key = s.toLowerCase();
        Object v;
        // an Integer entry means another thread is still loading this sprite. Each lookup puts
        // that placeholder in one step when there is no entry, so only one caller loads a sprite;
        // the placeholder makes other callers wait, polling every 100 ms, until this load ends.
        for (v = this.cache.putIfAbsent(key, new Integer(-1)); v instanceof Integer; v = this.cache.putIfAbsent(key, new Integer(-1))) {
            try {
                Thread.currentThread();
                Thread.sleep(100L);
            }
            catch (InterruptedException ex2) {}
        }
        SpriteBank sprite = (SpriteBank)v;
        if (sprite == null) {
            boolean doAdd = false;
            try {
                final URL resourceURL = new URL(this.engine.getCodeBase(), key);
                try {
                    sprite = new SpriteBank(resourceURL);
                    if (this.verbose) {
                        System.out.println(new StringBuffer().append("Loading sprite ").append(resourceURL).append(" into Graphics Repository").toString());
                    }
                    doAdd = true;
                    this.cache.put(key, sprite);
                }
                catch (IOException ex) {
                    System.out.println(ex);
                }
            }
            catch (MalformedURLException ex) {
                System.out.println(ex);
            }
            if (!doAdd) {
                // A failed load drops the placeholder so a later call tries again.
                this.cache.remove(key);
                return null;
            }
        }
        return sprite;
    }
}
