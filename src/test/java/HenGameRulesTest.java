/*
 * Plays the hen game frame by frame on a canvas started once for the class. Each test takes a
 * fresh HenGame from newSession and often makes every drop fall from the middle perch, so that
 * placing basketX decides a catch or a miss. Helpers jump stepCounter to a wanted step or stage
 * and read scores, lives and basket pixels after each drop. The tests cover the drop tables, stage
 * changes and the win at step 60, losing with the last life, and what each kind scores or costs.
 * They also check the cracked basket and how it is mended.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class HenGameRulesTest {

    /**
     * These codes are the ones GameScreen.kindOfStep returns.
     */
    private static final int LIFE = -1, EGG = 0, WASTE = 1, GOLDEN_EGG = 2, CHICK = 3;
    /**
     * Corner pixel colours of the basket as painted, used to tell whether it is cracked.
     */
    private static final int PLAIN_BASKET = 0x966432, CRACKED_BASKET = 0x5a3c1e;

    @BeforeClass
    public static void startAtMenu() throws Exception {
        GameScreen.startAtMenu();
    }

    @Test
    public void eachStageDropsOneLifeAtItsStepAndItsCountsOfKindsOnUniqueSteps() throws Exception {
        HenGame game = GameScreen.newSession();
        // The kind counts add up to 41, 51 and 61, so each table's steps are exactly 1 to its
        // length, each used once.
        assertDropTable(game.levelOneKeys, game.levelOneKinds, 31, new int[] {1, 20, 20, 0, 0});
        assertDropTable(game.levelTwoKeys, game.levelTwoKinds, 36, new int[] {1, 20, 20, 10, 0});
        assertDropTable(game.levelThreeKeys, game.levelThreeKinds, 41, new int[] {1, 20, 20, 10, 10});
    }

    /** counts: lives, eggs, waste, golden eggs, chicks. */
    private static void assertDropTable(int[] keys, int[] kinds, int lifeStep, int[] counts) {
        assertEquals(LIFE, kinds[0]);
        assertEquals(lifeStep, keys[0]);
        int[] found = new int[5];
        Set<Integer> steps = new HashSet<Integer>();
        for (int i = 0; i < keys.length; i++) {
            // Adding 1 maps the kinds -1 to 3 onto indexes 0 to 4.
            found[kinds[i] + 1]++;
            assertTrue("step " + keys[i] + " in range", keys[i] >= 1 && keys[i] <= keys.length);
            assertTrue("step " + keys[i] + " once", steps.add(keys[i]));
        }
        assertEquals(counts[0], found[0]);
        assertEquals(counts[1], found[EGG + 1]);
        assertEquals(counts[2], found[WASTE + 1]);
        assertEquals(counts[3], found[GOLDEN_EGG + 1]);
        assertEquals(counts[4], found[CHICK + 1]);
    }

    @Test
    public void stagesAdvanceAfterSteps40And50AndTheThirdIsWonAt60() throws Exception {
        HenGame game = GameScreen.newSession();
        GameScreen.layFromMiddlePerch(game);
        reachStep(game, 40);
        assertTrue(HenGame.levelUp);
        assertEquals(2, GameConfig.currentStage);
        // Stage 2 has 4 hens and stage 3 has 5, matching slotCount = stage + 2 in enterStage.
        assertEquals(4, game.hens.length);

        continueAfterLevelUp();
        reachStep(game, 50);
        assertTrue(HenGame.levelUp);
        assertEquals(3, GameConfig.currentStage);
        assertEquals(5, game.hens.length);

        continueAfterLevelUp();
        reachStep(game, 60);
        assertTrue(HenGame.gameOver);
        assertTrue(HenGame.wonGame);
        assertFalse(HenGame.lostGame);
    }

    /** Lets the drop in hand end, plays on from the step before the given one, and plays that step's drop out. */
    private static void reachStep(HenGame game, int step) {
        GameScreen.endDrop(game);
        // Setting the counter one below the step makes the next drop that starts be that step.
        game.stepCounter = step - 1;
        GameScreen.frames(3);
        GameScreen.endDrop(game);
        GameScreen.frame();
    }

    /** What CONTINUE's loading step does to the game. */
    private static void continueAfterLevelUp() {
        // Setting exitRequested and then painting a frame clears levelUp, as CONTINUE's loading
        // step does.
        EggCatcherCanvas.exitRequested = true;
        GameScreen.frame();
        assertFalse(HenGame.levelUp);
    }

    @Test
    public void theGameIsLostWithTheLastLifeAndItsScoreIsKept() throws Exception {
        HenGame game = GameScreen.newSession();
        GameScreen.layFromMiddlePerch(game);
        HenGame.score = 35;
        GameConfig.lives = 1;
        // The basket is left where a new game puts it, and the drop costs the last life.
        GameScreen.dropNext(game, EGG);
        assertEquals(0, GameConfig.lives);
        GameScreen.frames(2);
        assertTrue(HenGame.gameOver);
        assertTrue(HenGame.lostGame);
        assertTrue("the upload list asks", Host.current() instanceof ScoreSubmitList);

        List<String> scores = GameScreen.savedScores();
        // The kept score is 32, three below the 35 set before the drop.
        assertEquals("32", scores.get(scores.size() - 1));
    }

    @Test
    public void wasteGoldenEggsAndChicksScoreAndCostAsTheStageSays() throws Exception {
        HenGame game = GameScreen.newSession();
        GameScreen.layFromMiddlePerch(game);
        // The middle perch stands at x 102 in stage 1, 78 in stage 2 and 64 in stage 3; the basket
        // is put under it or away from it between drops.
        game.basketX = 90;
        for (int catches = 1; catches <= 4; catches++) {
            // With the basket at 90 every waste is caught, and only the fourth catch also takes a
            // life.
            assertArrayEquals("caught waste costs 3 in stage 1, and a life on every fourth catch",
                    new int[] {-3, catches == 4 ? -1 : 0}, GameScreen.dropNext(game, WASTE));
        }

        enterStage(game, 2);
        game.basketX = 60;
        assertArrayEquals("a caught golden egg scores 15 in stage 2",
                new int[] {15, 0}, GameScreen.dropNext(game, GOLDEN_EGG));
        game.basketX = 0;
        assertArrayEquals("a missed golden egg costs two lives",
                new int[] {0, -2}, GameScreen.dropNext(game, GOLDEN_EGG));

        enterStage(game, 3);
        game.basketX = 45;
        assertArrayEquals("a caught chick scores 10", new int[] {10, 0}, GameScreen.dropNext(game, CHICK));
        game.basketX = 120;
        assertArrayEquals("a missed chick costs two lives", new int[] {0, -2}, GameScreen.dropNext(game, CHICK));
        // The basket is still at 120, so this golden egg is missed. A miss costs two lives, but
        // lives stop at 0.
        GameConfig.lives = 1;
        GameScreen.dropNext(game, GOLDEN_EGG);
        assertEquals("the last life goes, no more", 0, GameConfig.lives);
    }

    /** Moves the game to a stage as a restored save does. */
    private static void enterStage(HenGame game, int stage) {
        GameConfig.currentStage = stage;
        // Stage 1 has 3 perches; layoutSlots moves the perches, which is why the middle one stands
        // at a different x in each stage.
        game.slotCount = stage + 2;
        game.layoutSlots();
    }

    @Test
    public void threeEggsCaughtInARowMendTheCrackedBasket() throws Exception {
        HenGame game = GameScreen.newSession();
        // One frame must be painted before basketColour can read the basket.
        GameScreen.frame();
        assertEquals(PLAIN_BASKET, GameScreen.basketColour(game));
        GameScreen.layFromMiddlePerch(game);
        game.basketX = 90;
        GameScreen.dropNext(game, WASTE);
        assertEquals("caught waste cracks the basket", CRACKED_BASKET, GameScreen.basketColour(game));

        GameScreen.dropNext(game, EGG);
        GameScreen.dropNext(game, EGG);
        game.basketX = 0;
        // With the basket at 0 this egg is missed, which resets the run after two catches.
        GameScreen.dropNext(game, EGG);
        game.basketX = 90;
        GameScreen.dropNext(game, EGG);
        GameScreen.dropNext(game, EGG);
        // Two catches since the miss are not yet enough.
        assertEquals("a miss breaks the run", CRACKED_BASKET, GameScreen.basketColour(game));
        GameScreen.dropNext(game, EGG);
        assertEquals(PLAIN_BASKET, GameScreen.basketColour(game));
    }
}
