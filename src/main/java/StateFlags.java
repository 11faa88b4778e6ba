/**
 * Plain holder of flags and a counter.
 */
public final class StateFlags {

    public boolean enabled;

    public boolean visible;

    public boolean changed;

    public int count;

}
