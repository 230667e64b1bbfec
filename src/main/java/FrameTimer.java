/**
 * Times intervals with the native Q() timestamp: start() marks the beginning, lap() returns the
 * time since the previous mark and moves it, and record() adds the time since start() to a running
 * total that average() divides by. Without the native library every method returns 0 or does
 * nothing.
 */
class FrameTimer {
    private long totalTime;
    /**
     * Starting at -5 makes the first five record() calls only count up, so their times stay out of
     * the total and the average.
     */
    private long count = -5L;
    private long startTime;
    private long lapStart;
    static boolean libraryLoaded = false;
    
    static {
        try {
            System.loadLibrary("native");
            libraryLoaded = true;
        } catch (SecurityException s) {
        } catch (UnsatisfiedLinkError s) {
        }
    }
    
    private native long Q();
    
    public void start() {
        if (libraryLoaded) startTime = lapStart = Q();
    }
    
    public FrameTimer() {
        totalTime = 0;
    }
    
    public long lap() {
        if (!libraryLoaded) return 0L;
        long lap = Q() - lapStart;
        lapStart = Q();
        return lap;
    }
    
    public long average() {
        if (count <= 0L) return 0L;
        return totalTime / count;
    }
    
    public long elapsed() {
        if (!libraryLoaded) return 0L;
        return Q() - startTime;
    }
    
    public void record() {
        if (!libraryLoaded) return;
        if (count >= 0L) totalTime += Q() - startTime;
        count++;
    }
}
