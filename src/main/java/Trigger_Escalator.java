/**
 * A stub trigger that always reports active and visible and whose reset does nothing.
 */
class Trigger_Escalator
{
    public boolean isActive()
    {
        return true;
    }

    public boolean isVisible()
    {
        return true;
    }

    public void reset() {}
}
