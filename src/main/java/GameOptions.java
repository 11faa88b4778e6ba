/**
 * Plain holder of game settings; the fields start false and 0 until set.
 */
public final class GameOptions {
	public boolean soundOn;
	public boolean vibrateOn;
	public boolean keyRepeat;
	public int level;
}
