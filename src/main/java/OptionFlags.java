/**
 * Plain holder of a lane's drop: under way, shown, its perch rising and then sinking, laid, and
 * the kind laid.
 */
public final class OptionFlags {
   public boolean active;
   public boolean visible;
   public boolean rising;
   public boolean sinking;
   public boolean finished;
   public int kind;
}
