/*
 * Checks two startApp calls on WRAPPER. One is made while the sign-in page shows, and it must keep
 * that page up and the game canvas hidden. The other is made after another screen has taken the
 * display from the game, and it must show the game canvas again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartTest {

    @Test
    public void wrapperRunsTheAdSessionFirstAndLaterStartsResumeTheGame() throws Exception {
        StandIn.start();
        Host.start("WRAPPER");
        Host.waitFor("the sign-in page", () -> "Welcome".equals(AdSession.title()));
        WRAPPER wrapper = (WRAPPER) Host.midlet;
        wrapper.startApp();
        assertEquals("a start during the ad session leaves it be", "Welcome", AdSession.title());
        assertFalse(GameMidlet.gameCanvas.isShown());

        Host.press("Continue");
        AdSession.atStartPage();
        EggCatcherCanvas canvas = AdSession.toGame();
        // Setting a Form as current takes the display from the game canvas, as an incoming call
        // would.
        Display.getDisplay(wrapper).setCurrent(new Form("Incoming call"));
        Host.waitFor("the call", () -> !canvas.isShown());
        wrapper.startApp();
        Host.waitFor("the game again", canvas::isShown);
    }
}
