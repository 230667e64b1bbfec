/*
 * Owns the level's triggers. loadTriggers builds one object per usable map trigger entry by
 * reflection. Each frame, updateActiveTriggers moves triggers between an idle list and an active
 * list by testing them against a window around the view, and calls update on the active ones.
 * allTriggers keeps load order, so a trigger's listIndex addresses it; processEvents applies
 * queued state, draws active triggers and, when the level has a network connection, collects their
 * saved state for writeTriggerData to serialize. The tile queries read the raw (type, tileX,
 * tileY) triples in mapLoader.triggerEntries directly, whether or not a trigger was built for
 * them.
 */
import java.awt.Rectangle;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements LevelConstants so triggerClassNames and the type constants are reachable without
 * qualification.
 */
class TriggerManager implements LevelConstants {

    /**
     * The window updateActiveTriggers tests against: x runs from view-64 to view+384 and y
     * from view-64 to view+288.
     */
    final int viewOffsetX = -64;
    final int viewOffsetY = -64;
    final int viewWidth = 448;
    final int viewHeight = 352;

    protected GameLevel level;
    private int triggerCount;
    /**
     * Position in idleTriggers where the next incremental scan resumes, so work is spread across
     * frames.
     */
    private int scanCursor;
    /**
     * idleTriggers and activeTriggers together hold every loaded trigger exactly once, until
     * update returns false and the trigger is dropped from both. Removal from either list is a
     * swap with its last element, so order within them is not stable.
     */
    private Trigger[] idleTriggers;
    private Trigger[] allTriggers;
    /**
     * Fixed capacity of 256; once full, no idle trigger is promoted until one leaves.
     */
    private Trigger[] activeTriggers = new Trigger[256];
    private int activeCount;
    private int idleCount;


    /**
     * Bit flags for findNearestTiles; combine them with OR to search several directions at once.
     */
    static final int SEARCH_UP = 1;
    static final int SEARCH_LEFT = 2;
    static final int SEARCH_DOWN = 4;
    static final int SEARCH_RIGHT = 8;
    static final int SEARCH_DIAGONAL = 16;

    int[] coordinates = {1172, 1307, 2160, 1000, 3400, 900, 3650, 470, 5800, 270, 5600, 2470, 5460, 2660, 5850, 3000};

    /**
     * Casting to int truncates toward zero before the tile lookup.
     */
    public int[] findNearestTo(int type, double x, double y, int directions, int maxDistance) {
        return findNearestTiles(type, (int) x, (int) y, directions, maxDistance);
    }

