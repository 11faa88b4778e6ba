/**
 * Plain holder of option state fields.
 */
public final class OptionFlags {
   public boolean active;
   public boolean visible;
   public boolean paused;
   public boolean dirty;
   public boolean finished;
   public int count;
}
