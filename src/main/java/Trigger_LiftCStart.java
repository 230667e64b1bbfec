/*
 * A switch-operated lift that travels along waypoints found to the right, moving riders sideways
 * as well as vertically. load looks for a switch tile beside the trigger; if one is found, the
 * lift stays still until onTrigger receives that tile's id. update advances ticks only while
 * switchOn is set, and adds the lift's horizontal motion since the previous update to the first
 * player. It also records that player's offset from the lift for saveState. loadState restores the
 * switch, takes the saved offset as carryOffset for placing the second player, and replays updates
 * up to the saved tick.
 */
import java.awt.Point;
import java.awt.Rectangle;

import lorvalio.sound.streams.VolumeInterpolatingStream;

class Trigger_LiftCStart extends Trigger
{
  int liftId;
  Rectangle bounds;
  /**
   * Tile type found 8 units left of the trigger; onTrigger compares incoming ids against it.
   */
  int switchIndex;
  boolean switchOn;
  int[] path;
  double pathLength;
  double[] segmentLengths;
  final int segmentGap = 300;
  VolumeInterpolatingStream liftSound;
  boolean soundPlaying;
  boolean playerInside;
  
  int ticks;
  /**
   * Lift x at the previous update, starting at path[0], used to measure sideways movement.
   */
  double previousX;
  
  /**
   * The first player's x minus the lift's x, rewritten on every update and saved as the second
   * state value.
   */
  int offsetX;
  /**
   * Offset used to place the second player on the lift; it is set only from the second state value
   * in loadState.
   */
  int carryOffset;
  
  {
    switchOn = true;
    liftSound = SoundManager.newWaveStream(SoundManager.liftSound);
    soundPlaying = false;
    playerInside = false;
    
    ticks = 0;
  }
  
  public int[] saveState()
  {
    return new int[] { switchOn ? 1 : 0, offsetX, ticks };
  }
  
  public void draw()
  {
    Point point = getPositionOnPath();
    GameLevel level = engine.level;
    SpriteBank bank = level.mapLoader.spriteBank;
    
    bank.drawOriented(level, 1, liftId, 0, point.x + 72 - 8, point.y, 0x8700, 0);
    bank.drawOriented(level, 1, liftId, 1, point.x + 72 - 8, point.y, 0x6667, 0);
  }
  
  public boolean load()
  {
    switchIndex = engine.getTileType(posX - 8.0D, posY);
    // -1 means no switch tile, so the lift starts switched on.
    if (switchIndex != -1)
      switchOn = false;
    liftId = engine.level.mapLoader.spriteBank.findIndex("Lift_C");
    
    int[] points = engine.findNearestTo(28, posX, posY, TriggerManager.SEARCH_RIGHT, 2000);
    path = new int[points.length + 2];
    // The path starts 6 units right of the trigger.
    path[0] = ((int)posX + 6);
    path[1] = ((int)posY);
    previousX = path[0];
    
    // Moves the last waypoint 128 units left before it is copied, so the final segment ends short
    // of that point.
    points[(points.length - 2)] -= 128;
    for (int i = 0; i < points.length; i++)
    {
      path[(i + 2)] = points[i];
    }
    double totalPathLength = 0.0D;
    segmentLengths = new double[points.length >> 1];
    for (int i = 0; i < path.length - 2; i += 2)
    {
      int dx = path[i] - path[(i + 2)];
      int dy = path[(i + 1)] - path[(i + 3)];
      segmentLengths[(i >> 1)] = Math.sqrt(dx * dx + dy * dy);
      totalPathLength += segmentLengths[(i >> 1)];
    }
    pathLength = totalPathLength;
    
    Rectangle b = new Rectangle(new Point((int)posX, (int)posY));
    for (int i = 0; i < points.length; i += 2)
      b = b.union(new Rectangle(new Point(points[i], points[(i + 1)])));
    b.grow(320, 224);
    bounds = b;
    return true;
  }
  
  public boolean intersects(Rectangle tb)
  {
    int tbCX = tb.x + (tb.width >> 1);
    int tbCY = tb.y + (tb.height >> 1);
    playerInside = bounds.inside(tbCX, tbCY);
    if (!playerInside) {
      stopSound();
    }
    // Stays active while the second player rides this lift, even when the first player is outside
    // the bounds.
    return engine.level.players[1].carryState == listIndex ? true : playerInside;
  }
  
