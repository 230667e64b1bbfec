/*
 * Runs the end-of-game sequence as a state machine advanced once per paint call: it shows the
 * game-over image, waits, fades the screen to black, fades in a logo, scrolls the credit strings
 * up from the bottom in a font image's glyphs, then fades again and calls finish() to submit any
 * score and return to the menu. Each state takes its step from the view's tick accumulator at its
 * own rate, and every effect works in place on view.screenBuffer, which paint draws at the end.
 * Any key or mouse press jumps straight to finish().
 */
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Point;

import lorvalio.graphics.PixelBuffer;
import lorvalio.graphics.Sprite;

class CreditsScene
  extends Scene
{
  GameLevel  view;
  Sprite     logoSprite;
  Sprite     gameOverSprite;
  Point      gameOverOffset;
  /**
   * Serves only as a glyph source: drawCreditLine reads its charIndex, glyphWidth and glyphStart
   * tables and its font image.
   */
  CommandLine font;
  /**
   * Darkening applied so far; shared by both fades and reset to 0 when the credits finish so the
   * last fade starts over.
   */
  int        fadeAmount = 0;
  
  String[]   credits =
  {
      "CONCEPT & GAMEPLAY", "",
      "Ada Ashdown",
      "Ben Ashdown",
      "", "", "",

      "CHARACTER ANIMATION", "",
      "Ben Ashdown",
      "", "", "",

      "LEVEL DESIGN", "",
      "Ada Ashdown",
      "", "", "",

      "ADDITIONAL ANIMATION", "",
      "Cora Ashdown",
      "", "", "",

      "PROGRAMMING", "",
      "Drew Ashdown",
      "", "", "",

      "COPYWRITER", "",
      "Eli Ashdown",
      "", "", "",
      
      "MUSIC", "",
      "Fay Ashdown",
      "", "", "",
      
      "SOUND EFFECTS", "",
      "Drew Ashdown",
      "", "", "",

      "PRODUCER", "",
      "Gus Ashdown",
      "", "", "",
      
      "INTERNAL TESTERS", "",
      "Hal Ashdown",
      "Ivy Ashdown",
      "Eli Ashdown",
      "Joel Ashdown",
      "Kay Ashdown",
      "Lou Ashdown",
      "Max Ashdown",
      "Ned Ashdown",
      "", "", "",
      
      "EXTERNAL TESTERS", "",
      "Ora Ashdown",
      "Pia Ashdown",
      "Quin Ashdown",
      "Ray Ashdown",
      "Sam Ashdown",
      "Ted Ashdown",
      "Uma Ashdown",
      "Val Ashdown",
      "Wes Ashdown",
      "Yara Ashdown",
      "Zed Ashdown",
      "Ada Birchfield",
      "Ben Birchfield",
      "Cora Birchfield",
      "Drew Birchfield",
      "Eli Birchfield",
      "Fay Birchfield",
      "Gus Birchfield",
      "Hal Birchfield",
      "Ivy Birchfield",
      "Joel Birchfield",
      "Kay Birchfield",
      "Lou Birchfield",
      "Max Birchfield",
      "Ned Birchfield",
      "Ora Birchfield",
      "Pia Birchfield",
      "Quin Birchfield",
      "Ray Birchfield",
      "Sam Birchfield",
      "Ted Birchfield",
      "Uma Birchfield",
      "Val Birchfield",
      "Wes Birchfield",
      "Yara Birchfield",
      "Zed Birchfield",
      "Ada Coldwater",
      "Ben Coldwater",
      "Cora Coldwater",
      "Drew Coldwater",
      "Eli Coldwater",
      "Fay Coldwater",
      "Gus Coldwater",
      "Hal Coldwater",
      "Ivy Coldwater",
      "Joel Coldwater",
      "Kay Coldwater",
      "Lou Coldwater",
      "Max Coldwater",
      "Ned Coldwater",
      "Ora Coldwater",
      "Pia Coldwater",
      "Quin Coldwater",
      "Ray Coldwater",
      "Sam Coldwater",
      "Ted Coldwater",
      "Uma Coldwater",
      "Val Coldwater",
      "Wes Coldwater",
      "Yara Coldwater",
      "Zed Coldwater",
      "Ada Dunmore",
      "Ben Dunmore",
      "Cora Dunmore",
      "Drew Dunmore",
      "Eli Dunmore",
      "Fay Dunmore",
      "Gus Dunmore",
      "Hal Dunmore",
      "Ivy Dunmore",
      "Joel Dunmore",
      "Kay Dunmore",
      "Lou Dunmore",
      "Max Dunmore",
      "Ned Dunmore",
      "Ora Dunmore",
      "Pia Dunmore",
      "Quin Dunmore",
      "Ray Dunmore",
      "Sam Dunmore",
      "Ted Dunmore",
      "Uma Dunmore",
      "Val Dunmore",
      "Wes Dunmore",
      "Yara Dunmore",
      "Zed Dunmore",
      "Ada Eastwick",
      "Ben Eastwick",
      "Cora Eastwick",
      "Drew Eastwick",
      "Eli Eastwick",
      "Fay Eastwick",
      "Gus Eastwick",
      "Hal Eastwick",
      "Ivy Eastwick",
      "Joel Eastwick",
      "Kay Eastwick",
      "Lou Eastwick",
      "Max Eastwick",
      "Ned Eastwick",
      "Ora Eastwick",
      "Pia Eastwick",
      "Quin Eastwick",
      "Ray Eastwick",
      "Sam Eastwick",
      "Ted Eastwick",
      "Uma Eastwick",
      "Val Eastwick",
      "Wes Eastwick",
      "Yara Eastwick",
      "Zed Eastwick",
      "Ada Fairholm",
      "Ben Fairholm",
      "Cora Fairholm",
      "Drew Fairholm",
      "Eli Fairholm",
      "Fay Fairholm",
      "Gus Fairholm",
      "Hal Fairholm",
      "Ivy Fairholm",
      
      "","","","","","","","","","",
      "Copyright 1999 ¤ by Sample Interactive Ltd",
      
      "","","","","","","",""
  };
  
  /**
   * paint moves through these as 5, 6, 0, 1, 2, 3, 4 and then calls finish().
   */
  static final int
             STATE_FADE_OUT = 0,
      STATE_LOGO_FADE_IN    = 1,
      STATE_CREDITS_SCROLL  = 2,
      STATE_CREDITS_FADE_OUT = 3,
      STATE_FINAL_FADE_OUT  = 4,
      STATE_GAME_OVER_SHOW  = 5,
      STATE_GAME_OVER_WAIT  = 6;

  /**
   * The sequence starts at the game-over image, not at STATE_FADE_OUT; GAME_OVER_WAIT spends
   * countdown.
   */
  int        state = STATE_GAME_OVER_SHOW, countdown = 200;
  int        timer = 0;
  int        logoOffset = 0;
  int        spare = 0;
  /**
   * Counts credit pixel rows drawn so far; dividing by 12 picks the string and the remainder picks
   * its glyph row.
   */
  int creditsLine = 0;
  
  public boolean fadeOut( PixelBuffer buffer, int step )
  {
    // Once fadeAmount reaches 255 the call leaves pixels alone and only reports true; with a
    // steady step of 5 that happens on the 52nd call.
    if( fadeAmount < 255 )
    {
      int r, g, b, col, idx = 0;

      for( int y = 0 ; y != buffer.height ; y++ )
      {
        for( int x = 0 ; x != buffer.width ; x++ )
        {
          col = buffer.pixels[ idx ];
          
          g = ( col >> 8 ) & 0xFF;
          b = col & 0xFF;
          r = ( ( col >> 16 ) & 0xFF ) - step;
          
          if( r < 0 )
            r = 0;
          
          g -= step;
          
          if( g < 0 )
            g = 0;
          
          b -= step;
          
          if( b < 0 )
            b = 0;
          
          // Each channel has lost step and stopped at 0; the rebuilt pixel carries no alpha byte.
          buffer.pixels[ idx++ ] = ( r << 16 ) + ( g << 8 ) + b;
        }
      }
      
      fadeAmount += step;
      return false;
    }
    
    return true;
  }
  
// Draws one pixel row of the current credit line (12 rows per line) into row y; returns true when all lines are done.
boolean drawCreditLine( PixelBuffer buffer, int y )
{
  // Example: creditsLine 25 gives string 2 and glyph row 1.
  int idx = creditsLine / 12;
  
  if( idx == credits.length )
    return true;
  
  String line = credits[ idx ];
  int glyphRow = creditsLine % 12;
  int col, index, width = 0, srcPtr, dstPtr;
  
  if( glyphRow > 12 )
    return false;
  
  // First pass measures the line so it can be centred: a space counts 3 pixels, any other
  // character its glyph width plus 1 for the gap drawn before it.
  for( int x = 0 ; x != line.length() ; x++ )
  {
    // Only the low 8 bits of each character are used to index charIndex.
    col = line.charAt( x ) & 0xFF;
    if( col == 32 )
    {
      width += 3;
    }
    else
    {
      index = font.charIndex[ col ];
      width += font.glyphWidth[ index ] + 1;
    }
  }
  
  dstPtr = ( buffer.width - width ) / 2;

  for( int x = 0 ; x != line.length() ; x++ )
  {
    col = line.charAt( x ) & 0xFF;

    if( col == 32 )
    {
      dstPtr += 3;
      continue;
    }
    
    index = font.charIndex[ col ];

    // A glyph that would end within 8 pixels of the right edge stops the line there; the rest is
    // not drawn, but false is still returned so scrolling goes on.
    if( dstPtr + font.glyphWidth[ index ] < buffer.width - 8 )
    {
      srcPtr = font.glyphStart[ index ];
      dstPtr++;
      
      for( int g = 0 ; g != font.glyphWidth[ index ] ; g++ )
        buffer.pixels[ dstPtr + y * buffer.width + g ] = font.font.pixels[ g + srcPtr + glyphRow * font.font.width ];
      
      dstPtr += font.glyphWidth[ index ];
      
    }
    else
      return false;
  }

  return false;
}
  
  CreditsScene( GameEngine engine )
  {
    super( engine );
    view = engine.game;
    // Frame 0 of each sprite is used; the game-over frame offset is kept for placing that image.
    logoSprite = view.resources.getSprite( "sprites/logo.sprite" ).getImage( 0, 0 );
    view.firstTick = true;
    SpriteBank sb = view.resources.getSprite( "sprites/gameover.sprite" );
    gameOverOffset = sb.getFrameOffset( 0, 0, 0 );
    gameOverSprite = sb.getImage( 0, 0 );
    font = new CommandLine( engine.game, null );
    font.loadFontImage( "gfx/font_frutiger65.gif" );
  }
  
  void finish()
  {
    // A score is sent only when commandsLocked is set, using the text box contents and player 0's
    // distance truncated to int.
    if( engine.game.commandLine.commandsLocked )
      engine.gameServer.submitScore( engine.menuScreen.textBox.getText(), (int)view.players[ 0 ].distance );
    
    engine.menuScreen.chooseResultState();
    engine.openMenuMusicPage();
    engine.currentScreen = engine.menuScreen;
  }
  
  public void paint( Graphics gg )
  {
    view.updateFrameTimer();
    
    switch( state )
    {
      case STATE_FADE_OUT:
      {
        // Each state turns frame time into a step at its own rate, clamped to 0..255 so no fade or
        // scroll runs backwards.
        int step = view.tickAccumulator.accumulate( view.averageFrameTime, 5 );
        
        if( step < 0 )
          step = 0;
        
        if( step > 255 )
          step = 255;
        
        if( fadeOut( view.screenBuffer, step ) )
          state = STATE_LOGO_FADE_IN;
      }
      break;
        
      case STATE_LOGO_FADE_IN:
      {
        int step = view.tickAccumulator.accumulate( view.averageFrameTime, 20 );
        
        if( step < 0 )
          step = 0;
        
        if( step > 255 )
          step = 255;
        
        if( fadeInLogo( view.screenBuffer, step ) )
          state = STATE_CREDITS_SCROLL;
      }
      break;
      
      case STATE_CREDITS_SCROLL:
      {
        int step = view.tickAccumulator.accumulate( view.averageFrameTime, 50 );
        
        if( step < 0 )
          step = 0;
        
        if( step > 255 )
          step = 255;
        
        if( scrollCredits( view.screenBuffer, step ) )
        {
          fadeAmount = 0;
          state = STATE_CREDITS_FADE_OUT;
        }
      }
      break;
      
      // No break ends this case, so each frame also runs the STATE_FINAL_FADE_OUT code: the screen
      // keeps fading while timer counts, and that fade can call finish() before timer passes 200.
      case STATE_CREDITS_FADE_OUT:
      {
        int step = view.tickAccumulator.accumulate( view.averageFrameTime, 10 );
        
        if( step < 0 )
          step = 0;
        
        if( step > 255 )
          step = 255;
        
        if( timer > 200 )
          state = STATE_FINAL_FADE_OUT;
        
        timer += step;
      }
      
      case STATE_FINAL_FADE_OUT:
      {
        int step = view.tickAccumulator.accumulate( view.averageFrameTime, 25 );
        
        if( step < 0 )
          step = 0;
        
        if( step > 255 )
          step = 255;
        
        if( fadeOut( view.screenBuffer, step ) )
          finish();
      }
      break;
      
      case STATE_GAME_OVER_SHOW:
        // Drawn once at (160, 112) plus the frame offset; the waiting state then leaves the buffer
        // as it is.
        gameOverSprite.blit( view.screenBuffer, DrawCommandQueue.spriteTypes[ 1 ], 160 + gameOverOffset.x, 112 + gameOverOffset.y, 0 );
        state = STATE_GAME_OVER_WAIT;
        break;
      
      case STATE_GAME_OVER_WAIT:
      {
        int step = view.tickAccumulator.accumulate( view.averageFrameTime, 10 );
        
        // This step is not clamped; the fade to black begins once countdown falls below 0.
        countdown -= step;
        
        if( countdown < 0 )
          state = STATE_FADE_OUT;
      }
      break;
    }
    
    view.drawScreenBuffer( gg );
  }

  // Scrolls the buffer up by step rows and draws the next credit rows at the bottom.
  public boolean scrollCredits( PixelBuffer buffer, int step )
  {
    int width = buffer.width, height = buffer.height, dstPtr;

    // A zero step leaves both the buffer and creditsLine unchanged.
    if( step == 0 )
      return false;
    
    // Rows from step onward move up by step rows and the bottom step rows are then set to 0; for a
    // 240-row buffer and step 3, rows 3..239 become 0..236 and rows 237..239 are cleared.
    System.arraycopy( buffer.pixels, step * width, buffer.pixels, 0, width * ( height - step ) );
    
    dstPtr = width * ( height - step );

    while( dstPtr < width * height )
    {
      buffer.pixels[ dstPtr ] = 0;
      dstPtr++;
    }
    
    int y = height - step;
    
    // One credit pixel row is drawn into each cleared row, advancing creditsLine every time, so
    // text comes in at the same speed as the scroll.
    for( int i = 0 ; i != step ; i++ )
    {
      if( drawCreditLine( buffer, y ) )
        return true;
      
      creditsLine++;
      y++;
    }
    
    return false;
  }
  
  public boolean fadeInLogo( PixelBuffer buffer, int step )
  {
    int r, g, b, col, alpha, destPtr, sourcePtr, mul, dy = 0, y = logoOffset;
    int[] dest = buffer.pixels, source = logoSprite.pixels;
    
    // Past the logo height every call redraws the whole logo.
    if( logoOffset > logoSprite.height )
      y = logoSprite.height;
    
    // mul is brightness added to the lowest drawn row and falls by 16 per row upward, clamped at
    // 0, so new rows start near white and settle to the logo colours; with logoOffset 40 the rows
    // get 215, 199, 183 and so on.
    mul = 255 - logoOffset;

    destPtr = ( ( buffer.width - logoSprite.width ) >> 1 ) + ( ( ( ( buffer.height - logoSprite.height ) >> 1 ) + y ) ) * buffer.width;
    
    // Rows are drawn bottom-up; after each row destPtr steps back one buffer row plus the logo
    // width to reach the start of the row above.
    while( y-- > dy )
    {
      if( mul < 0 )
        mul = 0;
      
      sourcePtr = y * logoSprite.width;
      
      for( int x = 0 ; x != logoSprite.width ; x++ )
      {
        col = source[ sourcePtr++ ];
        alpha = ( col >> 24 ) & 0xFF;
        
        if( alpha == 0 )
        {
          destPtr++;
          continue;
        }

        g = ( col >> 8 ) & 0xFF;
        b = col & 0xFF;
        r = ( ( col >> 16 ) & 0xFF ) + mul;

        if( r > 255 )
          r = 255;
        
        g += mul;
        
        if( g > 255 )
          g = 255;
        
        b += mul;
        
        if( b > 255 )
          b = 255;
        
        // The brightened colour is scaled by alpha/256 onto black rather than mixed with the
        // buffer: r 100 with mul 200 caps at 255, and alpha 128 then gives 127.
        dest[ destPtr++ ] = ( ( r * alpha ) >> 8 ) << 16 | ( ( g * alpha ) >> 8 ) << 8 | ( ( b * alpha ) >> 8 );
      }
      
      destPtr -= buffer.width + logoSprite.width;
      mul -= 16;
    }
    
    logoOffset += step;
    
    // Done once logoOffset reaches the height plus 100, which holds the full logo on screen for a
    // while.
    if( logoOffset < logoSprite.height + 100 )
      return false;
    
    return true;
  }
  
  public boolean mouseDown( Event event, int x, int y )
  {
    // Any mouse press skips the rest of the sequence, as any key does below.
    finish();
    return true;
  }
  
  public boolean keyDown( Event e, int key )
  {
    finish();
    return true;
  }
};
