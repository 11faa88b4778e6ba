/*
 * After signing in and reaching the game menu, choosing exit with UP then FIRE shows the "See you
 * soon" ad, and pressing its Exit ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitShowsTheEndAdAndItsExitEndsTheMidlet() throws Exception {
        AdSession.signIn();
        AdSession.toGame();
        GameScreen.press(GameScreen.UP);
        GameScreen.press(GameScreen.FIRE);
        assertEquals("See you soon", AdSession.read("Exit").getTitle());
        Host.press("Exit");
        Host.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Host.midlet) == null);
    }
}
