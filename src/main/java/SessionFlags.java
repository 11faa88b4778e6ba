/**
 * Plain holder of session state fields.
 */
public final class SessionFlags {
   public boolean active;
   public boolean locked;
   public boolean hidden;
   public int slot;
}
