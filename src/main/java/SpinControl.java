/**
 * While the player glows, updateSpin pulls the point (posX, posY) toward the player's offset from
 * the origin, shifted 16 on x by facing and -16 on y, but only when that offset lies in an angle
 * window set by facing. A very close offset sets clicked instead, and true is returned only when
 * the point moved.
 */
class SpinControl
{
  Player unit;
  double posX, posY, originX, originY;
  boolean clicked = false;
  
  
  // Moves the position toward (x, y) by a factor growing with intensity and shrinking with distance.
  private void applyDrag( double x, double y, double intensity, double distance )
  {
    // updateSpin keeps distance at 10 or more, so the divisor is at least 1; intensity 0.5 at
    // distance 29 gives scale 0.1, a tenth of the way.
    double scale = intensity * 4 / ( distance - 9 );
    posX += ( x - posX ) * scale;
    posY += ( y - posY ) * scale;
  }
  
  public boolean updateSpin()
  {
    double x, y;
    
    if( !unit.glowing )
      return false;
    
    x = unit.posX - originX;
    y = unit.posY - 16 - originY;
    
    if( unit.flipped )
      x -= 16;
    else
      x += 16;
    
    double distanceSquared = x * x + y * y;
    double angle;
    double distance;
    double scale;

    // Within 10 units only clicked is set; beyond 150 units nothing happens.
    if( distanceSquared < 100 )
    {
      clicked = true;
    }
    else if( distanceSquared < 22500 )
    {
      // Angles run 0..360; x -20, y 0 gives 90, inside the unflipped window, for intensity |90 -
      // 78.75| / 33.75 = 0.33 before glowIntensity.
      angle = 180 + ( Math.atan2( x, -y ) * 180 / 3.1415926535897932384 );
      
      if( unit.flipped )
      {
        // This window mirrors 45..112.5; in both, intensity is 0 at the centre and 1 at either
        // edge.
        if( angle > 180 + 67.5 && angle < 360 - ( 22.5 + 22.5 ) )
        {
          distance = Math.sqrt( distanceSquared );
          scale = 33.75;
          
          double intensity = Math.abs( angle - ( ( 247.5 + 315 ) / 2 ) ) / scale;
          intensity *= unit.glowIntensity;
          
          if( distance < 10 )
            distance = 10;
          
          applyDrag( x, y, intensity, distance );
          return true;
        }
      }
      else
      {
        if( angle > 45 && angle < 112.5 )
        {
          distance = Math.sqrt( distanceSquared );
          scale = 33.75;
 
          double intensity = Math.abs( angle - ( ( 67.5 + 90 ) / 2 ) ) / scale;
          intensity *= unit.glowIntensity;
          
          if( distance < 10 )
            distance = 10;
          
          applyDrag( x, y, intensity, distance );
          return true;
        }
      }
    }

    return false;
  }
  
  SpinControl( Player player, double originX, double originY, double x, double y )
  {
    unit = player;
    posX = x;
    posY = y;
    this.originX = originX;
    this.originY = originY;
  }
}
