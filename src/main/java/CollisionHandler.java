/**
 * Callback whose four fields CollisionSystem fills with both objects and tags before each
 * onCollision call.
 */
abstract class CollisionHandler
{
  public Object       object1;
  public Object       tag1;
  public Object       object2;
  public Object       tag2;
  
  abstract void onCollision();
};
