/*
 * Signs in once for the class, plays each game to game over and answers the ScoreSubmitList that
 * follows. Yes uploads the score to the StandIn server and returns to the menu. With bad
 * credentials the upload shows an alert, the list is retitled "Retry?" and No goes back to the
 * menu. The hovrauth record is swapped and restored in a finally block, so the signed-in
 * credentials survive for the other test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreSubmitTest {

    @BeforeClass
    public static void signInAndPlay() throws Exception {
        AdSession.signIn();
        AdSession.toGame();
    }

    @Test
    public void yesAtGameOverUploadsTheScoreAndReturnsToTheMenu() throws Exception {
        ScoreSubmitList upload = playToGameOver();
        answer(upload, 0);
        // The StandIn server logs each accepted score, so this line shows that the score, name and
        // game id all arrived.
        StandIn.waitForLine("score " + HenGame.score + " for Player1 in game 18920070717220005");
        Host.waitFor("the menu", () -> GameScreen.canvas.isShown() && EggCatcherCanvas.screenState == 0);
    }

    @Test
    public void aRefusedScoreShowsAnAlertAndAsksRetryAndNoReturnsToTheMenu() throws Exception {
        String signedIn = Host.record("hovrauth", 1);
        // "999, x" keeps the "subid, hash" shape, but the server rejects the player as unknown.
        storeCredentials("999, x");
        try {
            ScoreSubmitList upload = playToGameOver();
            answer(upload, 0);
            Host.waitFor("the alert", () -> Host.current() instanceof Alert);
            assertEquals("Error uploading scores: Unknown player, please sign in again.",
                    ((Alert) Host.current()).getString());
            assertEquals("Retry?", upload.getTitle());
            // The list is made current again before No is picked.
            Display.getDisplay(Host.midlet).setCurrent(upload);
            answer(upload, 1);
            Host.waitFor("the menu", () -> GameScreen.canvas.isShown() && EggCatcherCanvas.screenState == 0);
        } finally {
            storeCredentials(signedIn);
        }
    }

    private static void storeCredentials(String credentials) throws Exception {
        RecordStore auth = RecordStore.openRecordStore("hovrauth", false);
        // Record 1 is overwritten in place, keeping the id that Host.record reads.
        auth.setRecord(1, credentials.getBytes(), 0, credentials.length());
        auth.closeRecordStore();
    }

    /** START, and a game that loses its last life; the score is kept and the upload list asks. */
    private static ScoreSubmitList playToGameOver() throws Exception {
        HenGame game = GameScreen.play();
        GameScreen.layFromMiddlePerch(game);
        // With the basket at 0 and one life left, the first miss from the middle perch ends the
        // game.
        game.basketX = 0;
        GameConfig.lives = 1;
        for (int frame = 0; !HenGame.gameOver; frame++) {
            // The 2000-frame cap makes a game that never ends fail the test instead of hanging it.
            assertTrue("the last life goes", frame < 2000);
            GameScreen.frame();
        }
        GameScreen.frame();
        Host.waitFor("the upload list", () -> Host.current() == HenGame.scoreScreen);
        java.util.List<String> scores = GameScreen.savedScores();
        // The newest saved score equals the final score, so the score is kept locally whichever
        // answer follows.
        assertEquals("" + HenGame.score, scores.get(scores.size() - 1));
        return HenGame.scoreScreen;
    }

    /** Picks Yes (0) or No (1) in the list, as the phone's select does. */
    private static void answer(ScoreSubmitList upload, int choice) {
        upload.setSelectedIndex(choice, true);
        // An implicit List reports a selection as SELECT_COMMAND, so the call is made by hand with
        // that command.
        upload.commandAction(List.SELECT_COMMAND, upload);
    }
}
