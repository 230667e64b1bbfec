/*
 * Simulates and draws one player character, where players[0] alone takes fall damage, dies,
 * advances the level and earns distance popups. Each tick setInput hands masked input to the
 * current PlayerState. update then resolves tile collisions, integrates velocity and gravity, and
 * ticks the state, which sets velX and the animation and may replace itself. Collision helpers
 * test rectangles along the path from prevX, prevY to posX, posY, and they write hitX, hitY and
 * the clear flags that the next setInput reads. draw queues the sprite, map cells cut to a mask by
 * drawLayers, sparks and a trail image, and the read*State methods rebuild a state from the fields
 * its save wrote.
 */
import java.awt.Point;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import lorvalio.graphics.PixelBuffer;
import lorvalio.graphics.Sprite;
import lorvalio.math.DampedSpring;
import lorvalio.math.Projection;
import lorvalio.sound.streams.VolumeInterpolatingStream;

class Player
{
   /**
    * Built in the constructor; moveWithCollision runs its segment test from the previous to the
    * current position and calls die if that test throws.
    */
   CollisionMap collisionMap;
   /**
    * Camera lead, in pixels, that the walk states set along their direction; it is not a movement
    * speed.
    */
   final int runSpeed = 64;
   final int frameSize = 64;
   final int tileSize = 64;
   SpriteBank sprite;
   /**
    * Body height above the feet: posY is the feet line and posY - spriteHeight the head.
    * loadSprite and loadVacuumSprite set 60 for red and 68 for yellow.
    */
   int spriteHeight = 68;
   GameLevel game;

   /**
    * Current behaviour; null makes the next update create a StandState. State constructors call
    * sprite.findIndex, so a sprite must be loaded before any state is built.
    */
   PlayerState state;

   /**
    * Position copied at the start of integrate; the sweep methods test the path from here to posX,
    * posY.
    */
   double prevX = 100.0D;
   double prevY = 100.0D;
   double posX = 100.0D;
   double posY = 100.0D;
   double velX = 0.0D;
   double velY = 0.0D;
   /**
    * Camera offsets that updateSprings feeds to springX and springY; the walk and stand states set
    * them.
    */
   double cameraLeadX = 0.0D;
   double cameraLeadY = 0.0D;

   double health = 100.0D;
   double distance = 0.0D;
   /**
    * die subtracts one, addLife adds one, and respawn leaves the game instead of respawning once
    * the count reaches -1.
    */
   int lives = 3;
   /**
    * These smooth the camera lead; the constructor gives both stiffness 128 and damping 3.
    */
   DampedSpring springX = new DampedSpring();
   DampedSpring springY = new DampedSpring();

   public int animation = 0;
   /**
    * Animation whose frames serve as the alpha mask for drawLayers; -1 turns that drawing off.
    */
   public int shadowAnimation = -1;
   public boolean flipped = false;
   public int frame = 0;

   boolean onGround = true;
   /**
    * -1 is the cleared value. When it is -2, the other player's setPosY places this player on top
    * of it, and unstick resets it to -1; releaseCarry clears it only when it equals the given
    * value.
    */
   short carryState = -1;

   /**
    * Counts down in update; draw hides the sprite whenever bit 0x10 is set, so the player blinks
    * in runs of 16 ticks. FaintState sets 500 after a respawn.
    */
   int blinkTimer = 0;

   double extraForce = 0.0D;
   Trigger_PowerUpVacuum powerUpTrigger = null;
   boolean jumpPressed = false;
   /**
    * Sub-pixel remainders of the trail scroll; advanceScroll moves whole pixels into scrollX and
    * scrollY.
    */
   double fracX;

   double fracY;

   /**
    * True while the power timer is off, so the first powered tick clears the trail screen and
    * restarts the scroll.
    */
   boolean resetPending = true;

   /**
    * update divides velX by this each tick and then lowers it by 0.01; a value below 1 is raised
    * to 1 first.
    */
   double dampening;

   /**
    * Runs from 0 to 1 as glowRate goes from 8000 to 15000 in updateGlow.
    */
   double glowIntensity;

   public boolean glowing;

   /**
    * The collision probes and rectSideHit set these false; setInput strips the matching direction
    * bit and then sets both back to true.
    */
   public boolean leftClear;

   public boolean rightClear;

   /**
    * True while glowEffect is stopped, so updateGlow knows it has to start the sound again.
    */
   boolean glowDetached;

   VolumeInterpolatingStream glowEffect = SoundManager.newWaveStream(SoundManager.glowSound);

   double glowRate;

   double glowVolume;

   /**
    * Last input before setInput masked the blocked directions; StandState reads it for camera
    * look.
    */
   int inputKeys;

   SpriteBank flashSprite;

   /**
    * tickFlash raises this 0.12 per tick and flashing ends at 3, which is after 25 ticks; draw
    * also uses the value as the flash frame.
    */
   double flashTimer;

   boolean flashing;

   Point flashPoint;

   /**
    * takeFallDamage sets this just before showImpact, so that call plays the impact sound at
    * impactVolume instead of the hit sound.
    */
   boolean impactPending;

   boolean dead;

   Point spawnPoint;
   /**
    * vacuum is the active mode and vacuumRequested the wanted one; draw applies a change after
    * drawing and reloads the sprite.
    */
   boolean vacuum = false;

   boolean vacuumRequested = false;

   static final int COLOR_RED = 1;

   static final int COLOR_YELLOW = 2;

   int color = 0;

   /**
    * Pixel data of the one-pixel sprite that draw uses for the markers it adds while the game is
    * frozen.
    */
   static final int[] opaqueMask = { 65535 };

   static final Sprite shadowImage = new Sprite(1, 1, opaqueMask);

   /**
    * While sparkleTimer is nonzero, update counts it down and plays the charge sound, draw shows
    * sparks and takeFallDamage does nothing. While powerTimer is nonzero, update counts it down
    * and scrolls the trail screen, jumps start at 5.5 and getStepScale returns its higher values.
    */
   int sparkleTimer = 0;
   int powerTimer = 0;
   /**
    * Next sparkleTimer value below which draw skips a spark frame; see draw.
    */
   int sparkleDelay = 300;
   double sparkAngleA = 0.0D;
   double sparkAngleB = 0.0D;
   double sparkAngleC = 0.0D;

   /**
    * Alpha cells of 8 by 8 pixels, with row y starting at y * 8, one per sprite in tileImages.
    * drawVisibleTiles fills them in order, so one drawLayers call can use at most 36.
    */
   int[][] pixelBuffer = new int[36][64];

   Sprite[] tileImages = new Sprite[36];

   int impactVolume = 0;

   /**
    * Trail image of 112 by 128 pixels (14336) that flashScreen shifts and brightens, and that draw
    * shows around the player while powered.
    */
   PixelBuffer screen = new PixelBuffer(112, 128);

   Sprite screenImage;

   /**
    * Whole-pixel shift gathered by advanceScroll; flashScreen consumes it and sets it back to
    * zero.
    */
   int scrollX = 0;
   int scrollY = 0;
   VolumeInterpolatingStream chargeSound = null;
   /**
    * Top-left corner of the object from the last sideCollision hit; resolveSideHit places the
    * player from it.
    */
   int hitX;
   int hitY;
   /**
    * ScorePopup objects, which updateParticles advances, draws and removes.
    */
   Vector particles = new Vector();
   SpriteBank digitSprite;
   /**
    * Distance not yet shown as a popup; trackDistance takes whole multiples of 25 out of it.
    */
   double distanceAccumulator = 0.0D;

   /**
    * Turns velocity into one-pixel scroll steps. Each axis adds twice its velocity, clamped to ±1,
    * to its remainder, and once the remainder passes ±1 the scroll moves one pixel and keeps the
    * fraction. With velX 0.3 the remainder grows 0.6 per tick, so the second tick reaches 1.2,
    * moves scrollX by 1 and leaves 0.2.
    */
   private void advanceScroll()
   {
      double dx = this.velX * 2.0D;
      if (dx > 1.0D) {
         dx = 1.0D;
      }
      else if (dx < -1.0D) {
         dx = -1.0D;
      }
      double dy = this.velY * 2.0D;
      if (dy > 1.0D) {
         dy = 1.0D;
      }
      else if (dy < -1.0D) {
         dy = -1.0D;
      }
      this.fracX += dx;
      this.fracY += dy;
      // The test is strictly beyond ±1, so a remainder of exactly 1 waits another tick.
      if (this.fracX < -1.0D) {
         this.scrollX -= 1;
         this.fracX %= 1.0D;
      }
      else if (this.fracX > 1.0D) {
         this.scrollX += 1;
         this.fracX %= 1.0D;
      }
      if (this.fracY < -1.0D) {
         this.scrollY -= 1;
         this.fracY %= 1.0D;
      }
      else if (this.fracY > 1.0D) {
         this.scrollY += 1;
         this.fracY %= 1.0D;
      }
   }

   /**
    * Classifies contact with an object rectangle from the player's body centre, which is posY
    * minus half the sprite height. It returns 2 when the object is below and velY is not negative,
    * and 4 when it is above and velY is not positive. It returns 1 when the object lies toward +x
    * and velX is not negative, 3 when it lies toward -x and velX is not positive, and 0 otherwise.
    */
   int sideCollision(double positionX, double positionY, int objectX, int objectY, int objectWidth, int objectHeight)
   {
      int result = 0;

      int width = objectWidth >> 1;
      int height = objectHeight >> 1;
      // Horizontal reach beyond the object's half width, so contact starts 16 px out from its
      // sides.
      int expansion = 16;

      int heightHalf = this.spriteHeight >> 1;

      int relX = objectX + width;
      int relY = objectY + height;

      int px = (int)positionX;
      int py = (int)positionY - heightHalf;

      int deltaX = Math.abs(relX - px);
      int deltaY = Math.abs(relY - py);

      // Overlap test on the distances between centres. Example: a 64 by 32 object at (100, 200)
      // has its centre at (132, 216); a player at (132, 210) with height 68 has centre y 176, so
      // deltaX 0 and deltaY 40 fit within 48 and 50.
      if ((deltaX <= width + expansion) && (deltaY <= height + heightHalf)) {
         // ratio compares the vertical offset with the horizontal one, each scaled by the object's
         // aspect, and 1 or more picks a top or bottom contact. A zero product, as with deltaX 0,
         // counts as vertical, so the example above gives code 2 when velY is not negative.
         double ratio = 1.0D;
         if (height * deltaX == 0) {
            ratio = 1.0D;
         }
         else {
            ratio = width * deltaY / (double)(height * deltaX);
         }
         if (Math.abs(ratio) >= 1.0D)
         {
            if (relY > py) {
               if (this.velY >= 0.0D) {
                  result = 2;
               }
            }
            else if (this.velY <= 0.0D)
               result = 4;
         }
         else if (relX > px) {
            if (this.velX >= 0.0D) {
               result = 1;
            }
         }
         else if (this.velX <= 0.0D) {
            result = 3;
         }
      }

      // With the vacuum equipped the reach extends towards the facing side
      if ((this.vacuum) && (result == 0) && (Math.abs(relY - py) <= height + 8))
      {
         // When flipped, the test point moves 28 px toward -x with a 12 px reach; otherwise it
         // moves 8 px toward +x with a 24 px reach.
         if (this.flipped) {
            px -= 28;
            expansion = 12;
         }
         else {
            px += 8;
            expansion += 8;
         }

         deltaX = Math.abs(relX - px);
         if (deltaX <= width + expansion)
         {
            if (relX > px) {
               if (this.velX >= 0.0D)
                  result = 1;
            }
            else if (this.velX <= 0.0D) {
               result = 3;
            }
         }
      }
      // hitX and hitY change only on a hit and otherwise keep the last contact.
      if (result != 0)
      {
         this.hitX = objectX;
         this.hitY = objectY;
      }

      return result;
   }

   /**
    * Applies landing damage to players[0] only, when velY exceeds 9 and sparkleTimer is zero.
    * Damage is (velY - 9) * 10, and impactVolume becomes 65535 * damage / 50 + 16383, capped at
    * 65535; at velY 11 that is 20 damage and 42597. integrate and resolveSideHit call this with
    * the landing speed before they zero velY.
    */
   public void takeFallDamage()
   {
      if (this.sparkleTimer != 0) {
         return;
      }
      if ((this == this.game.players[0]) && (this.velY > 9.0D)) {
         this.impactPending = true;
         showImpact(this.posX, this.posY);
         double damage = (this.velY - 9.0D) * 50.0D / 5.0D;
         this.impactVolume = 
               (int)(65535.0D * damage / 50.0D) + 16383;
         
         if (this.impactVolume > 65535) {
            this.impactVolume = 65535;
         }

         applyHealthDelta(-damage);
      }
   }

