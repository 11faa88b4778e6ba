/*
 * Starts a new game and checks its opening score, stage and lives. Holds LEFT and RIGHT to see the
 * basket clamp at both edges. Then puts the basket under and away from the middle perch to see a
 * catch add 5 and a miss cost 3 points and a life.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest {

    @Test
    public void aNewGameMovesTheBasketWithinItsBoundsAndScoresACatchAndTakesALifeForAMiss() throws Exception {
        GameScreen.startAtMenu();
        HenGame game = GameScreen.play();
        assertEquals(0, HenGame.score);
        assertEquals(1, GameConfig.currentStage);
        assertEquals(15, GameConfig.lives);
        GameScreen.layFromMiddlePerch(game);
        // The basket image width is needed to check that its right edge stays inside the canvas.
        int basketWidth = Image.createImage("/box2.png").getWidth();

        GameScreen.hold(GameScreen.RIGHT, 60);
        int right = game.basketX;
        assertTrue("moved right", right > 40);
        assertTrue("stays on screen", right + basketWidth <= GameScreen.canvas.getWidth());
        // Five more frames against the edge must leave basketX unchanged.
        GameScreen.hold(GameScreen.RIGHT, 5);
        assertEquals("stops at the right edge", right, game.basketX);

        GameScreen.hold(GameScreen.LEFT, 60);
        int left = game.basketX;
        assertTrue("stays on screen", left >= 0 && left < 40);
        GameScreen.hold(GameScreen.LEFT, 5);
        assertEquals("stops at the left edge", left, game.basketX);

        // The middle perch of stage 1 stands at x 102; the basket under it catches.
        GameScreen.moveBasketTo(game, 90);
        // Play to just before the next step of kind 0, then take that one step, so the score and
        // lives read before it show its effect alone.
        GameScreen.playUntilStep(game, GameScreen.nextStepOfKind(game, 0));
        int score = HenGame.score;
        int lives = GameConfig.lives;
        GameScreen.playStep(game);
        assertEquals("a caught egg scores 5 in stage 1", score + 5, HenGame.score);
        assertEquals(lives, GameConfig.lives);

        // At x 0 the basket is far from the perch at 102, so the same kind of step is a miss.
        GameScreen.moveBasketTo(game, 0);
        GameScreen.playUntilStep(game, GameScreen.nextStepOfKind(game, 0));
        score = HenGame.score;
        lives = GameConfig.lives;
        GameScreen.playStep(game);
        assertEquals("a missed egg costs 3 in stage 1", score - 3, HenGame.score);
        assertEquals("and a life", lives - 1, GameConfig.lives);
    }
}