  public boolean update() {
    Player player = engine.level.players[0];
    
    Point point = getPositionOnPath();
    // Sideways movement since the last update, measured before previousX is overwritten.
    double delta = point.x - previousX;
    previousX = point.x;
    double distX = point.x - player.posX;
    offsetX = (-(int)distX);
    double distY = point.y - player.posY;
    double dist = Math.sqrt(distX * distX + distY * distY) - 100.0D;
    if (dist > 300.0D) {
      dist = 300.0D;
    } else if (dist < 0.0D) {
      dist = 0.0D;
    }
    // With the switch off, ticks is frozen, so the lift stays where it is and is silent.
    if (switchOn) {
      ticks += 3;
      liftSound.volume = ((int)(-65535.0D * dist / 300.0D + 65535.0D));
    }
    else {
      liftSound.volume = 0;
    }
    // Resulting box: x = px - 14, y = py - 8, width 130, height 48.
    Rectangle platformBounds = new Rectangle(point);
    platformBounds.x += 51;
    platformBounds.y += 16;
    platformBounds.grow(65, 24);
    
    // carry the player sideways with the platform
    if (player.sweepPlatforms(platformBounds.x - 8, platformBounds.y, platformBounds.width + 16, platformBounds.height) == 2) {
      // The check above uses a box 8 units wider on each side than the one below, so a player near
      // the edge still moves with the lift.
      player.posX += delta;
    }
    // Result 2 snaps and carries the first player, result 4 zeroes their vertical speed, and any
    // other result releases the carry.
    switch (player.sweepPlatforms(platformBounds.x, platformBounds.y, platformBounds.width, platformBounds.height))
    {
    case 2: 
      player.setPosY(point.y);
      player.setCarryState(listIndex);
      break;
    case 4: 
      player.velY = 0.0D;
      break;
    default: 
      player.releaseCarry(listIndex);
    }
    if (engine.level.players[1].carryState == listIndex) {
      engine.level.players[1].setPosY(point.y);
      // The second player is held at carryOffset from the lift's x as well as at its height.
      engine.level.players[1].posX = (point.x + carryOffset);
    } else {
      switch (engine.level.players[1].sweepPlatforms(platformBounds.x, platformBounds.y, platformBounds.width, platformBounds.height)) {
      case 2: 
        engine.level.players[1].setPosY(point.y);
        engine.level.players[1].posX = (point.x + carryOffset);
      }
    }
    return true;
  }
  
  public void loadState(int[] state)
  {
    // The OR keeps the switch on once it is on; a loaded state can turn it on but never off.
    switchOn |= (state[0] & 0x1) != 0;
    carryOffset = state[1];
    while (ticks < state[2])
      update();
  }
  
  public void onTrigger(int triggerId, boolean player2)
  {
    // Any other trigger id is ignored.
    if (triggerId == switchIndex) {
      switchOn = true;
      // trackDistance is called only when the first player sets off the switch.
      if (!player2)
        engine.level.players[0].trackDistance(50.0D, 0.0D, 0.0D);
    }
  }
  
  public void release()
  {
    stopSound();
  }
  
  Point getPositionOnPath()
  {
    long localTicks = ticks;
    double totalPathLength = pathLength + segmentLengths.length * segmentGap;
    // Same out-and-back cycle as the other lifts; with ticks frozen while switched off, the
    // returned point does not change.
    localTicks = (long)(localTicks % (totalPathLength * 2.0D));
    
    double x = posX;double y = posY;
    if (localTicks >= totalPathLength)
    {
      // return trip: walk the segments backwards
      long fade = (long)(localTicks - totalPathLength);
      int j = segmentLengths.length;
      while (j-- >= 0) {
        if (fade < segmentLengths[j] + segmentGap)
        {

          // In the gap the lift rests at the segment's first point, silently.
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
      for (int j = 0; j < segmentLengths.length; j++) {
        if (localTicks < segmentLengths[j] + segmentGap)
        {

          // Holds at the segment's end point for the remainder of the gap.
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
  
  final void startSound() {
    if ((playerInside) && (!soundPlaying)) {
      soundPlaying = true;
      engine.level.engine.soundManager.play(liftSound);
    }
  }
  
  final void stopSound() {
    if (soundPlaying) {
      soundPlaying = false;
      engine.level.engine.soundManager.stop(liftSound);
    }
  }
}
