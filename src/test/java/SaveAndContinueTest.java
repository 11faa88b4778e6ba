/*
 * Plays stage 1 with the basket under the middle perch until level-up, then leaves through MENU.
 * Checks the saved "score,stage,lives" text. CONTINUE then restores those values into a stage 2
 * game and uses up the save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveAndContinueTest {

    @Test
    public void menuOnTheLevelUpScreenSavesTheGameAndContinueRestoresItOnce() throws Exception {
        GameScreen.startAtMenu();
        HenGame game = GameScreen.play();
        GameScreen.layFromMiddlePerch(game);
        GameScreen.moveBasketTo(game, 90);
        // The 10000-frame cap turns a stage that never ends into a failure instead of an endless
        // loop.
        for (int frame = 0; !HenGame.levelUp; frame++) {
            assertTrue("stage 1 ends", frame < 10000);
            GameScreen.frame();
        }
        int score = HenGame.score;
        int lives = GameConfig.lives;
        assertEquals(2, GameConfig.currentStage);
        assertTrue(lives > 0);

        GameScreen.press(GameScreen.RIGHT_SOFT);
        assertEquals("MENU returns to the main menu", 0, EggCatcherCanvas.screenState);
        // With a score of 120 and 9 lives, for example, the save reads "120,2,9".
        assertEquals(score + ",2," + lives, SaveManager.loadGame());

        GameScreen.press(GameScreen.FIRE);
        assertEquals("START offers NEW GAME / CONTINUE", 8, EggCatcherCanvas.screenState);
        // State 8 offers NEW GAME and CONTINUE, and DOWN moves to CONTINUE.
        GameScreen.press(GameScreen.DOWN);
        game = GameScreen.play();
        assertEquals(score, HenGame.score);
        assertEquals(2, GameConfig.currentStage);
        assertEquals(lives, GameConfig.lives);
        assertEquals("stage 2 has four hens", 4, game.hens.length);
        assertNull("the save is used once", SaveManager.loadGame());
    }
}
