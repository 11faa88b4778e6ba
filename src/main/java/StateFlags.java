/**
 * Plain holder of a falling item's state, as PlayerOptions.
 */
public final class StateFlags {

    public boolean landed;

    public boolean missed;

    public boolean caught;

    public int ticks;

}