    /**
     * Greedy search: each pass picks the closest unused entry of the given type among the enabled
     * directions. Straight directions need the same tile column or row and exclude the start tile,
     * while SEARCH_DIAGONAL uses Euclidean distance over all entries, including one on the start
     * tile at distance 0. Ties go to the later entry because the test is <=. The result is flat
     * pixel (x, y) pairs in non-decreasing distance. Example: from (100, 40), i.e. tile (12, 5),
     * with SEARCH_DOWN, an entry at tile (12, 9) has distance 4. Since 8*4 = 32 < 40, it is
     * returned as (96, 72).
     */
    public int[] findNearestTiles(int type, int x, int y, int directions, int maxDistance) {
        Vector vector = new Vector();
        int tileX = x >> 3;
        int tileY = y >> 3;
        short[] tiles = this.level.mapLoader.triggerEntries;
        int count = Array.getLength(tiles) / 3;
        boolean[] used = new boolean[count];

        while (true) {
            double best = Double.MAX_VALUE;
            int bestIndex = -1;

            for (int i = 0; i < count; i++) {
                if (!used[i] && tiles[i * 3] == type) {
                    short tx = tiles[i * 3 + 1];
                    short ty = tiles[i * 3 + 2];
                    if ((directions & SEARCH_DOWN) != 0 && tx == tileX && ty > tileY && ty - tileY <= best) {
                        best = ty - tileY;
                        bestIndex = i;
                    }
                    if ((directions & SEARCH_UP) != 0 && tx == tileX && ty < tileY && tileY - ty <= best) {
                        best = tileY - ty;
                        bestIndex = i;
                    }
                    if ((directions & SEARCH_LEFT) != 0 && ty == tileY && tx < tileX && tileX - tx <= best) {
                        best = tileX - tx;
                        bestIndex = i;
                    }
                    if ((directions & SEARCH_RIGHT) != 0 && ty == tileY && tx > tileX && tx - tileX <= best) {
                        best = tx - tileX;
                        bestIndex = i;
                    }
                    if ((directions & SEARCH_DIAGONAL) != 0) {
                        double dx = tx - tileX;
                        double dy = ty - tileY;
                        double dist = Math.sqrt(dx * dx + dy * dy);
                        if (dist <= best) {
                            best = dist;
                            bestIndex = i;
                        }
                    }
                }
            }

            // Distance is in tiles, so multiplying by 8 compares it in pixels. A maxDistance of
            // zero or less always yields an empty array.
            if (bestIndex == -1 || !(8 * best < maxDistance)) {
                int[] result = new int[vector.size()];
                for (int i = 0; i < vector.size(); i++) {
                    result[i] = ((Integer)vector.elementAt(i));
                }
                return result;
            }

            // Marking the entry stops later passes from returning it again.
            used[bestIndex] = true;
            int idx = bestIndex * 3;
            // Shifting left by 3 turns the tile index back into the pixel of the tile's top-left
            // corner.
            vector.addElement(new Integer(tiles[idx + 1] << 3));
            vector.addElement(new Integer(tiles[idx + 2] << 3));
        }
    }

    /**
     * Keyed by Short listIndex and holding each trigger's saveState output. A later frame
     * overwrites an earlier unsent entry, and writeTriggerData empties the table.
     */
    Hashtable triggerData = new Hashtable();
    Vector pendingEvents = new Vector();

    class PendingEvent {
        short index;
        int[] args;

        PendingEvent(short index, int[] args) {
            this.index = index;
            this.args = args;
        }
    }

    /**
     * Applying is deferred: the state is handed to loadState at the start of the next
     * processEvents. Index is a listIndex into allTriggers.
     */
    public void queueEvent(short index, int[] args) {
        this.pendingEvents.addElement(new PendingEvent(index, args));
    }

    /**
     * The order matters: queued state is applied first, so the draw and the saved state both
     * reflect it.
     */
    public void processEvents() {
        drainPendingEvents();
        for (int i = 0; i < activeCount; i++) {
            Trigger trigger = activeTriggers[i];
            if (trigger != null) {
                trigger.draw();
            } else {
                System.out.println("null trigger detected, skipping");
            }
        }
        if (level.netConnection != null) {
            for (int i = 0; i < activeCount; i++) {
                Trigger trigger = activeTriggers[i];
                int[] values = trigger.saveState();
                if (values != null) {
                    triggerData.put(new Short(trigger.listIndex), values);
                }
            }
            return;
        }
    }

    public TriggerManager(GameLevel level) {
        this.level = level;
    }

    /**
     * Compares exact pixel positions, and posX and posY are tile index times 8, so only
     * tile-aligned coordinates can match. Returns the first trigger in load order, or null if none
     * matches.
     */
    public Trigger findTriggerAt(int x, int y) {
        for (int i = 0; i < allTriggers.length; i++) {
            Trigger trigger = allTriggers[i];
            if (x == trigger.posX && y == trigger.posY) {
                return trigger;
            }
        }
        return null;
    }

