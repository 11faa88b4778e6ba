/**
 * Plain holder of preference state fields.
 */
public final class PreferenceFlags {
   public boolean visible;
   public boolean enabled;
   public boolean selected;
   public int index;
}