   /**
    * Stops the glow and charge sounds and zeroes the glow ramp; glowDetached lets updateGlow start
    * the glow again later. finalize also calls this.
    */
   public void releaseEffects()
   {
      this.glowRate = 0.0D;
      this.glowVolume = 0.0D;
      this.game.engine.soundManager.stop(this.glowEffect);
      this.glowDetached = true;
      if (this.chargeSound != null) {
         this.game.engine.soundManager.stop(this.chargeSound);
         this.chargeSound = null;
      }
   }

   void setFinished()
   {
      // Only players[0] finishing makes the level advance.
      if (this == this.game.players[0])
         this.game.levelAdvancePending = true;
   }

   /**
    * True when px lies in the mask's x span (from posX + position.x, width wide) and py in its y
    * span widened 8 px upward. position.y is used without posY, so py must be in the same frame.
    */
   boolean hitTestImage(Sprite hotspot, Point position, int px, int py)
   {
      int left = (int)this.posX + position.x;
      int top = position.y;
      int right = left + hotspot.width;
      int bottom = top + hotspot.height;
      if (
         (px >= left) && (px < right) && 
         (py >= top - 8) && (py < bottom)) {
         return true;
      }
      return false;
   }

   /**
    * playerLeft and playerRight hold the x range px - 16 to px + 16. playerTop and playerBottom
    * hold the head y and the feet y. Tests run top, bottom, positive x, then negative x, and the
    * first match wins.
    */
   int rectSideHit(double px, double py, int rectX, int rectY, int rectWidth, int rectHeight) {
      int playerLeft = (int)px - 16;
      int playerTop = (int)py - this.spriteHeight;
      int playerRight = (int)px + 16;
      int playerBottom = (int)py;

      // Landing: the head is above the top edge and the feet are inside the rectangle. This branch
      // also snaps posY and sets onGround, even when sweepRectHit calls it with a sampled point.
      if ((playerTop < rectY) && (playerBottom >= rectY) && (playerBottom < rectY + rectHeight) && 
         (playerRight > rectX) && (playerLeft < rectX + rectWidth))
      {
         this.onGround = true;
         this.posY = (rectY - 1);
         return 2;
      }
      if ((playerTop < rectY + rectHeight) && (playerBottom >= rectY + rectHeight) && (playerTop >= rectY) && 
         (playerRight > rectX) && (playerLeft < rectX + rectWidth))
      {
         return 4;
      }
      // The +x test counts only while the right edge is in the rectangle's left half, and the -x
      // test only while the left edge is in its right half, so an overlap that straddles the
      // midpoint returns 0.
      if ((playerLeft < rectX) && (playerRight >= rectX) && (playerRight < rectX + rectWidth / 2) && 
         (playerBottom > rectY) && (playerTop < rectY + rectHeight))
      {
         this.rightClear = false;
         return 1;
      }
      if ((playerLeft > rectX + rectWidth / 2) && (playerLeft < rectX + rectWidth) && 
         (playerRight > rectX + rectWidth) && (playerBottom > rectY) && (playerTop < rectY + rectHeight))
      {
         this.leftClear = false;
         return 3;
      }

      return 0;
   }

   /**
    * Runs one tick in a fixed order: charge sound, power trail, tile collision, flash timer,
    * integrate, the state's tick, the glow ramp, the blink countdown and finally damping.
    * integrate moves by the velX the state set during the previous tick, after damping has divided
    * it.
    */
   public void update() {
      if (this.sparkleTimer != 0) {
         if (this.chargeSound == null) {
            this.chargeSound = SoundManager.newWaveStream(SoundManager.chargeSound);
            this.game.engine.soundManager.play(this.chargeSound);
         }
         // Volume follows sparkleTimer up to 200, scaled to 0..65535. For players[1] it also fades
         // linearly with the distance to players[0] and is silent at 400 px. Example: timer 100
         // gives 32767, and a partner 200 px away halves that to 16383.
         int volume = this.sparkleTimer;
         if (volume > 200) {
            volume = 200;
         }
         volume = volume * 65535 / 200;
         if (this == this.game.players[1]) {
            double dx = this.game.players[0].posX - this.posX;
            double dy = this.game.players[0].posY - this.posY;
            double distance = Math.sqrt(dx * dx + dy * dy);
            if (distance > 400.0D) {
               distance = 400.0D;
            }
            volume = (int)(volume * (400.0D - distance) / 400.0D);
         }
         this.chargeSound.volume = volume;

         this.sparkleTimer -= 1;
      }
      else if (this.chargeSound != null) {
         this.game.engine.soundManager.stop(this.chargeSound);
         this.chargeSound = null;
      }
      if (this.powerTimer != 0) {
         this.powerTimer -= 1;
         // First powered tick after a pause: fill the trail screen with -1 and restart the scroll.
         if (this.resetPending) {
            for (int i = 0; i < this.screen.pixels.length; i++) {
               this.screen.pixels[i] = -1;
            }
            this.resetPending = false;
            this.scrollX = 0;this.scrollY = 0;
         }
         advanceScroll();
      }
      else {
         this.resetPending = true;
      }
      // A failing collision pass is logged and the tick goes on.
      try
      {
         moveWithCollision();
      }
      catch (Exception ex) {
         this.game.debugLog(ex + "?2");
      }

      tickFlash();
      integrate();

      if (this.state == null) {
         this.state = new StandState();
      }

      // Keep ticking while a state hands over to a new one
      while (this.state != null) {
         // A state may replace itself during tick. The loop then ticks the replacement in the same
         // update, and it stops once a tick leaves the state unchanged or sets it to null.
         PlayerState old = this.state;
         this.state.tick();
         if (old == this.state) {
            break;
         }
         
      }
      updateGlow();
      if (this.blinkTimer != 0) {
         this.blinkTimer -= 1;
      }
      if (this.dampening < 1.0D) {
         this.dampening = 1.0D;
      }
      // Damping applies to the velX the state has just set; the next update's integrate moves by
      // it and then zeroes it.
      this.velX /= this.dampening;
      this.dampening -= 0.01D;
   }

   /**
    * Feeds one tick of input to the current state. Bit 0x10 requests the glow and counts only with
    * the vacuum. Bits 0x4 and 0x8 are removed while leftClear or rightClear is false, so the state
    * cannot walk into a wall. Both flags are reset afterwards, so the next collision pass must
    * find any blocked side again.
    */
   public void setInput(int input)
   {
      if (this.vacuum) {
         this.glowing = ((input & 0x10) != 0);
      }
      else this.glowing = false;

      this.inputKeys = input;
      if (!this.leftClear) {
         // -5 clears bit 0x4 and -9 clears bit 0x8.
         input &= -5;
      }
      if (!this.rightClear) {
         input &= -9;
      }
      if (this.state != null) {
         this.state.applyInput(input);
      }
      this.leftClear = true;this.rightClear = true;
   }

   /**
    * Brightens the trail screen by input * 8 per channel, only while powerTimer runs.
    */
   void applyPowerInput(int input) { if (this.powerTimer != 0) flashScreen(input); }

   /**
    * Resolves overlap with solid map pixels. It probes tileAt at fixed points around the body and
    * nudges the player one pixel per pass until no probe hits. Afterwards it records in leftClear
    * and rightClear whether the sides one pixel further out are blocked. The probes sit at x - 16,
    * x and x + 16 on the head and feet lines, and at side points 17 px and 24 px (33 px when velY
    * is 0) above the feet.
    */
   private void moveWithCollision()
   {
      // tileAt subtracts 8 from x, so passing x - offsetX, that is x + 8, probes exactly at world
      // x.
      int offsetX = -8;
      try {
         this.collisionMap.segmentBlocked((int)this.prevX, 
            (int)this.prevY, (int)this.posX, (int)this.posY);
      } catch (Exception ex) {
         die();
      }

      // Sink one pixel so ground directly underfoot counts as a ground hit; if onGround is still
      // false after the loop, the pixel is taken back.
      this.posY += 1.0D;
      boolean clampY = false;

      // Push the player out of solid tiles one pixel at a time
      boolean repeat = true;
      while (repeat) {
         boolean leftOverlap = false;
         boolean rightOverlap = false;
         boolean ceilHit = false;
         boolean groundHit = false;

         if (tileAt((int)(this.posX - 16.0D) - offsetX, 
            (int)this.posY - this.spriteHeight) != 0) {
            ceilHit = true;
         }
         else if (tileAt((int)this.posX - offsetX, (int)this.posY - this.spriteHeight) != 0) {
            ceilHit = true;
         }
         else if (tileAt((int)(this.posX + 16.0D) - offsetX, (int)this.posY - this.spriteHeight) != 0) {
            ceilHit = true;
         }
         if (tileAt((int)(this.posX - 16.0D) - offsetX, (int)this.posY) != 0) {
            groundHit = true;
         }
         else if (tileAt((int)this.posX - offsetX, (int)this.posY) != 0) {
            groundHit = true;
         }
         else if (tileAt((int)(this.posX + 16.0D) - offsetX, (int)this.posY) != 0) {
            groundHit = true;
         }

         // The far side probe reaches 48 px instead of 32 on the side the vacuum faces.
         int probeReach = 32;
         if ((this.vacuum) && (this.flipped)) {
            probeReach = 48;
         }

         int probeHeight = 24;
         if (this.velY == 0.0D) {
            probeHeight = 33;
         }

         if (tileAt((int)(this.posX - probeReach) - offsetX, 
            (int)this.posY - probeHeight) != 0) {
            leftOverlap = true;
         }
         else if (tileAt((int)(this.posX - 16.0D) - offsetX, 
            (int)this.posY - 17) != 0) {
            leftOverlap = true;
         }
         probeReach = 32;
         if ((this.vacuum) && (!this.flipped)) {
            probeReach = 48;
         }
         if (tileAt((int)(this.posX + probeReach) - offsetX, 
            (int)this.posY - probeHeight) != 0) {
            rightOverlap = true;
         }
         else if (tileAt((int)(this.posX + 16.0D) - offsetX, 
            (int)this.posY - 17) != 0) {
            rightOverlap = true;
         }

         // Opposite hits on one axis cancel, so that pass pushes neither way along it.
         if ((ceilHit) && (groundHit)) {
            ceilHit = false;
            groundHit = false;
         }
         if ((leftOverlap) && (rightOverlap)) {
            leftOverlap = false;
            rightOverlap = false;
         }
         if ((!leftOverlap) && (!rightOverlap) && (!ceilHit) && (!groundHit)) {
            repeat = false;
         }
         if (leftOverlap)
         {
            this.posX += 1.0D;
            this.velX = 0.0D;
         }
         if (rightOverlap)
         {
            this.posX -= 1.0D;
            this.velX = 0.0D;
         }
         // A ceiling hit pushes the player down unless the player is falling onto ground; clampY
         // then stops vertical motion after the loop.
         if (((this.velY <= 0.0D) || (!groundHit)) && (ceilHit))
         {
            this.posY += 1.0D;
            clampY = true;
         }
         // The ground push-up happens when the feet are in ground, unless the player is rising
         // into a ceiling at the same time; it also marks the player as grounded.
         if (((!(this.velY >= 0.0D)) && (ceilHit)) || (!groundHit)) {
            continue;
         }
         this.posY -= 1.0D;
         this.onGround = true;
      }

      if (clampY) {
         this.velY = 0.0D;
      }
      if (!this.onGround) {
         this.posY -= 1.0D;
      }
      int leftMargin = 32;
      if ((this.vacuum) && (this.flipped)) {
         leftMargin = 48;
      }
      // Final wall checks sit one pixel beyond the probe points, at 31 px and 17 px above the
      // feet.
      if (tileAt((int)(this.posX - leftMargin) - offsetX - 1, (int)this.posY - 31) != 0) {
         this.leftClear = false;
      }
      else if (tileAt((int)(this.posX - 16.0D) - offsetX - 1, (int)this.posY - 17) != 0) {
         this.leftClear = false;
      }
      int rightMargin = 32;
      if ((this.vacuum) && (!this.flipped)) {
         rightMargin = 48;
      }
      if (tileAt((int)(this.posX + rightMargin) - offsetX + 1, (int)this.posY - 31) != 0) {
         this.rightClear = false;
      }
      else if (tileAt((int)(this.posX + 16.0D) - offsetX + 1, (int)this.posY - 17) != 0)
         this.rightClear = false;
   }

