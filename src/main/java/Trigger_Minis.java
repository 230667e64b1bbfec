/*
 * Steers a swarm centre, centerX and centerY from the parent class, between idle spots beside the
 * trigger and short runs at a player. update raises aggression, which also picks the idle side,
 * then updateBehavior chooses a mode; the centre moves only when the mode changes, and the
 * parent's update runs last. intersects switches to mode 2, centred on the trigger, while the
 * trigger lies horizontally outside the given rectangle. saveState and loadState place six values
 * of this class before the parent's state.
 */
import java.awt.Rectangle;

class Trigger_Minis
  extends Trigger_MinisStill
{
  /**
   * 0 and 1 are idle spots left and right, 2 is the trigger itself, and 3 and 4 are runs at
   * players[0] and players[1].
   */
  int mode;
  /**
   * Mode whose centre was last applied; -1 forces the first updateBehavior to place the centre.
   */
  int lastMode;
  double targetX;
  double targetY;
  /**
   * Updates left in a run; 75 when one starts.
   */
  int modeTimer;
  /**
   * Updates before another run may start; held at 500 for as long as a run lasts.
   */
  int cooldown;
  double aggression;
  
  {
    mode = 0;
    lastMode = -1;
    
    targetX = 0.0D;
    targetY = 0.0D;
    
    modeTimer = 0;
    cooldown = 0;
    
    aggression = 0.0D;
  }
  
  public int[] saveState()
  {
    int[] parentState = super.saveState();
    int[] childState = new int[parentState.length + 6];
    // Doubles are stored as fixed point times 32768; an aggression of 1.5 is saved as 49152.
    childState[0] = ((int)(aggression * 32768.0D));
    childState[1] = mode;
    if ((childState[1] == 3) || (childState[1] == 4)) {
      // Swaps 3 and 4 (3 XOR 7 = 4, 4 XOR 7 = 3), so the saved mode names the other player index
      // from the one used here.
      childState[1] ^= 0x7;
    }
    childState[2] = modeTimer;
    childState[3] = cooldown;
    childState[4] = ((int)(centerX * 32768.0D));
    childState[5] = ((int)(centerY * 32768.0D));
    System.arraycopy(parentState, 0, childState, 6, parentState.length);
    return childState;
  }
  
  public void loadState(int[] childState) {
    double loadedAggression = childState[0] / 32768.0D;
    // These fields are taken only when the loaded aggression is higher, so an older state never
    // rolls them back; setting lastMode equal to mode keeps the loaded centre on the next update.
    // The parent's state loads either way.
    if (aggression < loadedAggression) {
      aggression = loadedAggression;
      mode = (lastMode = childState[1]);
      modeTimer = childState[2];
      cooldown = childState[3];
      centerX = (childState[4] / 32768.0D);
      centerY = (childState[5] / 32768.0D);
    }
    int[] parentState = new int[childState.length - 6];
    System.arraycopy(childState, 6, parentState, 0, childState.length - 6);
    super.loadState(parentState);
  }
  
  public boolean update()
  {
    aggression += 0.005D;

    updateBehavior();
    return super.update();
  }
  
  public boolean intersects(Rectangle tb)
  {
    if (posX > tb.x + tb.width) {
      mode = 2;
    }
    else if (posX < tb.x)
    {
      mode = 2;
    }
    else if (mode == 2) {
      mode = 0;
    }
    return super.intersects(tb);
  }
  
  public void updateBehavior()
  {
    double targetX1 = engine.level.players[0].posX;
    if (engine.level.players[0].flipped) {
      targetX1 -= 16.0D;
    } else
      targetX1 += 16.0D;
    // 0.005 per update fills one unit in 200 updates, so the idle side flips every 200 updates:
    // left while aggression is in [0,1), right in [1,2), and so on.
    boolean idleLeft = aggression % 2.0D < 1.0D;
    

    // When the timer reaches 0, mode goes back to 0, and cooldown then counts down from 500.
    if (modeTimer != 0) {
      modeTimer -= 1;
      if (modeTimer == 0) {
        mode = 0;
      }
      cooldown = 500;
    }
    
    // Modes 3 and 4 stay untouched here until their timer ends, and mode 2 is cleared only by
    // intersects.
    if (mode < 2) {
      mode = (idleLeft ? 0 : 1);
      if (cooldown == 0)
      {
        double dx = centerX - engine.level.players[0].posX;
        double dy = centerY - engine.level.players[0].posY;
        double dist = dx * dx + dy * dy;
        
        // A squared distance between 10000 and 90000 means 100 to 300 units from the centre; a 5%
        // chance per update then starts a run aimed from the first slot whose slotState is at
        // least 0.
        if ((dist > 10000.0D) && (dist < 90000.0D) && (Math.random() < 0.05D)) {
          mode = 3;
          modeTimer = 75;
          for (int i = 0; i < 64; i++) {
            if (slotState[i] >= 0) {
              targetX = bodies[(i << 1)].getPosition();
              targetY = bodies[((i << 1) + 1)].getPosition();
              break;
            }
          }
        }
        
        if (engine.level.networkActive) {
          dx = centerX - engine.level.players[1].posX;
          dy = centerY - engine.level.players[1].posY;
          dist = dx * dx + dy * dy;
          
          // Checked after the first player, so a hit here replaces mode 3 with 4.
          if ((dist > 10000.0D) && (dist < 90000.0D) && (Math.random() < 0.05D)) {
            mode = 4;
            modeTimer = 75;
            for (int i = 0; i < 64; i++) {
              if (slotState[i] >= 0) {
                targetX = bodies[(i << 1)].getPosition();
                targetY = bodies[((i << 1) + 1)].getPosition();
                break;
              }
            }
          }
        }
        
      }
      else {
        cooldown -= 1;
      }
    }
    // Because the centre moves only on a mode change, each idle spot keeps its random height until
    // the mode flips.
    double targetDistX; double targetDistY; if (mode != lastMode) {
      lastMode = mode;
      
      switch (mode) {
      case 0: 
        centerX = (posX - 150.0D);
        centerY = (posY - (50.0D + Math.random() * 50.0D));
        break;
      case 1: 
        centerX = (posX + 150.0D);
        centerY = (posY - (50.0D + Math.random() * 50.0D));
        break;
      case 2: 
        centerX = posX;
        centerY = posY;
      }
      
      

      // Places the centre on the line from the target body through the player, 100 units past the
      // player; a target at (0,0) and a player at (300,400) give the unit vector (0.6, 0.8) and
      // length 600, so the centre is (360, 480).
      if ((mode == 3) || (mode == 4)) {
        switch (mode) {
        case 3: 
          targetDistX = engine.level.players[0].posX - targetX;
          targetDistY = engine.level.players[0].posY - targetY;
          break;
        default: 
          targetDistX = engine.level.players[1].posX - targetX;
          targetDistY = engine.level.players[1].posY - targetY;
        }
        double targetDist = Math.sqrt(targetDistX * targetDistX + targetDistY * targetDistY);
        targetDistX /= targetDist;
        targetDistY /= targetDist;
        targetDist += 100.0D;
        centerX = (targetDistX * targetDist + targetX);
        centerY = (targetDistY * targetDist + targetY);
      }
    }
  }
}
