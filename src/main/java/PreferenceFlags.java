/**
 * Plain holder of a falling item's state, as PlayerOptions.
 */
public final class PreferenceFlags {
   public boolean landed;
   public boolean missed;
   public boolean caught;
   public int ticks;
}
