/**
 * Keeps up to 32 boxes in a fixed pool and reports overlapping pairs to one CollisionHandler.
 * Callers take a 1-based handle from allocateEntry, fill it with setEntry and give it back with
 * releaseEntry, which keeps active entries packed in the first activeCount slots.
 * processCollisions spreads the pair tests over several calls.
 */
class CollisionSystem
{
  private class CollisionEntry
  {
    private int    x, y, z;
    private int    width, height, depth;
    
    Object object, tag;
    
    /**
     * Compares the centre distance on each axis with the sum of both half extents, strictly. For
     * example, widths 10 and 10 with centres 10 apart do not count.
     */
    protected boolean intersects( CollisionEntry other )
    {
      if
 ( abs( other.x - x ) < ( other.width + width ) >> 1
        && abs( other.y - y ) < ( other.height + height ) >> 1
        && abs( other.z - z ) < ( other.depth + depth ) >> 1 )
        return true;
      
      return false;
    }

    
    CollisionEntry()
    {
    }
    
    // Stores the box center and its full extents.
    public void assign( Object object, Object tag, int x, int y, int z, int width, int height, int depth )
    {
      this.object = object;
      this.tag = tag;
      // Adding half of each extent turns the corner into a centre: x 4 with width 10 gives 9, and
      // an odd width 5 adds only 2.
      x += width >> 1;
      y += height >> 1;
      z += depth >> 1;
      this.x = x;
      this.y = y;
      this.z = z;
      this.width = width;
      this.height = height;
      this.depth = depth;
    }
  }

  private int            activeCount = 0;
  private int            scanIndex   = 0;
  private CollisionEntry[] entryPool   = new CollisionEntry[ 32 ];
  CollisionHandler       handler     = null;

  /**
   * Takes the 1-based handle and swaps that slot with the last active one, so the entry that was
   * last now sits at the released position.
   */
  public void releaseEntry( int index )
  {
    --activeCount;
    --index;
    
    if( index != activeCount )
    {
      CollisionEntry swap = entryPool[ activeCount ];
      entryPool[ activeCount ] = entryPool[ index ];
      entryPool[ index ] = swap;
    }
  }

  CollisionSystem()
  {
    // Each of the 32 slots gets its entry here, so setEntry can call assign on any handle from 1
    // to 32.
    int i = 0;
    
    do
      entryPool[ i ] = new CollisionEntry();
    while( ++i < 32 );
  }

  // Tests up to four entries per call against all later entries, resuming where the last call stopped.
  void processCollisions()
  {
    int startIndex;

    CollisionEntry entry;

    if( handler == null )
      return;

    // Releases can drop activeCount below the saved position, so the scan restarts at 0.
    if( scanIndex >= activeCount )
      scanIndex = 0;

    startIndex = scanIndex;

    int count = 0;

    do
    {
      entry = entryPool[ scanIndex ];

      // Starting after scanIndex tests each pair once per pass, with the lower slot reported as
      // object1.
      for( int x = scanIndex + 1 ; x < activeCount ; x++ )
      {
        if( entry.intersects( entryPool[ x ] ) )
        {
          // These fields are overwritten for every pair, so onCollision must read them during its
          // own call.
          handler.object1 = entry.object;
          handler.tag1 = entry.tag;
          handler.object2 = entryPool[ x ].object;
          handler.tag2 = entryPool[ x ].tag;
          handler.onCollision();
        }
      }

      scanIndex++;

      // With three active entries and scanIndex 0, a call tests entries 0, 1 and 2, wraps back to
      // 0 and stops because it has returned to startIndex.
      if( scanIndex >= activeCount )
        scanIndex = 0;

    } while( startIndex != scanIndex && ++count < 4 );
  }

  public void setEntry( int index, Object object, Object tag, int x, int y, int z, int width, int height, int depth )
  {
    entryPool[ index - 1 ].assign( object, tag, x, y, z, width, height, depth );
  }

  public void setHandler( CollisionHandler handler )
  {
    this.handler = handler;
  }

  protected static int abs( int i )
  {
    if( i > 0 )
      return i;
    else
      return -i;
  }

  public int allocateEntry()
  {
    // Otherwise the new count doubles as the 1-based handle.
    if( activeCount == 32 )
      return 0;

    return ++activeCount;
  }
};
