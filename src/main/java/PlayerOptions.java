/**
 * Plain holder of a falling item's state: whether it has landed, was missed or caught, and the
 * ticks of its splat or catch; same fields and defaults as GameOptions.
 */
public final class PlayerOptions {
	public boolean landed;
	public boolean missed;
	public boolean caught;
	public int ticks;
}
