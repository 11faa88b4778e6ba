/*
 * Drives the main menu with GameScreen key presses and reads EggCatcherCanvas.screenState. Rows 0
 * to 5 are cursor positions and 85 is the text dialog. Checks wrap-around at both ends, then opens
 * rows 3 and 4 and compares rendered pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class MenuTest {

    @Test
    public void splashScreensOpenTheMenuWhoseCursorWrapsAndWhoseHelpAndAboutScrollAndGoBack() throws Exception {
        GameScreen.startAtMenu();

        GameScreen.press(GameScreen.UP);
        assertEquals("up from START wraps to EXIT", 5, EggCatcherCanvas.screenState);
        GameScreen.press(GameScreen.DOWN);
        assertEquals("down from EXIT wraps to START", 0, EggCatcherCanvas.screenState);

        // Three downs from row 0 reach row 3. Back leaves the cursor there, so one more down
        // reaches row 4.
        GameScreen.press(GameScreen.DOWN);
        GameScreen.press(GameScreen.DOWN);
        GameScreen.press(GameScreen.DOWN);
        assertDialogScrollsAndBackReturnsToRow(3);

        GameScreen.press(GameScreen.DOWN);
        assertDialogScrollsAndBackReturnsToRow(4);
    }

    private static void assertDialogScrollsAndBackReturnsToRow(int row) throws Exception {
        GameScreen.press(GameScreen.FIRE);
        assertEquals(85, EggCatcherCanvas.screenState);
        // A frame is drawn before each snapshot so the pixels show what the last key did.
        GameScreen.frame();
        int[] top = GameScreen.pixels();
        GameScreen.press(GameScreen.DOWN);
        GameScreen.frame();
        assertFalse("down scrolls the text", Arrays.equals(top, GameScreen.pixels()));
        GameScreen.press(GameScreen.UP);
        GameScreen.frame();
        // Up must give back exactly the first picture, not just a different one.
        assertArrayEquals("up scrolls back", top, GameScreen.pixels());
        GameScreen.press(GameScreen.RIGHT_SOFT);
        assertEquals("BACK", row, EggCatcherCanvas.screenState);
    }
}
