/*
 * Checks the high-score screen against the StandIn server, with the player signed in and taken to
 * the game once for the class. The first test posts two scores under the stored subid, opens HIGH
 * SCORE from the menu and compares the form's lines. The second test moves the HTTP proxy port so
 * the download fails. Both tests end with Back.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoresTest {

    @BeforeClass
    public static void signInAndPlay() throws Exception {
        AdSession.signIn();
        AdSession.toGame();
    }

    @Test
    public void highScoreListsTheGamesScoresBestFirstAndBackReturnsToTheMenu() throws Exception {
        // Record 1 of hovrauth holds "subid, hash", so the text before the first comma is the
        // subid that the submit form needs.
        String subId = Host.record("hovrauth", 1).split(",")[0];
        for (String score : new String[] {"120", "300"}) {
            assertEquals("ok", StandIn.post("https://highscores.example/Phone/submitscore.asp",
                    "subid=" + subId + "&gameID=18920070717220005&score=" + score));
        }
        // The wait asks for exactly two lines, and 300 is listed above 120 even though it was
        // posted second.
        assertEquals("[1) Player1...300, 2) Player1...120]", openHighScores(2));
        Host.press("Back");
        Host.waitFor("the menu", () -> GameScreen.canvas.isShown() && EggCatcherCanvas.screenState == 0);
    }

    @Test
    public void aFailedDownloadIsShownInTheForm() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // Moving the HTTP proxy off the StandIn port makes the download fail; the finally block
        // restores the port for later tests.
        System.setProperty("http.proxyPort", "9");
        try {
            String shown = openHighScores(1);
            // Only the start of the text is fixed, and the whole list is the assertion message.
            assertEquals(shown, 0, shown.indexOf("[Downloading high scores failed: "));
        } finally {
            System.setProperty("http.proxyPort", port);
            Host.press("Back");
        }
    }

    /** HIGH SCORE from the menu, and the form's lines once it has loaded so many. */
    private static String openHighScores(int lines) throws Exception {
        // Two downs from START put the cursor on HIGH SCORE, and FIRE opens it.
        GameScreen.press(GameScreen.DOWN);
        GameScreen.press(GameScreen.DOWN);
        GameScreen.press(GameScreen.FIRE);
        // A Stop command is taken to mean loading is still going on. Host.command returns null
        // when no command has that label.
        Host.waitFor("the high scores", () -> Host.current() instanceof HighScoreScreen
                && ((Form) Host.current()).size() == lines && Host.command(Host.current(), "Stop") == null);
        List<String> shown = new ArrayList<String>();
        Form form = (Form) Host.current();
        for (int i = 0; i < form.size(); i++) {
            shown.add(Host.text(form.get(i)));
        }
        return shown.toString();
    }
}