    /**
     * A Throwable from one trigger is swallowed so the remaining triggers are still released. The
     * lists themselves are left unchanged.
     */
    public void resetTriggers() {
        if (allTriggers != null) {
            for (int i = 0; i < allTriggers.length; i++) {
                try {
                    allTriggers[i].release();
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Counts raw map entries, including dash-prefixed types that never become trigger objects.
     */
    int countTriggersOfType(int type) {
        int count = 0;
        short[] tiles = level.mapLoader.triggerEntries;
        for (int i = 0; i < Array.getLength(tiles) / 3; i++) {
            if (tiles[i * 3] == type) {
                count++;
            }
        }
        return count;
    }

    /**
     * Idle and active together cover every trigger still held, so each one gets the call and
     * decides for itself whether the type concerns it.
     */
    void applyToAll(int type, boolean fromRemote) {
        for (int i = 0; i < activeCount; i++) {
            activeTriggers[i].onTrigger(type, fromRemote);
        }
        for (int i = 0; i < idleCount; i++) {
            idleTriggers[i].onTrigger(type, fromRemote);
        }
    }

    /**
     * Each record is short 4, short listIndex, short count, then count ints; for example, values
     * {7, 9} write 4, index, 2, 7, 9, which is 14 bytes. Record order follows Hashtable
     * enumeration, which is unspecified. Each written trigger is reset after its record.
     */
    public void writeTriggerData(DataOutputStream stream) throws IOException {
        Enumeration enumeration = triggerData.keys();
        while (enumeration.hasMoreElements()) {
            Short key = ((Short)enumeration.nextElement());
            int[] values = (int[]) triggerData.get(key);
            stream.writeShort(4);
            stream.writeShort(key.shortValue());
            stream.writeShort(values.length);
            for (int i = 0; i < values.length; i++) {
                stream.writeInt(values[i]);
            }
            allTriggers[key.shortValue()].reset();
        }
        triggerData.clear();
    }

    /**
     * An incremental scan examines at most about 50 idle triggers per call and promotes those
     * inside the view window. With 200 idle triggers, a full lap takes roughly four calls. After
     * the scan, every active trigger is updated.
     */
    public void updateActiveTriggers(int viewX, int viewY) {
        try {
            boolean scan = true;
            if (this.activeCount == 256) {
                scan = false;
            }
            // The cursor may equal idleCount after removals, so it wraps to the start; an empty
            // idle list disables the scan.
            if (this.scanCursor == this.idleCount) {
                if (this.idleCount == 0) {
                    scan = false;
                }
                this.scanCursor = 0;
            }
            Rectangle area = new Rectangle(viewOffsetX + viewX, viewOffsetY + viewY, viewWidth, viewHeight);
            if (scan) {
                int startCursor = this.scanCursor;
                int skipped = 0;
                do {
                    if (this.activeCount == 256) {
                        break;
                    }
                    Trigger trigger = this.idleTriggers[this.scanCursor];
                    if (trigger == null) {
                        System.out.println("null trigger detected, skipping");
                        skipped++;
                    } else {
                        if (trigger.intersects(area)) {
                            // The last idle trigger is swapped into the cursor slot and the cursor
                            // stays put, so the moved trigger is tested next.
                            this.activeTriggers[this.activeCount++] = trigger;
                            this.idleCount--;
                            this.idleTriggers[this.scanCursor] = this.idleTriggers[this.idleCount];
                        } else {
                            this.scanCursor++;
                        }
                        if (this.scanCursor == this.idleCount) {
                            this.scanCursor = 0;
                        }
                        // A full lap around the idle list, or an emptied idle list, ends the scan.
                        if (startCursor == this.scanCursor || this.idleCount == 0) {
                            break;
                        }
                    }
                } while (++skipped < 50);
            }
            int index = 0;
            while (index < this.activeCount) {
                Trigger trigger = this.activeTriggers[index];
                if (trigger == null) {
                    System.out.println("null trigger detected, skipping");
                    index++;
                } else {
                    try {
                        // If update returns false, the trigger leaves both lists; if it returns
                        // true but the trigger is outside the window, it goes back to idle. The
                        // index advances only when the slot keeps its trigger (also when update
                        // throws), because a swap-remove brings an unchecked one into it.
                        if (trigger.update()) {
                            if (!trigger.intersects(area)) {
                                this.idleTriggers[this.idleCount++] = trigger;
                                this.activeCount--;
                                this.activeTriggers[index] = this.activeTriggers[this.activeCount];
                            } else {
                                index++;
                            }
                        } else {
                            this.activeCount--;
                            this.activeTriggers[index] = this.activeTriggers[this.activeCount];
                        }
                    } catch (Exception e) {
                        System.out.println(e);
                        e.printStackTrace();
                        index++;
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure is printed and swallowed so one frame's error does not stop the caller.
            System.out.println("ut : " + e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the type of the first map entry on the tile containing (x, y), or -1 if none is
     * there.
     */
    int getTileType(double x, double y) {
        int tileX = (int) x >> 3;
        int tileY = (int) y >> 3;
        short[] tiles = this.level.mapLoader.triggerEntries;
        int entryCount = Array.getLength(tiles) / 3;
        for (int i = 0; i < entryCount; i++) {
            short entryX = tiles[i * 3 + 1];
            short entryY = tiles[i * 3 + 2];
            if (entryX == tileX && entryY == tileY) {
                return tiles[i * 3];
            }
        }
        return -1;
    }

    /**
     * Rebuilds all lists from the map entries. Position is set and engine is assigned before
     * load(), and only triggers whose load() returns true are kept. Reflection failures silently
     * skip that entry. Every kept trigger starts idle, in load order.
     */
    public void loadTriggers(int mapIndex) {
        short[] tiles = this.level.mapLoader.triggerEntries;
        Vector vector = new Vector();
        for (int i = 0; i < Array.getLength(tiles) / 3; i++) {
            short type = tiles[i * 3];
            // Type 0 and dash-prefixed names are filtered out here.
            if (type < Array.getLength(triggerClassNames) && triggerClassNames[type].charAt(0) != '-') {
                short x = tiles[i * 3 + 1];
                short y = tiles[i * 3 + 2];
                try {
                    try {
                        try {
                            Trigger trigger = (Trigger) Class.forName(triggerClassNames[type]).newInstance();
                            trigger.posX = x * 8;
                            trigger.posY = y * 8;
                            trigger.engine = this;
                            if (trigger.load()) {
                                // listIndex is the trigger's index in allTriggers; writeTriggerData
                                // and drainPendingEvents look triggers up by it.
                                trigger.listIndex = (short) vector.size();
                                vector.addElement(trigger);
                            }
                        } catch (IllegalAccessException e) {}
                    } catch (InstantiationException e) {}
                } catch (ClassNotFoundException e) {}
            }
        }
        this.scanCursor = 0;
        this.activeCount = 0;
        this.idleCount = this.triggerCount = vector.size();
        this.idleTriggers = new Trigger[this.triggerCount];
        this.allTriggers = new Trigger[this.triggerCount];
        vector.copyInto(this.idleTriggers);
        // allTriggers is a separate array, so swaps in idleTriggers never change the listIndex
        // mapping.
        System.arraycopy(this.idleTriggers, 0, this.allTriggers, 0, this.triggerCount);
    }

    /**
     * The size is read once, so events queued while loadState runs wait for the next call. Events
     * apply in arrival order, and a failing one, such as a bad index, is printed and skipped.
     */
    private void drainPendingEvents() {
        int size = this.pendingEvents.size();
        while (size-- > 0) {
            PendingEvent event = (PendingEvent)this.pendingEvents.elementAt(0);
            this.pendingEvents.removeElementAt(0);
            try {
                this.allTriggers[event.index].loadState(event.args);
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    /**
     * Matches the exact runtime class, so subclasses are excluded. The given trigger is itself
     * included, and results come in load order.
     */
    public Trigger[] findTriggersOfSameType(Trigger trigger) {
        Class type = trigger.getClass();
        Vector vector = new Vector();
        for (int i = 0; i < this.allTriggers.length; i++) {
            Trigger other = this.allTriggers[i];
            if (type.equals(other.getClass())) {
                vector.addElement(other);
            }
        }
        Trigger[] result = new Trigger[vector.size()];
        vector.copyInto(result);
        return result;
    }

}
