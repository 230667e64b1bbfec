/*
 * Base for the engine's screens: it keeps the engine and its sprite repository, requires paint,
 * and gives every input callback a default, false for the event methods and nothing for the button
 * ones. Subclasses override only the events they use, as CreditsScene does for key and mouse
 * presses.
 */
import java.awt.Event;
import java.awt.Graphics;

abstract class Scene
{
  GameEngine engine;
  SpriteRepository resources;
  
  public boolean mouseUp( Event event, int x, int y )
  {
    return false;
  }

  public boolean lostFocus( Event event, Object object )
  {
    return false;
  }

  public boolean gotFocus( Event event, Object object )
  {
    return false;
  }

  public boolean mouseExit( Event event, int x, int y )
  {
    return false;
  }

  public boolean keyUp( Event e, int key )
  {
    return false;
  }

  public boolean mouseEnter( Event event, int x, int y )
  {
    return false;
  }
  
  public boolean mouseDown( Event event, int x, int y )
  {
    return false;
  }

  public boolean keyDown( Event e, int key )
  {
    return false;
  }

  public boolean mouseDrag( Event event, int x, int y )
  {
    return false;
  }

  public boolean mouseMove( Event event, int x, int y )
  {
    return false;
  }
  
  Scene( GameEngine engine )
  {
    // The repository is read once here, so engine.spriteRepository must be set before any scene is
    // built.
    this.engine = engine;
    // Each scene's resources come from the engine's spriteRepository.
    resources = engine.spriteRepository;
  }

  abstract void paint( Graphics g );

  public void buttonReleased( int button )
  {
  }

  public void buttonPressed( int button )
  {
  }
};
