import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Drives the game canvas the way the host does: key codes of MicroEmulator's default device, and
 * paint on an image's Graphics, one call a frame. The host paints the canvas too, whenever it is
 * asked to repaint, so each step first lets the host's pending paint finish.
 */
final class GameScreen {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /** font_18.png's colour, the menu labels' glyphs. */
    static final int LABEL_COLOUR = 0x000078;

    static EggCatcherCanvas canvas;
    static Image screen;

    /** Starts GameMidlet in the host, which paints the two splash screens until the main menu opens. */
    static EggCatcherCanvas startAtMenu() throws Exception {
        Host.start("GameMidlet");
        return atMenu();
    }

    /**
     * Waits, once the game's canvas is shown, until its splash screens have led to the menu. A
     * splash timer fires 2.5 s after the paint that set it, and this host may paint a splash again
     * before its timer moves the screen on; so the menu counts as open once it has stayed open for
     * longer than that.
     */
    static EggCatcherCanvas atMenu() throws Exception {
        canvas = GameMidlet.gameCanvas;
        Host.waitFor("the game", () -> Host.current() == canvas);
        // The image has the canvas's size, so a pixel's index is y * width + x, as in colour.
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // screenState 10 is the second splash and 0 is the main menu.
        Host.waitFor("the second splash screen", () -> EggCatcherCanvas.screenState == 10);
        do {
            Host.waitFor("the main menu", () -> EggCatcherCanvas.screenState == 0);
            // 2600 ms is 100 ms past the 2.5 s splash timer. If the state is still 0 after that,
            // no splash was pending.
            Thread.sleep(2600);
        } while (EggCatcherCanvas.screenState != 0);
        return canvas;
    }

