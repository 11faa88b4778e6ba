/**
 * Fixed label lists for the main menu, the pause menu and the start choice.
 */
public final class MenuLabels {
   public static final String[] mainMenuItems = new String[]{"START", "SOUND ON", "HIGH SCORE", "HELP", "ABOUT", "EXIT"};
   public static final String[] pauseMenuItems = new String[]{"RESUME", "SOUND OFF", "HIGH SCORE", "HELP", "MENU", "EXIT"};
   public static final String[] startMenuItems = new String[]{"NEW GAME", "CONTINUE"};
}
