public final class GameConfig {
   public static int currentStage;
   public static int stageLimit;

   /**
    * Each construction resets the shared static stage values.
    */
   public GameConfig() {
      currentStage = 1;
      stageLimit = 15;
   }
}
