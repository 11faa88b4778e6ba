/*
 * Checks SaveManager's rules through the game, with one menu session shared by all three tests. A
 * save that is not three numbers leaves a fresh stage-1 game. The newest of several saves is the
 * one CONTINUE uses. saveScore keeps six scores. Tests that enter a game quit back to the menu so
 * the next one starts from row 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class SavedGameRulesTest {

    @BeforeClass
    public static void startAtMenu() throws Exception {
        GameScreen.startAtMenu();
    }

    @Test
    public void aMalformedSaveLeavesTheFreshGameAsItIs() throws Exception {
        // "120" has too few fields and "abc,2,3" has a non-number, so neither may change the fresh
        // values 0, 1 and 15 or the three hens.
        for (String save : new String[] {"120", "abc,2,3"}) {
            new SaveManager().saveGame(save);
            GameScreen.press(GameScreen.FIRE);
            assertEquals(8, EggCatcherCanvas.screenState);
            GameScreen.press(GameScreen.DOWN);
            HenGame game = GameScreen.play();
            assertEquals(save, 0, HenGame.score);
            assertEquals(save, 1, GameConfig.currentStage);
            assertEquals(save, 15, GameConfig.lives);
            assertEquals(save, 3, game.hens.length);
            // Even a rejected save is gone once CONTINUE has read it.
            assertNull(save, SaveManager.loadGame());
            quitToTheMenu();
        }
    }

    @Test
    public void continueRestoresTheNewestOfSeveralSaves() throws Exception {
        SaveManager saves = new SaveManager();
        for (String save : new String[] {"10,2,3", "20,2,4", "30,3,5"}) {
            saves.saveGame(save);
        }
        GameScreen.press(GameScreen.FIRE);
        GameScreen.press(GameScreen.DOWN);
        GameScreen.play();
        assertEquals(30, HenGame.score);
        assertEquals(3, GameConfig.currentStage);
        assertEquals(5, GameConfig.lives);
        quitToTheMenu();
    }

    private static void quitToTheMenu() throws Exception {
        // RIGHT_SOFT leaves play, four downs reach row 4, FIRE opens the quit dialog and LEFT_SOFT
        // answers Yes.
        GameScreen.press(GameScreen.RIGHT_SOFT);
        for (int row = 0; row < 4; row++) {
            GameScreen.press(GameScreen.DOWN);
        }
        GameScreen.press(GameScreen.FIRE);
        GameScreen.press(GameScreen.LEFT_SOFT);
        assertEquals("quit to the menu", 0, EggCatcherCanvas.screenState);
    }

    @Test
    public void saveScoreKeepsSixRecordsAndOverwritesTheLast() throws Exception {
        SaveManager saves = new SaveManager();
        for (int score = 1; score <= 8; score++) {
            saves.saveScore("" + score);
        }
        // The assertions encode this: scores 1 to 5 fill the first five slots, and 6, 7 and 8 each
        // overwrite the sixth, which ends as "8".
        List<String> scores = GameScreen.savedScores();
        assertEquals(6, scores.size());
        assertEquals("5", scores.get(4));
        assertEquals("8", scores.get(5));
    }
}
