/*
 * Unit tests of the ad cache rules on a host started once for the class: Base64 decoding, URL
 * encoding, reading a feed into the queues, the tries and report ids each showing uses, the cap on
 * kept events, and when a refresh may start. Each feed goes through cacheFeed, which first drops
 * AdCacheTOC and then hands XML to AdUtil.parse with a new AdFetcher, so the feed replaces any
 * earlier one. All tests share one AdForm and set its pendingAds and adsRemaining themselves.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.StringReader;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

public class AdCacheRulesTest {

    /**
     * Shared by every test; tests overwrite its queue and counters rather than build a new form.
     */
    private static AdForm form;

    @BeforeClass
    public static void startHost() throws Exception {
        Host.start("GameMidlet");
        form = new AdForm(Host.midlet);
    }

    /** Caches an ad feed as AdFetcher does with the server's answer, in place of the last one. */
    private static void cacheFeed(String ads) throws Exception {
        // maxreports="5" is the limit that eventsAreKeptUpToTheFeedsLimit checks, and it finds
        // that limit stored in record 9.
        cacheFeed("interval=\"0\" concurrentads=\"3\" showadsimmediately=\"false\" maxreports=\"5\" "
                + "reports=\"false\"", ads);
    }

    private static void cacheFeed(String settings, String ads) throws Exception {
        try {
            // The first run has no store yet, so the not-found exception is expected and ignored.
            RecordStore.deleteRecordStore("AdCacheTOC");
        } catch (RecordStoreNotFoundException none) {
            // no feed yet
        }
        AdUtil.parse(form, new AdFetcher(form, null, null), new StringReader("<Ads " + settings + ">" + ads + "</Ads>"));
    }

    /**
     * The ids value is a comma-separated list of report ids, one used per showing.
     */
    private static String ad(String count, String expiry, String ids, String placement, String text) {
        return "<Ad count=\"" + count + "\" expiry=\"" + expiry + "\" trans_id=\"" + ids + "\" placement=\""
                + placement + "\"><html><body>" + text + "</body></html></Ad>";
    }

    @Test
    public void base64DecodesGroupsOfFourAndTheirPaddingAndRefusesOtherCharacters() {
        assertArrayEquals("Man".getBytes(), AdFetcher.decodeBase64("TWFu"));
        assertArrayEquals("Ma".getBytes(), AdFetcher.decodeBase64("TWE="));
        assertArrayEquals("M".getBytes(), AdFetcher.decodeBase64("TQ=="));
        // Whitespace between groups is skipped, so two groups decode to six bytes.
        assertArrayEquals("ManMan".getBytes(), AdFetcher.decodeBase64("TWFu\n TWFu"));
        assertThrows(RuntimeException.class, () -> AdFetcher.decodeBase64("TW!u"));
    }

    @Test
    public void urlEncodingKeepsLettersDigitsAndDotsOnly() {
        StringBuffer query = new StringBuffer("a=");
        AdForm.urlEncodeInto("Egg 2.0 & /\u00e9", query);
        // The space, '&', '/' and é (0xE9) become %20, %26, %2F and %E9, one escape per character.
        assertEquals("a=Egg%202.0%20%26%20%2F%E9", query.toString());
    }

    @Test
    public void theFeedFillsTheQueuesAndEachShowingUsesATryAndAReportId() throws Exception {
        cacheFeed(ad("2", "0", "11,12", "mx", "one") + ad("1", "0", "21", "mx", "two")
                + ad("3", "1", "31", "mx", "expired") + ad("1", "0", "41", "en", "end"));
        // Of the three "mx" ads, the one with expiry 1 is dropped. The other two have counts 2 and
        // 1, which makes the adCountTotal of 3.
        assertEquals("the expired ad is left out", 2, AdFetcher.loadCacheIndex(form, true));
        assertEquals(3, form.adCountTotal);
        Vector beforePlay = form.pendingAds;
        // Passing false loads the "en" placement and replaces pendingAds, so the earlier queue was
        // saved in beforePlay first.
        assertEquals("the end placement", 1, AdFetcher.loadCacheIndex(form, false));

        String one = (String) beforePlay.elementAt(0);
        form.pendingAds = new Vector();
        form.pendingAds.addElement(one);
        form.adsRemaining = 1;
        AdUtil shown = AdFetcher.fetchAd(form, false);
        // Ids are taken from the end of "11,12", so 12 is used first and record 3 is left holding
        // "11".
        assertEquals("the last report id is used", "12", shown.transId);
        assertEquals("11", Host.record(one, 3));
        // Record 2 counts the remaining tries: the ad's count of 2 drops to 1 after one showing.
        assertEquals("tries left", "1", Host.record(one, 2));

        form.pendingAds.addElement(one);
        AdFetcher.fetchAd(form, false);
        assertEquals("0", Host.record(one, 2));
        // With its tries at 0 the first ad is no longer loaded, leaving only "two".
        assertEquals("no tries left", 1, AdFetcher.loadCacheIndex(form, true));
    }

    @Test
    public void eventsAreKeptUpToTheFeedsLimit() throws Exception {
        cacheFeed(ad("1", "0", "51", "mx", "five"));
        for (int event = 1; event <= 6; event++) {
            // Six events are logged against a limit of 5. The sixth is the one refused, so the
            // earliest five are kept.
            AdFetcher.logEvent("menuid", "m" + event);
        }
        String events = Host.record("AdCacheTOC", 3);
        assertEquals(events, 5, events.split("menuid=m").length - 1);
        assertEquals(-1, events.indexOf("menuid=m6"));
        assertEquals("5", Host.record("AdCacheTOC", 9));
    }

    @Test
    public void aFeedWithoutAReportLimitStillHandsOutItsAd() throws Exception {
        // This feed has no maxreports or reports setting.
        cacheFeed("interval=\"0\" concurrentads=\"1\"", ad("2", "0", "61", "mx", "six"));
        assertEquals(1, AdFetcher.loadCacheIndex(form, true));
        form.adsRemaining = 1;
        AdUtil shown = AdFetcher.fetchAd(form, false);
        assertNotNull("the ad is shown though its event is not kept", shown);
        assertEquals("61", shown.transId);
    }

    @Test
    public void aRefreshWaitsForTheFeedsIntervalWhileAnAdIsLeft() throws Exception {
        cacheFeed(ad("1", "0", "71", "mx", "seven"));
        RecordStore toc = RecordStore.openRecordStore("AdCacheTOC", false);
        // Record 5 is given the value 1 before the refresh check.
        AdFetcher.writeLongRecord(toc, 5, 1);
        toc.closeRecordStore();
        form.adsRemaining = 1;
        // Cleared so that a null afterwards shows no fetch was started.
        AdFetcher.fetchThread = null;
        AdFetcher.startRefreshIfDue(form, true);
        assertNull("refreshed less than an hour ago", AdFetcher.fetchThread);

        form.adsRemaining = 0;
        AdFetcher.startRefreshIfDue(form, true);
        Thread fetch = AdFetcher.fetchThread;
        assertNotNull("with no ad left the fetch starts", fetch);
        // Waits up to 15 s so the fetch thread does not run on into the next test.
        fetch.join(15000);
    }
}