   // Returns the y of the first solid cell found scanning down in the column, or -1
   int findCeilingY(int tileX, int startY, int dropHeight)
   {
      TileMap map = this.game.mapLoader;
      int chunkCols = map.chunkCols;
      int chunkRows = map.chunkRows;
      // Start 16 px above the given y and align down to the 8 px cell grid.
      startY -= 16;
      int yy = startY & 0xFFFFFFF8;
      int original = yy;
      if (tileX >> 7 >= chunkCols) return -1;
      if (yy >> 7 >= chunkRows) { return -1;
      }

      // Example: tileX 300 lies in chunk column 2, block column 1 and cell column 1.
      int xx = tileX >> 7;
      // blockColumn and cellColumn are the columns of tileX inside its chunk and its block.
      // The inner loops step by 4 to walk down that one column.
      int blockColumn = tileX >> 5 & 0x3;
      int cellColumn = tileX >> 3 & 0x3;
      // Chunk rows to visit: enough to cover dropHeight below the start, capped at the map height.
      int maxY = yy + dropHeight + 127 >> 7;
      if (maxY > chunkRows) maxY = chunkRows;
      int i = xx + (yy >> 7) * chunkCols;
      while (i < xx + maxY * chunkCols) {
         int c = map.chunkIds[i];
         if (c != 0) {
            int b = (c << 4) + blockColumn;
            // yy >> 3 & 0xC is the block row times 4 and yy >> 1 & 0xC the cell row times 4, so
            // the scan resumes at yy's row inside both the chunk and the block.
            for (int j = b + (yy >> 3 & 0xC); j < b + 16; j += 4) {
               c = map.blockIds[j];
               if (c != 0) {
                  int d = (c << 4) + cellColumn;
                  for (int k = d + (yy >> 1 & 0xC); k < d + 16; k += 4) {
                     c = map.chunkIndex[k];
                     if (c != 0) {
                        // A solid cell at the very start means the column begins inside solid
                        // ground, and that also returns -1.
                        if (original == yy) return -1;

                        return yy;
                     }
                     yy += 8;
                     yy &= -8;
                  }
               }
               else {
                  // An empty block or chunk skips its full height, and the masks then realign yy
                  // to the next boundary.
                  yy += 32;
               }
               yy &= -32; } 
         } else {
            yy += 128;
         }
         yy &= -128;
         i += chunkCols;
      }

      return -1;
   }

   /**
    * Switches to FaintState unless the player is already fainting; nothing is read from the
    * stream.
    */
   void readFaintState(DataInputStream inputStream) throws IOException
   {
      if (!(this.state instanceof FaintState)) {
         this.state = null;
         System.gc();
         this.state = new FaintState();
      }
   }

   /**
    * Restores a stand state from a stream. An existing StandState is kept and any other state is
    * replaced, then the flipped flag that StandState.save writes is read. The other read*State
    * methods follow the same pattern, each reading the fields its state's save writes after the
    * packet id.
    */
   void readStandState(DataInputStream inputStream) throws IOException {
      if (this.state == null) {
         System.gc();
         this.state = new StandState();
      }
      if (!(this.state instanceof StandState)) {
         this.state = null;
         System.gc();
         this.state = new StandState();
      }
      this.flipped = inputStream.readBoolean();
   }

   /**
    * Tests the movement since the last integrate against a platform rectangle through
    * sideCollision, sampling every 8 px so a fast move cannot pass through it. Samples start 8 px
    * from prevX, prevY, and there are (int)distance / 8 of them, rounded up: a 20 px move tests
    * the points 8, 16 and 24 px along. A shorter move tests the current position only. The first
    * nonzero code is returned.
    */
   public int sweepPlatforms(int platformX, int platformY, int platformWidth, int platformHeight)
   {
      int type = 0;
      double deltaX = this.posX - this.prevX;
      double deltaY = this.posY - this.prevY;
      double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
      if (distance >= 8.0D) {
         double xx = deltaX * 8.0D / distance;
         double yy = deltaY * 8.0D / distance;
         double x = this.prevX;
         double y = this.prevY;
         for (int i = 0; i < (int)distance; i += 8) {
            x += xx;
            y += yy;
            type = sideCollision(x, y, platformX, platformY, 
               platformWidth, platformHeight);
            if (type != 0)
            {
               return type;
            }
         }
      }
      else {
         type = sideCollision(this.posX, this.posY, platformX, 
            platformY, platformWidth, platformHeight);
      }
      return type;
   }

   /**
    * Runs sweepPlatforms and moves the player out of the platform according to the returned code;
    * x is left alone while dead. Code 2 stands the player on top, one pixel above hitY, and 4 puts
    * the feet 49 px below the platform's bottom. Codes 1 and 3 put the body centre 16 px outside
    * the -x or +x edge.
    */
   public int resolveSideHit(int platformX, int platformY, int platformWidth, int platformHeight)
   {
      int type = sweepPlatforms(platformX, platformY, 
         platformWidth, platformHeight);
      switch (type)
      {
      case 2:
         this.onGround = true;
         this.posY = (this.hitY - 1);
         takeFallDamage();
         // Cleared as setPosY does, so the next integrate does not take the fall damage again.
         this.velY = 0.0D;
         break;
      case 4:
         this.posY = (this.hitY + platformHeight + 1 + 48);
         break;
      case 1:
         // With the vacuum facing the platform, the player is kept a further 16 px away on the -x
         // side or 24 px on the +x side.
         if ((this.vacuum) && (!this.flipped)) {
            this.hitX -= 16;
         }

         if (!this.dead) {
            this.posX = (this.hitX - 16);
         }
         break;
      case 3:
         if ((this.vacuum) && (this.flipped)) {
            this.hitX += 24;
         }
         if (!this.dead) {
            this.posX = (this.hitX + platformWidth + 16);
         }
         break;
      }

      return type;
   }

   /**
    * Stands the player at the given feet y with no vertical speed; unlike setPosY it neither moves
    * a carried partner nor records a camera reset.
    */
   public void snapToY(int yy)
   {
      this.posY = yy;
      this.velY = 0.0D;
      this.onGround = true;
   }

   /**
    * Adds a health change, which is ignored while fainting. Yellow scales every change by 2/3,
    * healing included, so -30 becomes -20. Health is capped at 100. For players[0] a value below 0
    * calls die, and the engine's energy target follows health.
    */
   void applyHealthDelta(double health) {
      if (this.state instanceof FaintState) return;

      switch (this.color) {
      case 2:
         health *= 0.6666666666666666D;
      }

      this.health += health;
      if (this.health > 100.0D) {
         this.health = 100.0D;
      }
      if (this == this.game.players[0]) {
         if (this.health < 0.0D) die();
         this.game.engine.energy.setTarget(this.health);
      }
   }

   public void setCarryState(int m)
   {
      this.carryState = ((short)m);
   }

   /**
    * Starts a jump at the given launch speed and skips the charge phase: jumpTimer 2 makes
    * JumpState's next tick launch with velY = -velocity. Ignored while dead.
    */
   public void startJump(int velocity) {
      if (!this.dead) {
         unstick();
         JumpState activeState = new JumpState();
         activeState.jumpTimer = 2.0D;
         activeState.jumpVelocity = velocity;
         this.state = activeState;
      }
   }

   /**
    * Puts the feet at resetY and grounds the player. If the other player's carryState is -2, that
    * player is set on top, with its feet spriteHeight - 13 px above these (55 px for height 68),
    * using this player's height. While players[0] is dead, the camera reset point is taken from
    * the position before the move.
    */
   public void setPosY(double resetY) {
      if ((this.dead) && (this == this.game.players[0])) {
         this.game.cameraResetX = (this.posX - 160.0D);
         this.game.cameraResetY = (this.posY - 112.0D);
      }
      this.posY = resetY;
      this.velY = 0.0D;
      this.onGround = true;
      if (this == this.game.players[0]) {
         if (this.game.players[1].carryState == -2) {
            this.game.players[1].onGround = true;
            this.game.players[1].posY = (this.posY - (this.spriteHeight - 12) + 1.0D);
            this.game.players[1].velY = 0.0D;
         }
      }
      else if (this.game.players[0].carryState == -2) {
         this.game.players[0].onGround = true;
         this.game.players[0].posY = (this.posY - (this.spriteHeight - 12) + 1.0D);
         this.game.players[0].velY = 0.0D;
      }
   }

   /**
    * Moves the player by the current velocity. On the ground it first applies fall damage from the
    * landing speed, then zeroes velY and resets dampening. In the air it moves by velY and adds
    * 0.125 gravity afterwards, so from rest velY passes 9, where landings start to hurt, after 73
    * airborne ticks. velX is used once and zeroed, so a state must set it again every tick to keep
    * moving.
    */
   private void integrate()
   {
      this.prevX = this.posX;
      this.prevY = this.posY;
      if (this.onGround) {
         takeFallDamage();
         this.velY = 0.0D;
         this.dampening = 1.0D;
      }
      else {
         this.posY += this.velY;
         this.velY += 0.125D;
      }
      this.posX += this.velX;
      this.velX = 0.0D;
      if (Double.isNaN(this.velX)) { System.out.println("sx has been destroyed, resetting!!"); this.velX = 0.0D; }
      if (Double.isNaN(this.velY)) { System.out.println("sy has been destroyed, resetting!!"); this.velY = 0.0D; }
      if (Double.isNaN(this.posX)) { System.out.println("x has been destroyed, resetting!!"); this.posX = 0.0D; }
      if (Double.isNaN(this.posY)) { System.out.println("y has been destroyed, resetting!!"); this.posY = 0.0D; }
   }

   /**
    * Flag bits 0x1 to 0x40 match LeapState.save, in the order launched, jumpReleased, peakReached,
    * landed, falling, mirrored, boosted. Building a new LeapState sets the leap animation on the
    * player.
    */
   void readLeapState(DataInputStream inputStream) throws IOException {
      if (this.state == null) {
         System.gc();
         this.state = new LeapState();
      }
      if (!(this.state instanceof LeapState)) {
         this.state = null;
         System.gc();
         this.state = new LeapState();
      }
      LeapState moveLeap = (LeapState)this.state;
      moveLeap.jumpTimer = inputStream.readDouble();
      moveLeap.jumpVelocity = inputStream.readDouble();
      moveLeap.inputDir = inputStream.readByte();
      moveLeap.prevDir = inputStream.readByte();
      byte flags = inputStream.readByte();
      moveLeap.launched = ((flags & 0x1) != 0);
      moveLeap.jumpReleased = ((flags & 0x2) != 0);
      moveLeap.peakReached = ((flags & 0x4) != 0);
      moveLeap.landed = ((flags & 0x8) != 0);
      moveLeap.falling = ((flags & 0x10) != 0);
      moveLeap.mirrored = ((flags & 0x20) != 0);
      moveLeap.boosted = ((flags & 0x40) != 0);
   }

   /**
    * Puts the player into AirState with the given speeds; ignored while fainting. With leaping
    * true, the horizontal speed is negated and the sprite unflipped.
    */
   public void launch(boolean leaping, double vx, double vy)
   {
      if ((this.state instanceof FaintState)) {
         return;
      }

      this.state = new AirState(leaping, vx, vy);
   }

   /**
    * Acts only when dead. It returns the player to spawnPoint with full health and a null state,
    * so the next update starts in StandState.
    */
   void respawn() {
      if (this.dead) {
         this.dead = false;
         // lives = -1 means none are left, which starting from 3 is the fourth death. The game is
         // then left instead of a respawn.
         if (this.lives == -1) {
            this.game.requestExit();
            return;
         }
         this.prevX = (this.posX = this.spawnPoint.x);
         this.prevY = (this.posY = this.spawnPoint.y);
         this.velY = 0.0D;
         this.health = 100.0D;
         this.game.engine.energy.setTarget(this.health);
         this.state = null;
         this.dampening = 1.0D;
      }
   }
   /**
    * Loads the non-vacuum sprite and body height for color; any other color keeps the current
    * sprite. Clears both vacuum flags.
    */
   public void loadSprite() {
      switch (this.color) {
      case 1:
         this.sprite = this.game.resources.getSprite("sprites/red.sprite");
         this.spriteHeight = 60;
         break;
      case 2:
         this.sprite = this.game.resources.getSprite("sprites/yellow.sprite");
         this.spriteHeight = 68;
      }

      this.vacuum = false;
      this.vacuumRequested = false;
   }

