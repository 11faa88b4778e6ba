/**
 * Plain holder of a falling item's state, as PlayerOptions; the fields start false and 0 until
 * set.
 */
public final class GameOptions {
	public boolean landed;
	public boolean missed;
	public boolean caught;
	public int ticks;
}
