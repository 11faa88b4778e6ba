/**
 * Static stage and lives; each construction resets them to 1 and 15.
 */
public final class GameConfig {
   public static int currentStage;
   public static int lives;

   public GameConfig() {
      currentStage = 1;
      lives = 15;
   }
}