   /**
    * Queues this tick's drawing in order: the flash effect, then the player sprite and its masked
    * map cells, which are skipped while blinkTimer has bit 0x10 set. Then come the frozen-mode
    * markers at the feet and the head, the charge sparks and the powered trail screen. A pending
    * vacuum change is applied last, so the new sprite shows from the next draw.
    */
   public void draw()
   {
      if (this.flashing) {
         this.flashSprite.drawOriented(this.game, 2, 0, (int)this.flashTimer, 
            this.flashPoint.x, this.flashPoint.y, 
            26215, 0);
      }
      if ((this.blinkTimer & 0x10) == 0) {
         this.sprite.drawOriented(this.game, 1, this.animation, this.frame, 
            (int)this.posX, (int)this.posY, 
            this.game.layerX[this.game.playerLayer] - 6553, 
            this.flipped ? 1 : 0);

         drawLayers();
      }

      if (this.game.frozen) {
         int xx = (int)this.posX - this.game.screenX[this.game.playerLayer];
         int yy = (int)this.posY - this.game.screenY[this.game.playerLayer];
         this.game.spriteRenderer.addRectCommand(shadowImage, 0, xx, yy, 0, 
            4, 4, 0);
         this.game.spriteRenderer.addRectCommand(shadowImage, 0, xx, 
            yy - this.spriteHeight, 0, 4, 4, 0);
      }
      if (this.sparkleTimer != 0) {
         boolean showSparks = true;
         // Below 200 some frames lose their sparks: when the timer falls under sparkleDelay that
         // frame is skipped and the delay moves to timer - sqrt(timer). From 199 the delay becomes
         // 184, the next skip comes at 183 and the delay becomes 169. Skips are therefore about
         // sqrt(timer) ticks apart and come closer together as the timer runs out.
         if (this.sparkleTimer < 200)
         {
            if (this.sparkleTimer < this.sparkleDelay) {
               this.sparkleDelay = ((int)(this.sparkleTimer - Math.sqrt(this.sparkleTimer)));
               showSparks = false;
            }
         }
         else {
            this.sparkleDelay = 300;
         }

         if (showSparks) {
            int ox = (int)this.posX;
            int oy = (int)this.posY - this.spriteHeight / 2;
            double a = this.sparkAngleA;double b = this.sparkAngleB;double c = this.sparkAngleC;
            this.sparkAngleA += 0.1D;this.sparkAngleB += 0.1D;this.sparkAngleC += 0.2D;
            // 64 sparks on a rotating path. a and b advance an eighth of a turn per spark and c a
            // 64th of a turn, so c sweeps one full circle. x and y stay within ±40 px and depth
            // within 4096 ± 512, and the phases drift 0.1, 0.1 and 0.2 per frame.
            for (int i = 0; i < 64; i++) {
               a += 0.78539816339744828D;
               b += 0.78539816339744828D;
               c += 0.098174770424681035D;
               double xx = (Math.sin(b) - Math.cos(c)) * 20.0D;
               double yy = 
                  (-Math.cos(a) + Math.sin(c)) * 20.0D;
               double zz = (Math.sin(a) - Math.cos(b)) * 256.0D + 4096.0D;

               // Width and height come from the same 12 px size at the spark's depth; the sort key
               // rises with depth around 32768.
               Projection projection = new Projection(16384.0D, 12288.0D);
               double width = projection.projectCoordinate(12.0D, zz);
               double height = projection.projectCoordinate(12.0D, zz);
               xx = projection.projectCoordinate(xx, zz);
               xx -= width / 2.0D;
               yy = projection.projectCoordinate(yy, zz);
               yy -= height / 2.0D;
               this.game.gnistSprite.drawScaled(this.game, 
                  6, 0, (int)(Math.random() * 4.0D), (int)(ox + xx), 
                  (int)(oy + yy), 32768 + (int)zz - 4096, (int)width, 
                  (int)height, (int)(Math.random() * 3.0D));
            }
         }
      }
      // The trail screen is drawn from posX - 56 and posY - 96. flashScreen blits the frame
      // relative to (56, 96) inside it, so the player's drawn position lines up with the sprite's
      // anchor.
      if (this.powerTimer != 0) {
         int layer = this.game.layerX[this.game.playerLayer] - 6553;
         this.game.spriteRenderer.addSpriteCommand(this.screenImage, 6, 
            (int)(this.posX - 56.0D) - this.game.screenX[this.game.playerLayer], 
            (int)(this.posY - 96.0D) - 
            this.game.screenY[this.game.playerLayer], layer + 1, 0);
      }

      if (this.vacuumRequested != this.vacuum) {
         this.vacuum = this.vacuumRequested;
         refreshSprite();
      }
   }

   /**
    * game must be set before CollisionMap is built, because its constructor reads game.mapLoader
    * and spriteHeight; its probe height is fixed at the spriteHeight of that moment. Each tile
    * sprite is an 8 by 8 sprite built from one pixelBuffer row, and screenImage is built from
    * screen.pixels.
    */
   Player(GameLevel owner) {
      this.game = owner;
      this.springX.setStiffness(128.0D);
      this.springY.setStiffness(128.0D);
      this.springX.setDamping(3.0D);
      this.springY.setDamping(3.0D);
      this.collisionMap = new CollisionMap();
      for (int i = 0; i < this.tileImages.length; i++) {
         this.tileImages[i] = new Sprite(8, 8, this.pixelBuffer[i]);
      }
      this.screenImage = new Sprite(this.screen.width, this.screen.height, this.screen.pixels);

      this.flashSprite = owner.resources.getSprite("Sprites/flash.sprite");
      this.digitSprite = owner.resources.getSprite("Sprites/digit.sprite");
   }

   /**
    * Draws one row of 8 px cells for the columns from xLeft to xRight that the mask covers at
    * yOffset. For each column, the alpha comes from the map cell at that column's height x[clip]
    * in layer playerLayer, or in the next layer when that one is empty. It is trimmed by the mask
    * through applyMask and queued as the next tileImages sprite. A height of -1 draws nothing, and
    * the return value is the next free index.
    */
   int drawVisibleTiles(int[] x, int xLeft, int xRight, int yOffset, int index, Sprite imageSlice, Point imageCenter, Sprite maskSlice, Point maskCenter)
   {
      int clip = 0;

      TileMap map = this.game.mapLoader;

      int sortKey = this.game.layerX[this.game.playerLayer] - 6553;
      int side = this.game.playerLayer;
      for (int i = xLeft; i < xRight; i += 8) {
         if (hitTestImage(maskSlice, maskCenter, i, yOffset)) {
            // mode picks a diagonal edge from the neighbouring heights. A change from the previous
            // column gives mode 1, a column level with the previous but not with the one before
            // gives mode 2, and two equal predecessors give a full cell. The first column is mode
            // 1 and the second is mode 2 when level with it, so heights 200, 200, 192 give modes
            // 1, 2, 1.
            int mode = 0;
            if (clip > 0) {
               if (x[(clip - 1)] != x[clip])
                  mode = 1;
               else if (clip > 1) {
                  if (x[(clip - 2)] != x[clip])
                     mode = 2;
               }
               else mode = 2;
            }
            else {
               mode = 1;
            }

            int cut = x[clip];
            if (cut != -1) {
               int tile = getTileData(i, cut, side);
               if (tile == 0) {
                  tile = getTileData(i, cut, side + 1);
               }
               for (int yy = 0; yy < 8; yy++) {
                  for (int xx = 0; xx < 8; xx++) {
                     int idx = (yy << 3) + xx;
                     switch (mode) {
                     case 0:
                        // Only the alpha byte is set, from the map's pixel value; the colour bits
                        // stay 0.
                        this.pixelBuffer[index][idx] = (map.chunkPixels[(tile + idx)] << 24);
                        break;
                     case 1:
                        // Mode 1 keeps pixels right of the line x = 2y, and mode 2 keeps them
                        // right of that line moved 8 px left.
                        if (xx > yy << 1)
                           this.pixelBuffer[index][idx] = (map.chunkPixels[(tile + idx)] << 24);
                        else
                           this.pixelBuffer[index][idx] = 0; break;
                     case 2:
                        if (xx + 8 > yy << 1)
                           this.pixelBuffer[index][idx] = (map.chunkPixels[(tile + idx)] << 24);
                        else
                           this.pixelBuffer[index][idx] = 0; break;
                     case 3:
                        if (xx < yy << 1)
                           this.pixelBuffer[index][idx] = (map.chunkPixels[(tile + idx)] << 24);
                        else
                           this.pixelBuffer[index][idx] = 0;
                     }

                  }

               }

               applyMask(maskSlice, maskCenter, index, i, yOffset);
               this.game.spriteRenderer.addSpriteCommand(this.tileImages[(index++)], 1, 
                  (i & 0xFFFFFFF8) - this.game.screenX[side], 
                  cut - this.game.screenY[side], sortKey, 0);
            }

            // From the third column on, the height two columns back gets the complementary
            // triangle of the same line, with fully opaque alpha and zero colour.
            if (clip > 1) {
               cut = x[(clip - 2)];
               if (cut != -1) {
                  switch (mode)
                  {
                  case 1:
                     for (int yy = 0; yy < 8; yy++) {
                        for (int xx = 0; xx < 8; xx++) {
                           int idx = (yy << 3) + xx;
                           if (xx < yy << 1)
                              this.pixelBuffer[index][idx] = -16777216;
                           else
                              this.pixelBuffer[index][idx] = 0; 
                        }
                     }
                     applyMask(maskSlice, maskCenter, index, i, yOffset);
                     this.game.spriteRenderer.addSpriteCommand(this.tileImages[(index++)], 1, 
                        (i & 0xFFFFFFF8) - this.game.screenX[side], cut - this.game.screenY[side], sortKey, 0);break;
                  case 2:
                     for (int yy = 0; yy < 8; yy++) {
                        for (int xx = 0; xx < 8; xx++) {
                           int idx = (yy << 3) + xx;
                           if (xx + 8 < yy << 1)
                              this.pixelBuffer[index][idx] = -16777216;
                           else
                              this.pixelBuffer[index][idx] = 0;
                        }
                     }
                     applyMask(maskSlice, maskCenter, index, i, yOffset);
                     this.game.spriteRenderer.addSpriteCommand(this.tileImages[(index++)], 1, 
                        (i & 0xFFFFFFF8) - this.game.screenX[side], 
                        cut - this.game.screenY[side], sortKey, 0);
                  }

               }

            }

         }

         clip++;
      }
      return index;
   }

   /**
    * Animation step per tick for the walk and leap states, which also scale their speeds by it. It
    * is about 0.123 for red and 0.12 for yellow, 0.159 and 0.156 while powered, and 0 for any
    * other color. Red walking at 0.123 moves 86 * 0.123 / 10, about 1.06 px per tick.
    */
   double getStepScale() {
      double scale = 0.0D;
      switch (this.color) {
      case 1:
         if (this.powerTimer != 0)
            scale = 0.15899999999999997D;
         else scale = 0.12299999999999998D; break;
      case 2:
         if (this.powerTimer != 0)
            scale = 0.15600000000000003D;
         else
            scale = 0.12D;
      }

      return scale;
   }

   public void refreshSprite()
   {
      if (this.vacuum)
         loadVacuumSprite();
      else
         loadSprite();
   }

   void addLife()
   {
      this.lives += 1;
   }

   /**
    * Advances the trail image. The picture shifts by the scroll gathered since the last call, sX +
    * sY * 112 pixels, every channel brightens by screenPower * 8 capped at 255, and the current
    * frame is blitted relative to (56, 96). A shift of (1, 0) with power 2 makes each pixel take
    * its +x neighbour plus 16 per channel.
    */
   private void flashScreen(int screenPower) {
      Sprite image = this.sprite.getImage(this.animation, this.frame);
      int flip = this.flipped ? 1 : 0;

      int sX = this.scrollX;
      int sY = this.scrollY;
      this.scrollX = 0;
      this.scrollY = 0;
      // Taking the scroll also zeroes it, so each pixel of movement shifts the image once.
      int pixelShift = sX + sY * 112;

      int glow = screenPower << 3;

      // A positive shift reads ahead, so it copies forward; a negative one copies backward from
      // the end. Either way each source pixel is read before it is overwritten.
      if (pixelShift > 0) {
         for (int i = 0; i < 14336 - pixelShift; i++) {
            int p = this.screen.pixels[(i + pixelShift)];
            int g = p >> 8 & 0xFF;
            int b = p & 0xFF;
            int r = (p >> 16 & 0xFF) + glow;
            b += glow;
            g += glow;
            if (r > 255) r = 255;
            if (g > 255) g = 255;
            if (b > 255) b = 255;
            this.screen.pixels[i] = (r << 16 | g << 8 | b);
         }
      }
      else
      {
         int i = 14336; while (i-- > -pixelShift) {
            int p = this.screen.pixels[(i + pixelShift)];
            int g = p >> 8 & 0xFF;
            int b = p & 0xFF;
            int r = (p >> 16 & 0xFF) + glow;
            b += glow;
            g += glow;
            if (r > 255) r = 255;
            if (g > 255) g = 255;
            if (b > 255) b = 255;
            this.screen.pixels[i] = (r << 16 | g << 8 | b);
         }
      }
      Point imageCenter = this.sprite.getFrameOffset(this.animation, this.frame, flip);
      image.blit(this.screen, DrawCommandQueue.spriteTypes[8], 56 + imageCenter.x, 96 + 
         imageCenter.y, flip);
   }

   void readLeftState(DataInputStream inputStream) throws IOException {
      if (this.state == null) {
         System.gc();
         this.state = new MoveLeftState();
      }
      if (!(this.state instanceof MoveLeftState)) {
         this.state = null;
         System.gc();
         this.state = new MoveLeftState();
      }
      MoveLeftState moveLeft = (MoveLeftState)this.state;
      moveLeft.walkFrame = inputStream.readDouble();
   }

   void readRightState(DataInputStream inputStream) throws IOException {
      if (this.state == null) {
         System.gc();
         this.state = new MoveRightState();
      }
      if (!(this.state instanceof MoveRightState)) {
         this.state = null;
         System.gc();
         this.state = new MoveRightState();
      }
      MoveRightState moveRight = (MoveRightState)this.state;
      moveRight.walkFrame = inputStream.readDouble();
   }

