import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class AdBrowserTest {

    @Test
    public void anAdPageOpensItsLinksAndMenuOptionsAndTheLobbysFormsSendTheirFields() throws Exception {
        AdSession.signIn();
        Host.press("Start Game");
        AdForm ad = AdSession.read("Continue");
        String transId = ad.getCurrentAd().transId;

        Host.select(Host.item(ad, ImageItem.class, null));
        Host.select(Host.item(ad, StringItem.class, "Call us"));
        Host.press("Call");
        String events = Host.record("AdCacheTOC", 3);
        // Each logged event pairs the ad's transId or a menu value with '@' and a number, and the
        // events are joined by '&' in the order they were triggered.
        assertTrue(events, events.matches(".*&browse_id=" + transId + "@\\d+&call_id=" + transId + "@\\d+&menuid=\\d2@\\d+"));
        Host.select(Host.item(ad, StringItem.class, "Open the lobby"));
        Form lobby = page("Lobby");
        Host.item(lobby, TextField.class, null).setString("Cy");
        // Index 0 of the choice is sent as level = easy, and the typed "Cy" is sent as player.
        Host.item(lobby, ChoiceGroup.class, null).setSelectedIndex(0, true);
        Host.select(Host.items(lobby, StringItem.class, "Go").get(0));
        assertEquals("[GET, form = seek, level = easy, player = Cy]", texts(page("Received")));
        StandIn.waitForLine("form GET received {form=[seek], level=[easy], player=[Cy]}");

        Host.press("Lobby");
        lobby = page("Lobby");
        // The second form is submitted untouched, so hard and Bob are the values it holds when the
        // reloaded lobby page is read.
        Host.select(Host.items(lobby, StringItem.class, "Go").get(1));
        assertEquals("[POST, form = join, level = hard, player = Bob]", texts(page("Received")));
        StandIn.waitForLine("form POST received {form=[join], level=[hard], player=[Bob]}");
    }

    /** Waits for the page with the title to be loaded and read. */
    private static Form page(String title) throws Exception {
        // The title alone is not enough, because the loader thread may still be adding items;
        // reading before it ends would miss them.
        Host.waitFor("the page " + title, () -> title.equals(AdSession.title()) && !AdUtil.loaderThread.isAlive());
        return (Form) Host.current();
    }

    private static String texts(Form page) {
        List<String> texts = new ArrayList<String>();
        for (StringItem item : Host.items(page, StringItem.class, null)) {
            // The parser makes whitespace-only items for line breaks, so those are skipped to keep
            // the list to visible text.
            if (item.getText().trim().length() > 0) {
                texts.add(item.getText().trim());
            }
        }
        return texts.toString();
    }
}
