import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ImageItem;

import org.junit.Test;

public class AdsBeforePlayTest {

    @Test
    public void startGameFetchesAndCachesTheAdsAndShowsThemBeforeTheGame() throws Exception {
        AdSession.signIn();
        Host.press("Start Game");
        StandIn.waitForLine("ad feed for subid 100001");
        AdForm ad = AdSession.read("Continue");
        String first = ad.getTitle();
        assertTrue(first, first.matches("Fresh eggs|Golden offer"));
        ImageItem image = Host.item(ad, ImageItem.class, null);
        assertEquals("the image decoded from the feed", 48, image.getImage().getWidth());
        assertNotNull(Host.command(ad, "Lobby"));
        assertNotNull(Host.command(ad, "Call"));
        // Record 1 has one character per ad before play and record 2 one per exit ad, as the
        // messages state.
        assertEquals("two ads before play, one for the exit", 2, Host.record("AdCacheTOC", 1).length());
        assertEquals(1, Host.record("AdCacheTOC", 2).length());
        StandIn.waitForLine("reports: ");

        Host.press("Continue");
        AdSession.read("Goto Game");
        assertNotEquals(first, ad.getTitle());
        assertTrue(ad.getTitle(), ad.getTitle().matches("Fresh eggs|Golden offer"));
        Host.press("Goto Game");
        String events = Host.record("AdCacheTOC", 3);
        // Each showing logs one trans_id event whose id ends in 03, followed by '@' and a number.
        assertTrue(events, events.matches("trans_id=\\d03@\\d+&trans_id=\\d03@\\d+"));
        GameScreen.atMenu();

        AdFetcher.startRefreshIfDue(ad, true);
        String sent = StandIn.waitForLine("events: [trans_id=");
        assertTrue("the next feed request sends them: " + sent, sent.endsWith(events.replace("&", ", ") + "]"));
        // fetchThread goes back to null once the fetch has finished, which is when the new feed is
        // cached.
        Host.waitFor("the next feed", () -> AdFetcher.fetchThread == null);
        assertEquals("the next feed is cached, images and all", 2, Host.record("AdCacheTOC", 1).length());
    }
}