   void readJumpState(DataInputStream inputStream) throws IOException {
      if (this.state == null) {
         System.gc();
         this.state = new JumpState();
      }
      if (!(this.state instanceof JumpState)) {
         this.state = null;
         System.gc();
         this.state = new JumpState();
      }
      JumpState moveJump = (JumpState)this.state;
      moveJump.jumpTimer = inputStream.readDouble();
      moveJump.jumpVelocity = inputStream.readDouble();
      moveJump.inputDir = inputStream.readByte();
      byte flags = inputStream.readByte();
      moveJump.launched = ((flags & 0x1) != 0);
      moveJump.jumpReleased = ((flags & 0x2) != 0);
      moveJump.peakReached = ((flags & 0x4) != 0);
      moveJump.landed = ((flags & 0x8) != 0);
      moveJump.falling = ((flags & 0x10) != 0);
   }

   /**
    * Starts the flash at the given point and plays a sound there, unless the player is fainting.
    * With impactPending set it plays the impact sound at impactVolume, otherwise the hit sound,
    * and neither plays at zero health.
    */
   public void showImpact(double xx, double yy) { if ((this.state instanceof FaintState)) {
         return;
      }
      this.flashPoint = new Point((int)xx, (int)yy);
      this.flashTimer = 0.0D;
      this.flashing = true;
      if (this.impactPending) {
         this.impactPending = false;
         if (this.health != 0.0D) {
            this.game.engine.soundManager.playAtVolume(SoundManager.impactSound, xx, yy, this.impactVolume);
         }
      }
      else if (this.health != 0.0D) {
         this.game.engine.soundManager.playAt(SoundManager.hitSound, xx, yy);
      }
   }

   /**
    * Only players[0] can die. lives drops only on the first call while alive, so repeated calls
    * during one death cost a single life. Health goes to 0 and the respawn timer is set to 100000.
    */
   void die()
   {
      if (this.game.players[0] != this) return;
      this.game.setRespawnTimer(100000);
      if (!this.dead) {
         this.lives -= 1;
         this.game.engine.livesAnimTimer = 400;
      }
      this.dead = true;
      this.health = 0.0D;
      this.game.engine.energy.setTarget(this.health);
   }

   /**
    * Vacuum counterpart of loadSprite; sets both vacuum flags.
    */
   public void loadVacuumSprite() {
      switch (this.color) {
      case 1:
         this.sprite = this.game.resources.getSprite("sprites/vac_red.sprite");
         this.spriteHeight = 60;
         break;
      case 2:
         this.sprite = this.game.resources.getSprite("sprites/vac_yellow.sprite");
         this.spriteHeight = 68;
      }

      this.vacuum = true;
      this.vacuumRequested = true;
   }
   /**
    * Moves the camera target. Vertical speed beyond ±1 sets a ±64 lead that stays until something
    * changes it, and both springs ease toward their leads. The camera then aims at the player,
    * offset by 160 px and 144 px, plus the eased lead.
    */
   public void updateSprings() {
      if (this.velY < -1.0D) { this.cameraLeadY = -64.0D; }
      if (this.velY > 1.0D) this.cameraLeadY = 64.0D;
      this.springX.setTarget(this.cameraLeadX);
      this.springY.setTarget(this.cameraLeadY);
      this.springX.step();
      this.springY.step();
      this.game.cameraX.setTarget(this.posX - 160.0D + this.springX.getPosition());
      this.game.cameraY.setTarget(this.posY - 32.0D - 112.0D + this.springY.getPosition());
   }

   // Collision value of the pixel; anything outside the map counts as solid
   int tileAt(int ox, int y) {
      int x = ox - 8;

      if ((x < 0) || (y < 0)) return 1;
      TileMap map = this.game.mapLoader;
      int chunkCols = map.chunkCols;
      int chunkRows = map.chunkRows;
      if (x >> 7 >= chunkCols) return 1;
      if (y >> 7 >= chunkRows) return 1;
      // Four-level lookup: 128 px chunks hold 4 by 4 blocks of 32 px, blocks hold 4 by 4 cells of
      // 8 px, and cells hold 8 by 8 pixels. For map x 300, y 70 that is chunk column 2, row 0,
      // block entry 2 * 4 + 1, cell entry 0 * 4 + 1 and pixel 6 * 8 + 4. An id of 0 at any level
      // means empty.
      int c = map.chunkIds[((y >> 7) * chunkCols + (x >> 7))];
      if (c == 0) return 0;
      c = map.blockIds[((c << 4) + ((y >> 5 & 0x3) << 2) + (x >> 5 & 0x3))];
      if (c == 0) return 0;
      c = map.chunkIndex[((c << 4) + ((y >> 3 & 0x3) << 2) + (x >> 3 & 0x3))];
      if (c == 0) return 0;
      c = map.chunkPixels[((c << 6) + ((y & 0x7) << 3) + (x & 0x7))];
      return c & 0xFF;
   }

   /**
    * Adds the distance travelled. For players[0] it emits score popups at (x, y) in whole
    * multiples of 25, so an accumulator of 60 gives a popup of 50 and keeps 10. A point of (0, 0)
    * emits nothing, but the sum is still kept.
    */
   void trackDistance(double displacement, double x, double y) {
      this.distance += displacement;
      this.distanceAccumulator += displacement;
      if (this != this.game.players[0]) return;
      if ((x == 0.0D) && (y == 0.0D)) return;
      if (this.distanceAccumulator >= 25.0D) {
         int amount = (int)this.distanceAccumulator;
         amount -= amount % 25;
         this.distanceAccumulator -= amount;
         this.particles.addElement(new ScorePopup(amount, x, y));
      }
   }

   public void onIdle() {
   }

   /**
    * Clears this player's own -2 carry mark, the one setPosY places on top of its partner, and
    * lifts the player one pixel.
    */
   void unstick()
   {
      if (this == this.game.players[0]) {
         if (this.game.players[0].carryState == -2) {
            this.game.players[0].carryState = -1;
            this.posY -= 1.0D;
         }
      }
      else if (this.game.players[1].carryState == -2) {
         this.game.players[1].carryState = -1;
         this.posY -= 1.0D;
      }
   }

   /**
    * Multiplies the alpha of one pixelBuffer cell at (px, py) by the matching mask alpha and
    * clears cell pixels the mask does not cover. The mask spans x from posX + position.x and y
    * from position.y, and it is read mirrored when flipped. Alpha 255 under mask alpha 128 becomes
    * 127. A cell wholly outside the mask is left as is, and the method returns false.
    */
   boolean applyMask(Sprite mask, Point position, int index, int px, int py)
   {
      int left = (int)this.posX + position.x;
      int top = position.y;
      int right = left + mask.width;
      int bottom = top + mask.height;
      if ((px < left - 8) || (px >= right) || 
        (py < top - 8) || (py >= bottom)) {
         return false;
      }
      // dx and dy give where the mask starts inside the cell (negative when it starts earlier).
      // endX and endY give where it ends, capped at 8.
      int dx = left - px;
      int dy = top - py;
      int endX = right - px;
      int endY = bottom - py;
      int xx = 0;
      int yy = 0;
      if (dy > 0)
         yy = dy;
      if (dx > 0) {
         xx = dx;
      }
      if (endX > 8) endX = 8;
      if (endY > 8) endY = 8;
      for (int y = 0; y < yy; y++) {
         for (int x = 0; x < 8; x++) {
            this.pixelBuffer[index][((y << 3) + x)] = 0;
         }
      }

      if (!this.flipped)
      {
         int y = yy; while (y < endY) {
            int x = 0;
            while (x < xx) {
               this.pixelBuffer[index][((y << 3) + x)] = 0;
               x++;
            }
            x = xx; while (x < endX) {
               int pos = (y << 3) + x;
               int alpha = this.pixelBuffer[index][pos];
               int newAlpha = (alpha >> 24 & 0xFF) * (mask.pixels[(x - dx + (y - dy) * mask.width)] >> 24 & 0xFF) >> 8;
               this.pixelBuffer[index][pos] = (alpha & 0xFFFFFF | newAlpha << 24);
               x++;
            }
            x = endX; while (x < 8) {
               this.pixelBuffer[index][((y << 3) + x)] = 0;
               x++;
            }
            y++;
         }
      }
      else {
         int y = yy; while (y < endY) {
            int x = 0;
            while (x < xx) {
               this.pixelBuffer[index][((y << 3) + x)] = 0;
               x++;
            }
            x = xx; while (x < endX) {
               int pos = (y << 3) + x;
               int alpha = this.pixelBuffer[index][pos];
               int newAlpha = 
                  (alpha >> 24 & 0xFF) * (mask.pixels[(mask.width - 1 - (x - dx) + (y - dy) * mask.width)] >> 24 & 0xFF) >> 8;
               this.pixelBuffer[index][pos] = (alpha & 0xFFFFFF | newAlpha << 24);
               x++;
            }
            x = endX; while (x < 8) {
               this.pixelBuffer[index][((y << 3) + x)] = 0;
               x++;
            }
            y++;
         }
      }
      for (int y = endY; y < 8; y++) {
         for (int x = 0; x < 8; x++) {
            this.pixelBuffer[index][((y << 3) + x)] = 0;
         }
      }
      return true;
   }

   // Offset of the 8x8 cell's alpha data in the given layer, or 0
   int getTileData(int x, int y, int layerIndex)
   {
      try
      {
         TileMap map = this.game.mapLoader;

         // c and b are the cell and block entries inside their parents, column plus row times 4.
         // layerData has layerStride slots per chunk entry, and the chunk id is read one slot
         // after the entry's start.
         int c = (x >> 3 & 0x3) + (y >> 1 & 0xC);
         int b = (x >> 5 & 0x3) + (y >> 3 & 0xC);
         int a = (y >> 7) * map.mapWidths[layerIndex] + (x >> 7);
         a *= map.layerStride[layerIndex];
         int chunk = map.layerData[layerIndex][(a + 1)] << 4;
         int block = map.blockIds[(chunk + b)] << 4;
         return map.chunkIndex[(block + c)] << 6;
      }
      catch (Exception ex) {
         return 0;
      }
   }

   /**
    * Reads launchVelocity, velY, flipped and onGround in the order AirState.save writes them; the
    * no-argument AirState leaves the animation as it was.
    */
   void readAirborneState(DataInputStream inputStream) throws IOException
   {
      if (this.state == null) {
         System.gc();
         this.state = new AirState();
      }
      if (!(this.state instanceof AirState)) {
         this.state = null;
         System.gc();
         this.state = new AirState();
      }

      AirState moveAirborne = (AirState)this.state;
      moveAirborne.launchVelocity = inputStream.readDouble();
      this.velY = inputStream.readDouble();
      this.flipped = inputStream.readBoolean();
      this.onGround = inputStream.readBoolean();
   }

   public void releaseCarry(int levelVar) {
      if (this.carryState == levelVar)
         this.carryState = -1;
   }

   protected void finalize() throws Throwable
   {
      releaseEffects();
   }

   /**
    * Queues map cells near the player, cut to the shadow animation's mask. For 16 columns 8 px
    * wide around posX, it finds the first solid cell within 224 px below a point 16 px above the
    * feet. It then draws three rows of masked cells with drawVisibleTiles. Any exception is logged
    * and ends the drawing.
    */
   void drawLayers() {
      int columns = 15;
      int offsetX = 16;
      try {
         Sprite imageSlice = this.sprite.getImage(this.animation, this.frame);
         if (imageSlice == null) return;

         if (this.shadowAnimation == -1) return;
         Sprite maskSlice = this.sprite.getImage(this.shadowAnimation, this.frame);
         if (maskSlice == null) return;
         Point imageCenter = this.sprite.getFrameOffset(this.animation, this.frame, this.flipped ? 1 : 0);
         Point maskCenter = this.sprite.getFrameOffset(this.shadowAnimation, this.frame, this.flipped ? 1 : 0);
         maskCenter.y += 8;
         int[] x = new int[columns + 1];

         int left = (int)this.posX - 64;
         left &= -8;
         int right = (int)this.posX + 64;
         right &= -8;
         int clip = 0;int index = 0;

         for (int i = left; i < right; i += 8) {
            x[clip] = findCeilingY((i & 0xFFFFFFF8) + offsetX, (int)this.posY, 224);
            // Each height moves up one cell, so the first row draws the cell above the solid one.
            if (x[clip] != -1) x[clip] -= 8;
            clip++;
         }

         index = drawVisibleTiles(x, left, right, 0, index, imageSlice, imageCenter, maskSlice, maskCenter);

         // Later passes lower the first 12 heights by 8 px. drawVisibleTiles numbers heights from
         // its own start column, so starting at left + 16 pairs each height with the column two to
         // the right, shifting the row 16 px right and 8 px down.
         for (int iy = 0; iy < columns - 3; iy++) {
            if (x[iy] != -1) x[iy] += 8;
         }
         index = drawVisibleTiles(x, left + 16, right, 8, index, imageSlice, imageCenter, maskSlice, maskCenter);

         for (int iy = 0; iy < columns - 3; iy++) {
            if (x[iy] != -1) x[iy] += 8;
         }
         index = drawVisibleTiles(x, left + 32, right, 16, index, imageSlice, imageCenter, maskSlice, maskCenter);
      }
      catch (Exception ex)
      {
         this.game.debugLog(ex + "?1");
      }
   }

