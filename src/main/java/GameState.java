public final class GameState {
   /**
    * Shared across the whole game.
    */
   public static int score;
}
