/*
 * Moves a lift sprite back and forth along a chain of waypoints found above the trigger, and lets
 * players ride it. load builds the path and its segment lengths once. After that the counter
 * ticks, raised by 3 per update, is the only moving state, and getPositionOnPath turns it into a
 * point whenever update or draw needs one. update sets the sound volume from the lift's distance
 * to the first player, then snaps riders to the lift's height. The sound plays only while the lift
 * is moving and intersects has found the player inside the padded bounds.
 */
import java.awt.Point;
import java.awt.Rectangle;

import lorvalio.sound.streams.VolumeInterpolatingStream;

class Trigger_LiftAStart extends Trigger
{
  int liftId;
  Rectangle bounds;
  int[] path;
  double pathLength;
  double[] segmentLengths;
  /**
   * Ticks the lift rests at the end of each segment before going on or turning back; at 3 ticks
   * per update that is 100 updates.
   */
  final int segmentGap = 300;
  VolumeInterpolatingStream liftSound;
  boolean soundPlaying;
  boolean playerInside;
  
  /**
   * The whole saved state of the lift, since its position depends on this value alone.
   */
  int ticks;
  
  {
    liftSound = SoundManager.newWaveStream(SoundManager.liftSound);
    soundPlaying = false;
    playerInside = false;
    
    ticks = 0;
  }
  
  public int[] saveState()
  {
    return new int[] {ticks};
  }
  
  public void draw()
  {
    Point point = getPositionOnPath();
    GameLevel level = engine.level;
    SpriteBank bank = level.mapLoader.spriteBank;
    
    bank.drawOriented(level, 1, liftId, 0, point.x - 56, point.y, 0x9999, 0);
    bank.drawOriented(level, 1, liftId, 1, point.x - 56, point.y, 0x8CCD, 0);
    bank.drawOriented(level, 1, liftId, 2, point.x - 56, point.y, 0x7333, 0);
  }
  
  public boolean load()
  {
    liftId = engine.level.mapLoader.spriteBank.findIndex("Lift_A");
    
    // Waypoints come back as flat x,y pairs; putting the trigger's own position first turns n
    // pairs into n segments.
    int[] points = engine.findNearestTo(24, posX, posY, TriggerManager.SEARCH_UP, 1200);
    path = new int[points.length + 2];
    path[0] = (int)posX;
    path[1] = (int)posY;
    
    for (int i = 0; i < points.length; i++)
      path[i + 2] = points[i];
    
    double totalPathLength = 0.0D;
    segmentLengths = new double[points.length >> 1];
    for (int i = 0; i < path.length - 2; i += 2)
    {
      int dx = path[i] - path[i + 2];
      int dy = path[i + 1] - path[i + 3];
      segmentLengths[i >> 1] = Math.sqrt(dx * dx + dy * dy);
      totalPathLength += segmentLengths[(i >> 1)];
    }
    pathLength = totalPathLength;
    
    Rectangle b = new Rectangle(new Point((int)posX, (int)posY));
    for (int i = 0; i < points.length; i += 2)
      b = b.union(new Rectangle(new Point(points[i], points[i + 1])));
    // Pads the box around all waypoints by 320 units left and right and 224 up and down, so the
    // sound area reaches past the track itself.
    b.grow(320, 224);
    bounds = b;
    return true;
  }
  
  public boolean intersects(Rectangle tb)
  {
    int tbCX = tb.x + (tb.width >> 1);
    int tbCY = tb.y + (tb.height >> 1);
    playerInside = bounds.inside(tbCX, tbCY);
    if (!playerInside)
      stopSound();
    return playerInside;
  }
  