   private void tickFlash()
   {
      this.flashTimer += 0.12D;
      if (this.flashTimer >= 3.0D)
         this.flashing = false;
   }

   /**
    * Restores new-game values: position (100, 100), full health, three lives, no state, vacuum
    * off, effects and timers cleared and spawn at (0, 0). It then reloads the sprite for the
    * current color.
    */
   void reset()
   {
      new MoveLeftState();
      new MoveRightState();
      new JumpState();
      new LeapState();
      new FaintState();
      new AirState();
      new FaintState();
      this.vacuum = false;
      this.vacuumRequested = false;

      this.state = null;
      this.prevX = (this.posX = 100.0D);
      this.prevY = (this.posY = 100.0D);
      this.velX = (this.velY = this.cameraLeadY = this.cameraLeadX = 0.0D);
      this.health = 100.0D;
      this.lives = 3;
      this.blinkTimer = 0;
      this.animation = 0;
      this.carryState = -1;
      this.shadowAnimation = -1;
      this.onGround = true;
      this.distance = 0.0D;
      this.dampening = 1.0D;
      this.powerTimer = 0;
      this.sparkleTimer = 0;
      this.fracX = (this.fracY = 0.0D);
      this.glowVolume = (this.glowIntensity = 0.0D);
      this.glowVolume = 0.0D;
      this.glowRate = 0.0D;
      this.resetPending = true;
      this.glowDetached = true;
      this.rightClear = (this.leftClear = this.glowing = false);
      this.dead = (this.flashing = this.impactPending = false);
      this.spawnPoint = new Point(0, 0);
      refreshSprite();
   }

   /**
    * Like applyMask but keeps the inverse of the mask, alpha * (255 - mask) / 256, and measures
    * the mask's y from posY. It only touches pixels from the cell's top-left corner up to where
    * the mask ends, and a cell whose corner lies outside the mask is left alone.
    */
   void applyInverseMask(Sprite mask, Point position, int index, int px, int py)
   {
      int left = (int)this.posX + position.x;
      int top = (int)this.posY + position.y;
      int right = left + mask.width;
      int bottom = top + mask.height;
      if ((px < left) || (px >= right) || 
        (py < top) || (py >= bottom)) {
         return;
      }
      int dx = left - px;
      int dy = top - py;
      int endX = right - px;
      int endY = bottom - py;
      if (endX > 8) endX = 8;
      if (endY > 8) endY = 8;
      if (!this.flipped)
      {
         for (int y = 0; y < endY; y++) {
            for (int x = 0; x < endX; x++) {
               int pos = (y << 3) + x;
               int alpha = this.pixelBuffer[index][pos];

               int newAlpha = (alpha >> 24 & 0xFF) * (0xFF - (mask.pixels[(x - dx + (y - dy) * mask.width)] >> 24 & 0xFF)) >> 8;
               this.pixelBuffer[index][pos] = (alpha & 0xFFFFFF | newAlpha << 24);
            }
         }
      }
      else
         for (int y = 0; y < endY; y++)
            for (int x = 0; x < endX; x++) {
               int pos = (y << 3) + x;
               int alpha = this.pixelBuffer[index][pos];
               int newAlpha = 
                  (alpha >> 24 & 0xFF) * (0xFF - (mask.pixels[(mask.width - 1 - (x - dx) + (y - dy) * mask.width)] >> 24 & 0xFF)) >> 8;

               this.pixelBuffer[index][pos] = (alpha & 0xFFFFFF | newAlpha << 24);
            }
   }

   /**
    * Ramps the glow sound. While glowing, rate and volume start no lower than 8000 and 4096 and
    * rise 256 and 512 per tick, up to 15000 and 65535. glowIntensity follows the rate and reaches
    * 1 after 28 ticks. Otherwise rate and volume fall 128 and 256 per tick, and once either drops
    * below 0 both are zeroed and the sound is stopped.
    */
   void updateGlow()
   {
      if (this.glowing) {
         if ((this.glowRate < 8000.0D) || (this.glowVolume < 4096.0D)) {
            this.glowVolume = 4096.0D;this.glowRate = 8000.0D;
         }
         if (this.glowDetached) {
            this.game.engine.soundManager.play(this.glowEffect);
            this.glowDetached = false;
         }
         this.glowEffect.volume = ((int)this.glowVolume);
         this.glowEffect.setSourceRate(this.glowRate);
         this.glowRate += 256.0D;
         this.glowVolume += 512.0D;
         if (this.glowRate > 15000.0D) this.glowRate = 15000.0D;
         this.glowIntensity = ((this.glowRate - 8000.0D) / 7000.0D);
         if (this.glowVolume > 65535.0D) { this.glowVolume = 65535.0D;
         }
      } else {
         this.glowRate -= 128.0D;
         this.glowVolume -= 256.0D;
         if ((this.glowRate < 0.0D) || (this.glowVolume < 0.0D)) {
            this.glowRate = 0.0D;
            this.glowVolume = 0.0D;
            this.game.engine.soundManager.stop(this.glowEffect);
            this.glowDetached = true;
         }
         this.glowEffect.volume = ((int)this.glowVolume);
         this.glowEffect.setSourceRate(this.glowRate);
      }
   }

   /**
    * Advances each popup the given number of ticks and draws the ones still alive. An expired
    * popup is removed, and the index stays put because the later elements shift down.
    */
   void updateParticles(int ticks) {
      int i = 0;
      while (i < this.particles.size()) {
         ScorePopup popup = (ScorePopup)this.particles.elementAt(i);
         boolean active = true;
         for (int j = 0; j < ticks; j++) {
            active &= popup.advance();
            if (!active) {
               break;
            }
         }
         if (active) {
            popup.draw();
            i++;
         }
         else {
            this.particles.removeElementAt(i);
         }
      }
   }

   /**
    * Same sampling as sweepPlatforms but through rectSideHit, whose landing branch also snaps the
    * player. A move of more than 256 px tests only the end position.
    */
   public int sweepRectHit(int rectX, int rectY, int rectWidth, int rectHeight)
   {
      int type = 0;
      double deltaX = this.posX - this.prevX;
      double deltaY = this.posY - this.prevY;
      double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
      if (distance > 256.0D) {
         return rectSideHit(this.posX, this.posY, 
            rectX, rectY, rectWidth, rectHeight);
      }
      if (distance >= 8.0D) {
         double xx = deltaX * 8.0D / distance;
         double yy = deltaY * 8.0D / distance;
         double x = this.prevX;
         double y = this.prevY;
         for (int i = 0; i < (int)distance; i += 8) {
            x += xx;
            y += yy;
            type = rectSideHit(x, y, rectX, rectY, 
               rectWidth, rectHeight);
            if (type != 0)
            {
               return type;
            }
         }
      }
      else {
         type = rectSideHit(this.posX, this.posY, rectX, rectY, 
            rectWidth, rectHeight);
      }
      return type;
   }

   /**
    * Circle test against the body centre, half the sprite height above the feet, with 16 px added
    * to the radius; a point exactly on the boundary does not count.
    */
   public boolean isWithinRadius(double circleX, double circleY, double circleRadius)
   {
      circleRadius += 16.0D;
      double deltaX = circleX - this.posX;
      double deltaY = circleY - (this.posY - this.spriteHeight / 2);

      if (deltaX * deltaX + deltaY * deltaY < circleRadius * circleRadius) {
         return true;
      }
      return false;
   }

   /**
    * Base of the behaviour states. update calls tick once per tick and may tick a replacement at
    * once, and setInput calls applyInput. save writes a packet id followed by the fields the
    * matching read*State method reads back.
    */
   abstract class PlayerState
   {
      final Player owner;

      abstract void applyInput(int input);

      abstract void save(DataOutputStream stream);

      abstract void tick();

      PlayerState()
      {
         // owner is the enclosing Player, so states are created through a Player instance.
         this.owner = Player.this;
      }
   }

   /**
    * Thrown through the air: each tick shows frame 5 and applies launchVelocity horizontally until
    * onGround, then sets the state to null.
    */
   class AirState extends Player.PlayerState
   {
      double launchVelocity;

      void tick()
      {
         this.owner.frame = 5;
         this.owner.velX = this.launchVelocity;
         if (this.owner.onGround)
            this.owner.state = null;
      }

      void applyInput(int input)
      {
      }

      void save(DataOutputStream s) {
         try {
            s.writeShort(GameLevel.PACKET_AIR_STATE);
            s.writeDouble(this.launchVelocity);
            s.writeDouble(this.owner.velY);
            s.writeBoolean(this.owner.flipped);
            s.writeBoolean(this.owner.onGround);
         }
         catch (Exception ex) {
         }
      }

      /**
       * With leap true the sprite is unflipped and launchVelocity is -vx; otherwise it is flipped
       * and keeps vx. velY starts at -vy.
       */
      AirState(boolean leap, double vx, double vy) {
         this.owner.animation = this.owner.sprite.findIndex("av");
         this.owner.shadowAnimation = this.owner.sprite.findIndex("av_shadow");
         this.owner.flipped = (!leap);
         this.launchVelocity = (leap ? -vx : vx);
         this.owner.velY = (-vy);
         this.owner.posY -= 1.0D;
         this.owner.onGround = false;
      }

      /**
       * Used by readAirborneState, which fills the fields; the animation is left as it was.
       */
      AirState()
      {
      }
   }

   /**
    * Leap with charge, launch, air and landing phases driven by jumpTimer, whose whole part is
    * also the frame. mirrored leaps go toward -x, and boosted leaps begin already in the air.
    */
   class LeapState extends Player.PlayerState
   {
      boolean launched;
      boolean jumpReleased;
      double jumpTimer;
      double jumpVelocity;
      int inputDir;
      boolean peakReached;
      boolean landed;
      boolean falling;
      int prevDir;
      boolean mirrored;
      boolean boosted;

      void tick()
      {
         this.owner.frame = (int)this.jumpTimer;
         // In the air the speed depends on input and mirroring. With no input the leap keeps its
         // base speed, steering along the leap gives 5/3 of it and steering against it 1/3, and
         // boosted leaps use 2/3, 1/3 and 0. Red, unboosted, steering toward +x: 128 * 0.123 / 12
         // * 5/3, about 2.19 px per tick.
         if (this.peakReached) {
            double stepSize = this.owner.getStepScale();
            double s = 1.0D;
            if (!this.boosted) {
               switch (this.inputDir)
               {
               case -1:
                  if (this.mirrored) s = -1.6666666666666667D; else
                     s = 0.3333333333333333D;
                  break;
               case 0:
                  if (this.mirrored) s = -1.0D; else
                     s = 1.0D;
                  break;
               default:
                  if (this.mirrored) s = -0.3333333333333333D; else
                     s = 1.6666666666666667D;
                  break;
               }

            }
            else
            {
               switch (this.inputDir)
               {
               case -1:
                  if (this.mirrored) s = -0.6666666666666666D; else
                     s = 0.0D;
                  break;
               case 0:
                  if (this.mirrored) s = -0.3333333333333333D; else
                     s = 0.3333333333333333D;
                  break;
               default:
                  if (this.mirrored) s = -0.0D; else
                     s = 0.6666666666666666D;
               }
            }

            this.owner.velX = (128.0D * stepSize / 12.0D * s);
            this.prevDir = this.inputDir;
         }

         if ((this.owner.onGround) && (this.launched) && (!this.landed)) {
            if (this.owner.health != 0.0D) {
               this.owner.game.engine.soundManager.playAt(SoundManager.stepSound, this.owner.posX, this.owner.posY);
            }
            this.landed = true;
         }
         // After landing, the timer is raised to at least 6 and advances 0.12 per tick. At 8
         // (about 17 ticks) prevDir -1 continues into MoveLeftState and 1 into MoveRightState,
         // both from walk frame 1. With no direction the leap ends at 10.
         if (this.landed) {
            this.peakReached = false;
            if (this.jumpTimer < 6.0D) this.jumpTimer = 6.0D;
            this.jumpTimer += 0.12D;
            switch (this.prevDir) {
            case -1:
               if (this.jumpTimer >= 8.0D) {
                  Player.MoveLeftState moveState = this.owner.new MoveLeftState();
                  moveState.walkFrame = 1.0D;
                  this.owner.state = moveState;
               } break;
            case 0:
               if (this.jumpTimer >= 10.0D) {
                  this.owner.state = null;
                  this.peakReached = true;
               } break;
            case 1:
               if (this.jumpTimer >= 8.0D) {
                  Player.MoveRightState moveState = this.owner.new MoveRightState();
                  moveState.walkFrame = 1.0D;
                  this.owner.state = moveState;
               }
               break;
            }

            this.owner.frame = (int)this.jumpTimer;
            return;
         }
         // Charge: while the button is held, the launch speed grows 0.09 per tick from 2.5 and the
         // timer advances by the step scale. Red therefore reaches 2 after 17 ticks, at about
         // 4.03.
         if ((this.jumpTimer >= 0.0D) && (this.jumpTimer < 2.0D)) {
            if (!this.jumpReleased) this.jumpVelocity += 0.09000000000000001D;
            double stepSize = this.owner.getStepScale();
            this.jumpTimer += stepSize;
            this.owner.velX = (128.0D * stepSize / 12.0D * this.inputDir);
         }
         if ((this.jumpTimer >= 2.0D) && (this.jumpTimer < 3.0D))
         {
            this.peakReached = true;
            // The first tick at 2 launches. The player is lifted 8 px and moved 8 px toward the
            // input, and the timer then waits at 2 until the fall condition below.
            if (!this.launched) {
               this.jumpTimer = 2.0D;
               this.owner.posY -= 8.0D;
               this.owner.posX += this.inputDir * 8;
               this.owner.unstick();
               this.owner.velY = (-this.jumpVelocity);
               this.launched = true;
               this.owner.onGround = false;
               return;
            }
            if (this.owner.velY != 0.0D) this.falling = true;
            // falling is set on the first tick with vertical speed, so the timer moves to 3 once
            // the upward speed is under 6. Later stages move to 4 above -3 and to 5 above +3.
            if ((this.falling) && (this.owner.velY > -6.0D))
               this.jumpTimer = 3.0D;
            return;
         }
         if ((this.jumpTimer >= 3.0D) && (this.jumpTimer < 4.0D)) {
            if (this.owner.velY > -3.0D) {
               this.jumpTimer = 4.0D;
               return;
            }
         }
         else if ((this.jumpTimer >= 4.0D) && (this.jumpTimer < 5.0D) && 
            (this.owner.velY > 3.0D))
            this.jumpTimer = 5.0D;
      }

