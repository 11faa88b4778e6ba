/**
 * Plain holder of player settings; same fields and defaults as GameOptions.
 */
public final class PlayerOptions {
	public boolean soundOn;
	public boolean vibrateOn;
	public boolean keyRepeat;
	public int level;
}