  public boolean update()
  {
    Player player = engine.level.players[0];
    
    Point point = getPositionOnPath();
    
    double distX = point.x - player.posX;
    double distY = point.y - player.posY;
    double dist = Math.sqrt(distX * distX + distY * distY) - 100.0D;
    if (dist > 300.0D) {
      dist = 300.0D;
    } else if (dist < 0.0D) {
      dist = 0.0D;
    }
    // Volume falls linearly from 65535 at a distance of 100 or less to 0 at 400 or more; at 250,
    // dist is 150 and the volume is 32767.
    liftSound.volume = ((int)(-65535.0D * dist / 300.0D + 65535.0D));
    

    ticks += 3;
    

    // A zero-size rectangle at the lift point, shifted and then grown, gives x = px - 115, y = py
    // - 8, width 130, height 64.
    Rectangle platformBounds = new Rectangle(point);
    platformBounds.x -= 50;
    platformBounds.y += 24;
    platformBounds.grow(65, 32);
    // Result 2 puts the first player at the lift's Y and records this trigger's listIndex as
    // carrying them; any other result releases that carry.
    switch (player.sweepPlatforms(platformBounds.x, platformBounds.y, platformBounds.width, platformBounds.height))
    {
    case 2: 
      player.setPosY(point.y);
      player.setCarryState(listIndex);
      break;
    default: 
      player.releaseCarry(listIndex);
    }
    // The second player is only snapped to the lift's height; this code never sets or releases a
    // carry for them.
    if (engine.level.players[1].carryState == listIndex) {
      engine.level.players[1].setPosY(point.y);
    } else {
      int result = engine.level.players[1].sweepPlatforms(platformBounds.x, platformBounds.y, platformBounds.width, platformBounds.height);
      switch (result) {
      case 2: 
        engine.level.players[1].setPosY(point.y);
      }
      
    }
    return true;
  }
  
  public void loadState(int[] state)
  {
    // Replays whole updates rather than setting ticks directly, so riders and volume follow along;
    // ticks only ever grows by 3 from 0, so saved values are reached exactly.
    while (ticks < state[0])
      update();
  }
  
  public void release()
  {
    stopSound();
  }
  
  Point getPositionOnPath()
  {
    long localTicks = ticks;
    // One leg is the path length plus one gap per segment, and a full out-and-back cycle is twice
    // that; one segment of 400 gives a 700-tick leg and a 1400-tick cycle.
    double totalPathLength = pathLength + segmentLengths.length * segmentGap;
    localTicks = (long)(localTicks % (totalPathLength * 2.0D));
    
    double x = posX;double y = posY;
    if (localTicks >= totalPathLength)
    {
      // return trip: walk the segments backwards
      long fade = (long)(localTicks - totalPathLength);
      // With one 400 segment, tick 900 gives fade 200, which is below 400 + 300, so the lift is
      // halfway back along that segment.
      int j = segmentLengths.length;
      while (j-- >= 0) {
        if (fade < segmentLengths[j] + segmentGap)
        {

          // Past the segment's length, the lift waits at the segment's first point with its sound
          // stopped; otherwise it moves and the sound is started.
          if (fade > segmentLengths[j]) {
            stopSound();
            fade = (long)segmentLengths[j];
          }
          else {
            startSound();
          }
          int x1 = path[(j << 1) + 2];
          int y1 = path[(j << 1) + 3];
          int x2 = path[(j << 1) + 0];
          int y2 = path[(j << 1) + 1];
          double pos = fade / segmentLengths[j];
          x = (x2 - x1) * pos + x1;
          y = (y2 - y1) * pos + y1;
          break;
        }
        
        fade = (long)(fade - (segmentLengths[j] + segmentGap));
      }
    }
    else
    {
      // On the outward leg each segment takes its length in ticks, then the lift holds at its end
      // point for the gap; tick 500 with one 400 segment falls in that hold.
      for (int j = 0; j < segmentLengths.length; j++) {
        if (localTicks < segmentLengths[j] + segmentGap)
        {

          if (localTicks > segmentLengths[j]) {
            stopSound();
            localTicks = (long)segmentLengths[j];
          }
          else {
            startSound();
          }
          int x1 = path[(j << 1) + 0];
          int y1 = path[(j << 1) + 1];
          int x2 = path[(j << 1) + 2];
          int y2 = path[(j << 1) + 3];
          double pos = localTicks / segmentLengths[j];
          x = (x2 - x1) * pos + x1;
          y = (y2 - y1) * pos + y1;
          break;
        }
        
        localTicks = (long)(localTicks - (segmentLengths[j] + segmentGap));
      }
    }
    
    return new Point((int)x, (int)y);
  }
  
  /**
   * Plays only if the player is inside the bounds and the stream is not already playing, so
   * calling this every frame starts the sound once.
   */
  final void startSound() {
    if ((playerInside) && (!soundPlaying)) {
      soundPlaying = true;
      engine.level.engine.soundManager.play(liftSound);
    }
  }
  
  /**
   * Safe to call repeatedly, because the flag makes sure stop reaches the sound manager only once
   * per play.
   */
  final void stopSound() {
    if (soundPlaying) {
      soundPlaying = false;
      engine.level.engine.soundManager.stop(liftSound);
    }
  }
}