      /**
       * The +x bit wins when both direction bits are set. Releasing jump after landing clears
       * jumpPressed, so a button held through the landing does not start another jump.
       */
      void applyInput(int input)
      {
         if (this.owner.dead) {
            return;
         }
         this.inputDir = 0;
         if ((input & 0x4) != 0)
            this.inputDir = -1;
         if ((input & 0x8) != 0)
            this.inputDir = 1;
         if ((input & 0x1) == 0) {
            this.jumpReleased = true;
            if (this.landed)
               this.owner.jumpPressed = false;
         }
      }

      void save(DataOutputStream s) {
         try {
            s.writeShort(GameLevel.PACKET_LEAP_STATE);
            s.writeDouble(this.jumpTimer);
            s.writeDouble(this.jumpVelocity);
            s.writeByte(this.inputDir);
            s.writeByte(this.prevDir);
            s.writeByte((this.launched ? 1 : 0) | (
               this.jumpReleased ? 2 : 0) | (
               this.peakReached ? 4 : 0) | (
               this.landed ? 8 : 0) | (
               this.falling ? 16 : 0) | (
               this.mirrored ? 32 : 0) | (
               this.boosted ? 64 : 0));
         }
         catch (Exception ex) {
         }
      }

      /**
       * Sets the leap animation on the owner at once, even before the state is installed.
       */
      LeapState() {
         this.owner.animation = this.owner.sprite.findIndex("leap");
         this.owner.shadowAnimation = this.owner.sprite.findIndex("leap_shadow");
         this.jumpTimer = 0.0D;
         this.peakReached = (this.jumpReleased = false);
         this.landed = (this.launched = this.falling = false);
         this.jumpVelocity = 2.5D;
         this.prevDir = (this.inputDir = 0);
         this.boosted = false;
      }

      // Enter the leap already in the air, e.g. when walking off a ledge
      void startBoosted() {
         this.jumpTimer = 5.0D;
         this.launched = (this.peakReached = true);
         this.boosted = true;
      }
   }

   /**
    * Standing jump with the same phase scheme as LeapState, but it advances 0.12 per tick, lifts
    * 16 px at launch and uses no horizontal nudge. The landing phase ends at timer 9 and leaves
    * the state null.
    */
   class JumpState extends Player.PlayerState
   {
      boolean launched;
      boolean jumpReleased;
      double jumpTimer;
      double jumpVelocity;
      int inputDir;
      boolean peakReached;
      boolean landed;
      boolean falling;

      void tick()
      {
         if (this.peakReached) {
            double stepSize = this.owner.getStepScale();
            this.owner.velX = (128.0D * stepSize / 12.0D * this.inputDir);
         }
         if ((this.owner.onGround) && (this.launched) && (!this.landed)) {
            if (this.owner.health != 0.0D) {
               this.owner.game.engine.soundManager.playAt(SoundManager.stepSound, this.owner.posX, this.owner.posY);
            }
            this.landed = true;
         }
         if (this.landed) {
            this.peakReached = false;
            if (this.jumpTimer < 5.0D) this.jumpTimer = 5.0D;
            this.jumpTimer += 0.12D;
            if (this.jumpTimer >= 9.0D) {
               this.owner.state = null;
               this.peakReached = true;
               return;
            }
            this.owner.frame = (int)this.jumpTimer;
            return;
         }
         // 2 / 0.12 takes 17 ticks, so a button held throughout launches at 4 + 17 * 0.09 = 5.53,
         // or 7.03 when powered.
         if ((this.jumpTimer >= 0.0D) && (this.jumpTimer < 2.0D)) {
            if (!this.jumpReleased) this.jumpVelocity += 0.09000000000000001D;
            this.jumpTimer += 0.12D;
         }
         if ((this.jumpTimer >= 2.0D) && (this.jumpTimer < 3.0D)) {
            this.peakReached = true;
            if (!this.launched) {
               this.jumpTimer = 2.0D;
               this.owner.posY -= 16.0D;
               this.owner.unstick();
               this.owner.velY = (-this.jumpVelocity);
               this.launched = true;
               this.owner.onGround = false;
            }
            else {
               if (this.owner.velY != 0.0D) this.falling = true;
               // dy is twice velY, so the thresholds ±5 stand for a vertical speed of ±2.5.
               double dy = this.owner.velY / 0.5D;
               if ((this.falling) && (dy > -5.0D))
                  this.jumpTimer = 3.0D;
            }
         }
         else if ((this.jumpTimer >= 3.0D) && (this.jumpTimer < 4.0D) && 
            (this.owner.velY / 0.5D > 5.0D)) {
            this.jumpTimer = 4.0D;
         }
         this.owner.frame = (int)this.jumpTimer;
      }

      void applyInput(int input)
      {
         if (this.owner.dead) {
            return;
         }
         this.inputDir = 0;
         // Steering toward -x shows the flipped sprite only with the vacuum; otherwise the jump
         // keeps facing +x.
         if ((input & 0x4) != 0) {
            this.inputDir = -1;
            if (this.owner.vacuum)
               this.owner.flipped = true;
            else
               this.owner.flipped = false;
         }

         if ((input & 0x8) != 0)
         {
            this.inputDir = 1;
            this.owner.flipped = false;
         }
         if ((input & 0x1) == 0) {
            this.jumpReleased = true;
            if (this.landed)
               this.owner.jumpPressed = false;
         }
      }

      void save(DataOutputStream s) {
         try {
            s.writeShort(GameLevel.PACKET_JUMP_STATE);
            s.writeDouble(this.jumpTimer);
            s.writeDouble(this.jumpVelocity);
            s.writeByte(this.inputDir);
            s.writeByte((this.launched ? 1 : 0) | (
               this.jumpReleased ? 2 : 0) | (
               this.peakReached ? 4 : 0) | (
               this.landed ? 8 : 0) | (
               this.falling ? 16 : 0));
         }
         catch (Exception ex) {
         }
      }

      JumpState() {
         this.owner.animation = this.owner.sprite.findIndex("jump");
         this.owner.shadowAnimation = this.owner.sprite.findIndex("jump_shadow");
         this.jumpTimer = 0.0D;
         this.peakReached = (this.jumpReleased = false);
         this.landed = (this.launched = this.falling = false);
         if (this.owner.powerTimer != 0)
            this.jumpVelocity = 5.5D;
         else
            this.jumpVelocity = 4.0D;
         this.inputDir = 0;
      }
   }

   /**
    * Walking toward +x. Each tick advances the walk frame by the step scale, sets velX to 86 *
    * scale / 10 and sets the camera lead. A step sound plays once per visit to frame 0 or 5 on the
    * ground, and falling faster than 2.5 switches to a boosted leap.
    */
   class MoveRightState extends Player.PlayerState
   {
      double walkFrame;
      boolean stepSoundPlayed;

      void tick()
      {
         double stepSize = this.owner.getStepScale();
         this.walkFrame += stepSize;
         SpriteBank.SpriteEntry entry = this.owner.sprite.entries[this.owner.animation];
         this.walkFrame %= entry.frameCount;
         this.owner.frame = (int)this.walkFrame;
         // cameraLeadX gives the camera a lead of runSpeed, 64 px, in the walking direction.
         this.owner.velX = (86.0D * stepSize / 10.0D);
         this.owner.cameraLeadX = this.owner.runSpeed;
         this.owner.cameraLeadY = 0.0D;
         if (((this.owner.frame == 0) || (this.owner.frame == 5)) && 
            (this.owner.onGround)) {
            if (!this.stepSoundPlayed) {
               this.stepSoundPlayed = true;
               this.owner.game.engine.soundManager.playAt(SoundManager.stepSound, 
                  this.owner.posX, this.owner.posY);
            }
         }
         else this.stepSoundPlayed = false;

         if (this.owner.velY > 2.5D)
         {
            Player.LeapState moveLeap = this.owner.new LeapState();
            moveLeap.mirrored = false;
            moveLeap.startBoosted();
            this.owner.state = moveLeap;
         }
      }

      /**
       * A dead player drops to a null state. On the ground, a new press of jump starts an
       * unmirrored leap and releasing the +x bit ends the walk; in the air, input changes nothing.
       */
      void applyInput(int input)
      {
         if (this.owner.dead) {
            this.owner.state = null;
            return;
         }
         if (this.owner.onGround) {
            if ((input & 0x1) != 0) {
               if (!this.owner.jumpPressed) {
                  this.owner.jumpPressed = true;
                  Player.LeapState moveLeap = this.owner.new LeapState();
                  moveLeap.mirrored = false;
                  this.owner.state = moveLeap;
               }
            }
            else this.owner.jumpPressed = false;

            if ((input & 0x8) == 0)
               this.owner.state = null;
         }
      }

      void save(DataOutputStream s) {
         try {
            s.writeShort(GameLevel.PACKET_RIGHT_STATE);
            s.writeDouble(this.walkFrame);
         }
         catch (Exception ex) {
         }
      }

      MoveRightState() {
         this.walkFrame = 0.0D;
         this.stepSoundPlayed = false;
         this.owner.animation = this.owner.sprite.findIndex("right");
         this.owner.shadowAnimation = this.owner.sprite.findIndex("right_shadow");
         this.owner.flipped = false;
      }
   }

   /**
    * Mirror of MoveRightState toward negative x: bit 0x4 keeps it going, and a jump leaps mirrored.
    */
   class MoveLeftState extends Player.PlayerState
   {
      double walkFrame;
      boolean stepSoundPlayed;

      void tick()
      {
         double stepSize = this.owner.getStepScale();
         this.walkFrame += stepSize;
         SpriteBank.SpriteEntry entry = this.owner.sprite.entries[this.owner.animation];
         this.walkFrame %= entry.frameCount;
         this.owner.frame = (int)this.walkFrame;
         this.owner.velX = (-(86.0D * stepSize / 10.0D));
         this.owner.cameraLeadX = (-this.owner.runSpeed);
         this.owner.cameraLeadY = 0.0D;
         if (((this.owner.frame == 0) || (this.owner.frame == 5)) && 
            (this.owner.onGround)) {
            if (!this.stepSoundPlayed) {
               this.stepSoundPlayed = true;
               this.owner.game.engine.soundManager.playAt(SoundManager.stepSound, 
                  this.owner.posX, this.owner.posY);
            }
         }
         else this.stepSoundPlayed = false;

         if (this.owner.velY > 2.5D) {
            Player.LeapState moveLeap = this.owner.new LeapState();
            moveLeap.mirrored = true;
            moveLeap.startBoosted();
            this.owner.state = moveLeap;
         }
      }

      void applyInput(int input) {
         if (this.owner.dead) {
            this.owner.state = null;
            return;
         }
         if (this.owner.onGround) {
            if ((input & 0x1) != 0) {
               if (!this.owner.jumpPressed) {
                  this.owner.jumpPressed = true;
                  Player.LeapState moveLeap = this.owner.new LeapState();
                  moveLeap.mirrored = true;
                  this.owner.state = moveLeap;
               }
            }
            else this.owner.jumpPressed = false;

            if ((input & 0x4) == 0)
               this.owner.state = null;
         }
      }

      void save(DataOutputStream s) {
         try {
            s.writeShort(GameLevel.PACKET_LEFT_STATE);
            s.writeDouble(this.walkFrame);
         }
         catch (Exception ex) {
         }
      }

