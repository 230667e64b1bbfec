/**
 * Fills 4096 slots with random non-negative ints once; nextRandom steps through them, repeating
 * every 4096 calls.
 */
class RandomSource
{
  private static final int [] randomTable = new int[ 1 << 12 ];
  private static       int    index       = 0;

  static
  {
    int i = 0;
    
    do
      randomTable[ i ] = (int)( Math.random() * 2147483647 );

    while( ++i < ( 1 << 12 ) );
  }

  public static final int nextRandom(  )
  {
    ++index;
    index &= 0xFFF;
    return randomTable[ index ];
  }
};
