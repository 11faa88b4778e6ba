public final class GameState {
   /**
    * The perch of the hen that lays the current drop; shared across the whole game.
    */
   public static int layingSlot;
}