      MoveLeftState()
      {
         this.stepSoundPlayed = false;
         this.walkFrame = 0.0D;
         // Uses the right-walk animation with flipped set, so the same frames show mirrored.
         this.owner.animation = this.owner.sprite.findIndex("right");
         this.owner.shadowAnimation = this.owner.sprite.findIndex("right_shadow");
         this.owner.flipped = true;
      }
   }

   /**
    * Plays the 35-entry frame list at 0.12 per tick. When the timer passes the last entry, after
    * 292 ticks, it calls respawn, snaps the camera for players[0], holds the last frame and starts
    * 500 ticks of blinking. For a dead player respawn leaves the state null, so the next update
    * returns to StandState; with no lives left the method returns early.
    */
   class FaintState extends Player.PlayerState { double timer;
      int[] frames;

      void tick() { this.timer += 0.12D;
         int f = (int)this.timer;
         if (f > this.frames.length - 1)
         {
            this.owner.respawn();
            if (this.owner.lives == -1) {
               return;
            }
            if (this.owner == this.owner.game.players[0]) {
               this.owner.game.cameraX.setTarget(this.owner.posX - 160.0D);
               this.owner.game.cameraY.setTarget(this.owner.posY - 112.0D);
               this.owner.game.cameraX.snapToTarget();
               this.owner.game.cameraY.snapToTarget();
            }
            f = this.frames.length - 1;
            this.owner.game.resetRespawn();
            this.owner.blinkTimer = 500;
         }
         this.owner.frame = this.frames[f];
      }

      void applyInput(int input)
      {
      }

      void save(DataOutputStream s) {
         try {
            s.writeShort(GameLevel.PACKET_FAINT_STATE);
         }
         catch (Exception ex) {
         }
      }

      FaintState() {
         this.timer = 0.0D;
         this.frames = new int[] { 0, 1, 2, 3, 3, 3, 3, 3, 3, 4, 
            5, 6, 
            7, 8, 8, 8, 8, 8, 8, 9, 
            10, 11, 
            12, 13, 13, 13, 13, 13, 13, 13, 13, 
            13, 13, 
            13, 13 };
         // loadSprite also turns the vacuum off.
         this.owner.loadSprite();
         // Drop a carried vacuum power-up
         if (this.owner.powerUpTrigger != null) {
            this.owner.powerUpTrigger.posX = this.owner.posX;
            this.owner.powerUpTrigger.posY = (this.owner.posY - 16.0D);
            this.owner.powerUpTrigger.velX = (Math.random() / 2.0D);
            this.owner.powerUpTrigger.velY = -5.0D;
            this.owner.powerUpTrigger.active = true;
            this.owner.powerUpTrigger.pendingSync = true;
            this.owner.powerUpTrigger = null;
         }

         this.owner.animation = this.owner.sprite.findIndex("faint");
         this.owner.shadowAnimation = this.owner.sprite.findIndex("faint_shadow");
      }
   }

   /**
    * Idle on the spot; input picks the next state. A dead player goes to FaintState, and a new
    * jump press on the ground goes to JumpState. A direction bit starts a walk state, with +x
    * winning, and it replaces a jump started by the same input.
    */
   class StandState extends Player.PlayerState
   {
      void tick() {
      }

      void applyInput(int input) {
         if (this.owner.dead) {
            this.owner.state = new Player.FaintState();
            return;
         }
         if (this.owner.onGround) {
            if (this.owner == this.owner.game.players[0]) {
               // For players[0] on the ground, bit 0x20 turns input into camera look: the raw
               // inputKeys set a 128 px lead per axis, and the method returns before the jump and
               // walk checks. Without that bit, bit 0x2 gives a 128 px vertical lead.
               if ((input & 0x20) != 0) {
                  if ((this.owner.inputKeys & 0x1) != 0) {
                     this.owner.cameraLeadY = -128.0D;
                  }
                  else if ((this.owner.inputKeys & 0x2) != 0) {
                     this.owner.cameraLeadY = 128.0D;
                  }
                  else this.owner.cameraLeadY = 0.0D;

                  if ((this.owner.inputKeys & 0x4) != 0) {
                     this.owner.cameraLeadX = -128.0D;
                  }
                  else if ((this.owner.inputKeys & 0x8) != 0) {
                     this.owner.cameraLeadX = 128.0D;
                  }
                  else this.owner.cameraLeadX = 0.0D; 
                  return;
               }
               else {
                  if ((input & 0x2) != 0) {
                     this.owner.cameraLeadY = 128.0D;
                  }
                  else this.owner.cameraLeadY = 0.0D;

                  this.owner.cameraLeadX = 0.0D;
               }
            }
            if ((input & 0x1) != 0) {
               if (!this.owner.jumpPressed) {
                  this.owner.jumpPressed = true;
                  this.owner.state = this.owner.new JumpState();
               }
            }
            else this.owner.jumpPressed = false;

         }

         // These checks sit outside the onGround block, so a walk can start in the air too.
         if ((input & 0x4) != 0) {
            this.owner.state = this.owner.new MoveLeftState();
         }
         if ((input & 0x8) != 0)
            this.owner.state = this.owner.new MoveRightState();
      }

      void save(DataOutputStream s) {
         try {
            s.writeShort(GameLevel.PACKET_STAND_STATE);
            s.writeBoolean(this.owner.flipped);
         }
         catch (Exception ex) {
         }
      }

      /**
       * Resets the camera lead and unflips the sprite unless the vacuum is on.
       */
      StandState() {
         this.owner.cameraLeadX = (this.owner.cameraLeadY = 0.0D);
         this.owner.animation = this.owner.sprite.findIndex("stand");
         this.owner.shadowAnimation = this.owner.sprite.findIndex("stand_shadow");
         if (!this.owner.vacuum)
            this.owner.flipped = false;
      }
   }

   /**
    * A number that rises and then falls under the same 0.125 gravity as the player for 200 ticks,
    * drawn digit by digit with digitSprite.
    */
   class ScorePopup
   {
      int amount;
      double posX;
      double posY;
      double driftX;
      double velY;
      int age;
      int digitCount;
      final Player owner;

      /**
       * Draws from the units digit toward -x, 10 px apart, starting at posX + digitCount, for at
       * most five digits.
       */
      void draw()
      {
         int rest = this.amount;
         int i = 0;
         do {
            int digit = rest % 10;
            this.owner.digitSprite.drawOriented(this.owner.game, 2, 0, digit, 
               (int)(this.posX + this.digitCount) - i * 10, 
               (int)this.posY, 1, 0);

            rest /= 10; if (rest == 0) return; i++; } while (i < 5);
      }

      /**
       * digitCount ends as (digits + 1) * 5: amount 50 stops the loop at j = 2, which gives 3 and
       * then 15. The units digit of 50 is therefore drawn 15 px right of posX and the tens digit 5
       * px right.
       */
      ScorePopup(int i, double xx, double yy) {
         this.owner = Player.this;
         this.amount = i;this.posX = xx;this.posY = yy;
         this.age = 0;
         i = this.amount;
         int j = 0;
         do {
            if (i == 0) {
               this.digitCount = (j + 1);
               break;
            }
            i /= 10; } while (++j < 5);

         this.velY = -5.0D;
         this.driftX = (Math.random() - 0.5D);
         this.digitCount *= 5;
      }

      /**
       * Returns false on the 200th call. Starting at -5, the popup rises for 40 ticks before
       * gravity turns it around.
       */
      boolean advance() {
         this.age += 1;
         if (this.age == 200) return false;
         this.velY += 0.125D;
         this.posY += this.velY;
         this.posX += this.driftX;
         return true;
      }
   }

   /**
    * Tests a box 32 px wide and spriteHeight tall against the map at cell level. probeAt finds the
    * chunks the box overlaps, hitsBlock the overlapped blocks of one chunk and hitsCell the cells
    * of one block, and any non-empty cell counts as a hit. chunkId, blockId, queryX and queryY
    * carry the current lookup between these calls, so hitsBlock and hitsCell rely on probeAt
    * having set them.
    */
   class CollisionMap
   {
      TileMap tiles;
      int chunkId;
      int blockId;
      int scratchIndex;
      int queryX;
      int queryY;
      final int probeWidth;
      final int probeHeight;
      final int probeOffsetX;
      final int probeOffsetY;
      final Player owner;

      boolean hitsBlock(int baseX, int baseY)
      {
         int left = this.queryX - baseX;
         int top = this.queryY - baseY;

         int right = left + this.probeWidth;
         int bottom = top + this.probeHeight;

         // Box edges are clamped to the chunk's 0..127 and aligned to 32, so the loops visit each
         // overlapped block once.
         if (left < 0) left = 0; else if (left > 127) left = 127;
         if (top < 0) top = 0; else if (top > 127) top = 127;
         if (right < 0) right = 0; else if (right > 127) right = 127;
         if (bottom < 0) bottom = 0; else if (bottom > 127) bottom = 127;
         left &= -32;
         top &= -32;
         right &= -32;
         bottom &= -32;
         for (int y = top; y <= bottom; y += 32)
         {
            for (int x = left; x <= right; x += 32) {
               // Block column plus block row times 4 inside the chunk.
               int i = (x >> 5 & 0x3) + (
                  y >> 3 & 0xC);
               this.blockId = this.tiles.blockIds[((this.chunkId << 4) + i)];

               if ((this.blockId != 0) && 
                  (hitsCell(x + baseX, y + baseY))) {
                  return true;
               }
            }
         }
         return false;
      }

      CollisionMap()
      {
         this.owner = Player.this;
         this.tiles = this.owner.game.mapLoader;
         this.probeWidth = 32;
         this.probeHeight = this.owner.spriteHeight;
         this.probeOffsetX = 16;
         this.probeOffsetY = this.owner.spriteHeight;
      }

      boolean hitsCell(int baseX, int baseY)
      {
         int left = this.queryX - baseX;
         int top = this.queryY - baseY;

         int right = left + this.probeWidth;
         int bottom = top + this.probeHeight;

         // The same clamp and alignment at cell scale: 0..31 inside the block, in steps of 8.
         if (left < 0) left = 0; else if (left > 31) left = 31;
         if (top < 0) top = 0; else if (top > 31) top = 31;
         if (right < 0) right = 0; else if (right > 31) right = 31;
         if (bottom < 0) bottom = 0; else if (bottom > 31) bottom = 31;
         left &= -8;
         top &= -8;
         right &= -8;
         bottom &= -8;
         for (int y = top; y <= bottom; y += 8)
         {
            for (int x = left; x <= right; x += 8) {
               int i = (x >> 3 & 0x3) + (
                  y >> 1 & 0xC);
               if (this.tiles.chunkIndex[((this.blockId << 4) + i)] != 0)
                  return true;
            }
         }
         return false;
      }

      boolean probeAt(int px, int py) {
         // The box's top-left corner sits 16 px toward -x from px and spriteHeight above py, so
         // (px, py) is the centre of the feet.
         px -= this.probeOffsetX;
         py -= this.probeOffsetY;
         this.queryX = px;this.queryY = py;
         int chunkCols = this.tiles.chunkCols;
         int chunkRows = this.tiles.chunkRows;
         int left = px;
         int top = py;
         int right = px + this.probeWidth;
         int bottom = py + this.probeHeight;
         left &= -128;
         top &= -128;
         right &= -128;
         bottom &= -128;
         // Chunk bounds are clamped to the map edge.
         if (left < 0) left = 0; else if (left > chunkCols << 7) left = chunkCols << 7;
         if (top < 0) top = 0; else if (top > chunkRows << 7) top = chunkRows << 7;
         if (right < 0) right = 0; else if (right > chunkCols << 7) right = chunkCols << 7;
         if (bottom < 0) bottom = 0; else if (bottom > chunkRows << 7) bottom = chunkRows << 7;
         for (int y = top; y <= bottom; y += 128)
         {
            for (int x = left; x <= right; x += 128) {
               this.chunkId = this.tiles.chunkIds[((x >> 7) + (y >> 7) * chunkCols)];
               if (this.chunkId != 0) {
                  if (hitsBlock(x, y)) {
                     return true;
                  }
               }
            }
         }
         return false;
      }

      /**
       * Walks from (x1, y1) to (x2, y2) in 4 px steps, probes each point and returns true at the
       * first blocked one. A segment shorter than 4 px returns true without probing.
       */
      boolean segmentBlocked(int x1, int y1, int x2, int y2) {
         double dx = x2 - x1;
         double dy = y2 - y1;
         double length = Math.sqrt(dx * dx + dy * dy);

         if (length >= 4.0D) {
            double segments = length / 4.0D;
            double stepX = dx / segments;
            double stepY = dy / segments;
            double x = x1;
            double y = y1;
            for (int i = 0; i < (int)segments; i++) {
               x += stepX;
               y += stepY;
               if (probeAt((int)x, (int)y)) { 
                  return true; }
            }
         }
         else
         {
            return true; } return false;
      }
   }
}
