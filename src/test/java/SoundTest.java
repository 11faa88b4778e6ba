/*
 * Toggles the SOUND row, row 1 of the menu, twice. Each time it checks canvas.musicOn, the drawn
 * label, and GameMidlet's private static musicPlayer read by reflection: on starts a Player, and
 * off closes it and clears the field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    @Test
    public void theSoundRowStartsAndStopsTheLoopingMusic() throws Exception {
        EggCatcherCanvas canvas = GameScreen.startAtMenu();
        LargeFont labels = canvas.labelRenderer;
        GameScreen.press(GameScreen.DOWN);
        GameScreen.frame();
        assertFalse(canvas.musicOn);
        assertEquals(labels.measureWidth("SOUND OFF"), GameScreen.menuLabelWidth(1));

        GameScreen.press(GameScreen.FIRE);
        assertTrue(canvas.musicOn);
        GameScreen.frame();
        assertEquals(labels.measureWidth("SOUND ON"), GameScreen.menuLabelWidth(1));
        // The Player is held here so its state can still be checked after the field is cleared.
        Player music = musicPlayer();
        assertEquals(Player.STARTED, music.getState());

        GameScreen.press(GameScreen.FIRE);
        assertFalse(canvas.musicOn);
        GameScreen.frame();
        assertEquals(labels.measureWidth("SOUND OFF"), GameScreen.menuLabelWidth(1));
        // The kept Player must report CLOSED and the field must be null.
        assertEquals(Player.CLOSED, music.getState());
        assertNull(musicPlayer());
    }

    private static Player musicPlayer() throws Exception {
        Field field = GameMidlet.class.getDeclaredField("musicPlayer");
        field.setAccessible(true);
        return (Player) field.get(null);
    }
}
