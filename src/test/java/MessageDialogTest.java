/*
 * Builds MessageDialog objects on the running game's canvas. Checks where text breaks into lines
 * and where scrolling stops, reading the private static scrollOffset by reflection. One started
 * GameMidlet is shared by both tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class MessageDialogTest {

    private static EggCatcherCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        Host.start("GameMidlet");
        canvas = GameMidlet.gameCanvas;
    }

    @Test
    public void linesBreakAfterAPieceThatWouldPassTheBackgroundWidthAndAtEveryNewline() {
        String text = "ONE TWO\nTHREE, FOUR. FIVE? SIX@SEVEN EIGHT NINE TEN ELEVEN TWELVE THIRTEEN";
        MessageDialog dialog = new MessageDialog(canvas, (GameMidlet) Host.midlet, text);
        // Characters per line: the background width less 14, divided by SmallFont.defaultWidth.
        int widest = (EggCatcherCanvas.backgroundImage.getWidth() - 14) / SmallFont.defaultWidth;
        StringBuffer joined = new StringBuffer();
        int count = 0;
        // The lines array ends at its first null slot, which gives the count.
        for (; dialog.lines[count] != null; count++) {
            assertTrue(dialog.lines[count], dialog.lines[count].length() <= widest);
            joined.append(dialog.lines[count]);
        }
        assertEquals("ONE TWO\n", dialog.lines[0]);
        // The joined lines equal the text plus one trailing space, so breaking drops or reorders
        // nothing.
        assertEquals("every character is kept, in order", text + " ", joined.toString());
        // The newline ends the first line, and the width limit splits the rest into three.
        assertEquals(4, count);
    }

    @Test
    public void scrollingStopsAtTheFirstAndTheLastLine() throws Exception {
        StringBuffer text = new StringBuffer();
        for (int line = 0; line < 20; line++) {
            text.append("LINE\n");
        }
        MessageDialog dialog = new MessageDialog(canvas, (GameMidlet) Host.midlet, text.toString());
        dialog.scrollUp();
        assertEquals(0, scrollOffset());
        for (int i = 0; i < 30; i++) {
            dialog.scrollDown();
        }
        // Lines that fit: the background height less 55, divided by SmallFont.lineHeight.
        int visible = (EggCatcherCanvas.backgroundImage.getHeight() - 55) / SmallFont.lineHeight;
        // Twenty newline-ended pieces count as 21 lines here, so with 10 visible lines the offset
        // would stop at 11.
        assertEquals("the window ends at the last line", 21 - visible, scrollOffset());
        for (int i = 0; i < 30; i++) {
            dialog.scrollUp();
        }
        assertEquals(0, scrollOffset());

        // scrollOffset is static and is already back at 0; scrollDown on text that fits must leave
        // it there.
        new MessageDialog(canvas, (GameMidlet) Host.midlet, "SHORT").scrollDown();
        assertEquals("text that fits does not scroll", 0, scrollOffset());
    }

    private static int scrollOffset() throws Exception {
        Field field = MessageDialog.class.getDeclaredField("scrollOffset");
        field.setAccessible(true);
        // Null is passed because the field is static.
        return field.getInt(null);
    }
}