    static Image frame() {
        // The host's pending paint runs first, so the two paints on the canvas do not interleave.
        canvas.serviceRepaints();
        canvas.paint(screen.getGraphics());
        return screen;
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Presses a key on the canvas once the host shows it, so that the repaint the key asks for comes. */
    static void press(int key) throws Exception {
        // A key pressed before the canvas is shown would get no repaint.
        Host.waitFor("the canvas", canvas::isShown);
        canvas.serviceRepaints();
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        canvas.serviceRepaints();
    }

    /** Holds a key down for some frames, as a player does to move the basket. */
    static void hold(int key, int frameCount) {
        canvas.serviceRepaints();
        canvas.keyPressed(key);
        frames(frameCount);
        canvas.keyReleased(key);
    }

    static void moveBasketTo(HenGame game, int x) {
        // This ends with basketX in x..x+5. The second loop only runs if a right step went past
        // x+5.
        while (game.basketX < x) {
            hold(RIGHT, 1);
        }
        while (game.basketX > x + 5) {
            hold(LEFT, 1);
        }
    }

    /** Lays every drop from the middle perch and starts no chick drop: the game asks it for no other number. */
    static void layFromMiddlePerch(HenGame game) {
        game.random = new Random() {
            public int nextInt() {
                return 1;
            }
        };
    }

    /** Paints frames until the hen's drop for the given step has started. */
    static void playUntilStep(HenGame game, int step) {
        for (int i = 0; game.stepCounter < step; i++) {
            // The bound is 200 frames per step; for example, step 40 allows 8000 frames.
            if (i > 200 * step) {
                throw new AssertionError("step " + step + " never came; the game is at " + game.stepCounter);
            }
            frame();
        }
    }

    /** Paints frames until the drop in hand has ended and the next step has started. */
    static void playStep(HenGame game) {
        playUntilStep(game, game.stepCounter + 1);
    }

    /** The kind a step of the current stage drops: -1 life, 0 egg, 1 waste, 2 golden egg, 3 chick. */
    static int kindOfStep(HenGame game, int step) {
        // Stage 1, stage 2, and any other stage use the third table.
        int[] keys = GameConfig.currentStage == 1 ? game.levelOneKeys
                : GameConfig.currentStage == 2 ? game.levelTwoKeys : game.levelThreeKeys;
        int[] kinds = GameConfig.currentStage == 1 ? game.levelOneKinds
                : GameConfig.currentStage == 2 ? game.levelTwoKinds : game.levelThreeKinds;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == step) {
                return kinds[i];
            }
        }
        // A step that is not in the table counts as an egg.
        return 0;
    }

    /** The first step after the current one that drops the kind. */
    static int nextStepOfKind(HenGame game, int kind) {
        // The kind must occur at a later step of this stage's table, or this loop never ends.
        // Stage 1, for instance, has no chicks.
        int step = game.stepCounter + 1;
        while (kindOfStep(game, step) != kind) {
            step++;
        }
        return step;
    }

    /**
     * Lets the drop in hand end, then plays the next step that drops the kind to the end of its
     * drop, and returns the change in score and in lives that this drop made.
     */
    static int[] dropNext(HenGame game, int kind) {
        endDrop(game);
        int score = HenGame.score;
        int lives = GameConfig.lives;
        // Set one short so that playStep plays exactly that step.
        game.stepCounter = nextStepOfKind(game, kind) - 1;
        playStep(game);
        endDrop(game);
        // These are deltas. For example, a caught golden egg in stage 2 gives {15, 0}.
        return new int[] {HenGame.score - score, GameConfig.lives - lives};
    }

    static void endDrop(HenGame game) {
        // This also stops on gameOver, since the drop may have ended the game.
        for (int i = 0; game.henState.active && !HenGame.gameOver; i++) {
            if (i > 500) {
                throw new AssertionError("the drop never ended");
            }
            frame();
        }
    }

    /** The colour of the basket's corner on the last frame painted. */
    static int basketColour(HenGame game) throws Exception {
        int basketHeight = Image.createImage("/box2.png").getHeight();
        // The basket's top is taken as 10 px above the bottom edge. The +1 on each axis samples
        // just inside its corner.
        return pixel(game.basketX + 1, canvas.getHeight() - basketHeight - 10 + 1);
    }

    /** The scores SaveManager keeps on the phone, in record order. */
    static List<String> savedScores() throws Exception {
        RecordStore store = RecordStore.openRecordStore("SaveScore", false);
        List<String> scores = new ArrayList<String>();
        // Record ids are read as 1..n, one score per record, each written as a UTF string.
        for (int id = 1; id <= store.getNumRecords(); id++) {
            scores.add(new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF());
        }
        store.closeRecordStore();
        return scores;
    }

    static HenGame session() throws Exception {
        return (HenGame) sessionField().get(canvas);
    }

    /**
     * Puts a new game on the canvas in play, as its loading step does; the canvas comes back first
     * if a score screen took its place, and goes to the menu, as it does after a hide in play.
     */
    static HenGame newSession() throws Exception {
        if (Host.current() != canvas) {
            // Putting the canvas back sends it to the menu; play is then entered by setting
            // screenState.
            Display.getDisplay(Host.midlet).setCurrent(canvas);
            Host.waitFor("the canvas", () -> Host.current() == canvas && EggCatcherCanvas.screenState == 0);
        }
        HenGame game = new HenGame(canvas);
        sessionField().set(canvas, game);
        // 6 is the play state, the same one play() waits for.
        EggCatcherCanvas.screenState = 6;
        return game;
    }

    private static Field sessionField() throws Exception {
        // gameSession is not accessible from here, hence reflection.
        Field field = EggCatcherCanvas.class.getDeclaredField("gameSession");
        field.setAccessible(true);
        return field;
    }

    /**
     * Selects the highlighted START or CONTINUE row, lets the host paint the loading bar until play
     * begins, and then retires the game's own frame loop, as the loop's owner does by clearing
     * gameThread, so that the test paints each frame of play.
     */
    static HenGame play() throws Exception {
        press(FIRE);
        // loadProgress back at 0 with a session in place marks the end of loading.
        Host.waitFor("play", () -> EggCatcherCanvas.screenState == 6 && session() != null && canvas.loadProgress == 0);
        HenGame game = session();
        Thread loop = game.gameThread;
        // gameThread is cleared before the join so the loop can see it and stop. After that, only
        // the test paints frames.
        game.gameThread = null;
        if (loop != null) {
            loop.join();
        }
        return game;
    }

    static int[] pixels() {
        int[] rgb = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        return rgb;
    }

    static int pixel(int x, int y) {
        return colour(pixels(), x, y);
    }

    private static int colour(int[] rgb, int x, int y) {
        // The mask drops alpha, so the value compares with plain RGB constants.
        return rgb[y * screen.getWidth() + x] & 0xffffff;
    }

    /** Width of the label painted on a main menu row, as the canvas lays the rows out. */
    static int menuLabelWidth(int row) {
        // Each row is lineHeight + 4 px below the one before it. The scan runs along top + 1, one
        // line into the glyphs.
        int top = canvas.getWidth() / 2 - EggCatcherCanvas.backgroundImage.getHeight() / 2 + 60
                + (LargeFont.lineHeight + 4) * row + 4;
        int[] rgb = pixels();
        int left = -1, right = -1;
        for (int x = 0; x < screen.getWidth(); x++) {
            if (colour(rgb, x, top + 1) == LABEL_COLOUR) {
                if (left < 0) {
                    left = x;
                }
                right = x;
            }
        }
        // 0 when no pixel on that line has the label colour.
        return left < 0 ? 0 : right - left + 1;
    }
}
