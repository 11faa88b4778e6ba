/*
 * Hides the canvas behind another Form during play, as a call would, and checks the menu it comes
 * back to. RESUME must continue the same HenGame. MENU and then Yes in the quit dialog must drop
 * the game, so row 0 reads START again. Each label is checked by comparing the width drawn in its
 * row with LargeFont.measureWidth of the word.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseAndQuitTest {

    @Test
    public void leavingPlayOffersResumeWhichGoesBackAndYesInTheQuitDialogEndsTheGame() throws Exception {
        EggCatcherCanvas canvas = GameScreen.startAtMenu();
        HenGame game = GameScreen.play();
        LargeFont labels = canvas.labelRenderer;

        hideAndShowAgain(canvas);
        assertEquals(0, EggCatcherCanvas.screenState);
        assertTrue(canvas.continueAvailable);
        GameScreen.frame();
        assertEquals(labels.measureWidth("RESUME"), GameScreen.menuLabelWidth(0));

        GameScreen.press(GameScreen.FIRE);
        // State 6 is play. The same session object shows that no new game was started.
        assertEquals(6, EggCatcherCanvas.screenState);
        assertSame("the same game goes on", game, GameScreen.session());
        int step = game.stepCounter;
        GameScreen.playStep(game);
        assertEquals(step + 1, game.stepCounter);

        hideAndShowAgain(canvas);
        // Four downs from row 0 reach row 4, which reads MENU while a game is held.
        for (int row = 0; row < 4; row++) {
            GameScreen.press(GameScreen.DOWN);
        }
        GameScreen.frame();
        assertEquals(labels.measureWidth("MENU"), GameScreen.menuLabelWidth(4));
        GameScreen.press(GameScreen.FIRE);
        assertEquals("the quit dialog", 12, EggCatcherCanvas.screenState);
        // LEFT_SOFT answers Yes, which clears continueAvailable and the session.
        GameScreen.press(GameScreen.LEFT_SOFT);
        assertEquals(0, EggCatcherCanvas.screenState);
        assertFalse(canvas.continueAvailable);
        assertNull(GameScreen.session());
        GameScreen.frame();
        assertEquals(labels.measureWidth("START"), GameScreen.menuLabelWidth(0));
    }

    /** Another screen comes up over the game, as an incoming call does, and goes away again. */
    private static void hideAndShowAgain(EggCatcherCanvas canvas) throws Exception {
        Form call = new Form("Incoming call");
        Display.getDisplay(Host.midlet).setCurrent(call);
        // setCurrent may take effect later, so each switch is waited for before the next one.
        Host.waitFor("the other screen", () -> Host.current() == call);
        Display.getDisplay(Host.midlet).setCurrent(canvas);
        Host.waitFor("the canvas again", () -> Host.current() == canvas && EggCatcherCanvas.screenState == 0);
    }
}
