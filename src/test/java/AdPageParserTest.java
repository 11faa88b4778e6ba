/*
 * Tests of the page reader that fills one shared AdForm from HTML-like text. They cover styled
 * text and entities, comments, the doctype and CDATA, failures on a missing end tag or an unknown
 * entity, a stored ad whose image cannot be found, hovr elements acting on record stores, and URL
 * resolution. The read helper sets the page URL first, because links resolve against it, and
 * passes no cache store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class AdPageParserTest {

    private static AdForm form;

    @BeforeClass
    public static void startHost() throws Exception {
        Host.start("GameMidlet");
        form = new AdForm(Host.midlet);
    }

    /** Reads a page into the form as the loader thread does, from the page's own url. */
    private static AdUtil read(String url, String page) throws Exception {
        AdUtil reader = new AdUtil();
        reader.setUrl(url);
        // The last argument names a record store for stored ads; null means none, as opposed to
        // "AdCache9" below.
        AdUtil.parseDocument(form, reader, new StringReader(page), null);
        return reader;
    }

    private static List<String> texts() {
        List<String> texts = new ArrayList<String>();
        for (StringItem item : Host.items(form, StringItem.class, null)) {
            texts.add(item.getText());
        }
        return texts;
    }

    @Test
    public void styledTextBreaksTheTitleAndEntitiesBecomeTheFormsItems() throws Exception {
        read("/start.html", "<html><head><title>Eggs &amp; more</title></head><body>plain <b>bold</b>"
                + "<i>leaning</i><u>lined</u><br/>a &lt;b&gt; &quot;q&quot; &#65; &copy;<p>para</p></body></html>");
        assertEquals("Eggs & more", form.getTitle());
        // Each styled run becomes its own item, while br and p add " \n" items. The numeric entity
        // &#65; yields "A" and &copy; yields ©.
        assertEquals("[plain, bold, leaning, lined,  \n, a <b> \"q\" A \u00a9,  \n, para, \n]", texts().toString());
    }

    @Test
    public void commentsAndTheDoctypeShowNothingAndCdataShowsAsItIs() throws Exception {
        read("/start.html", "<!DOCTYPE html><html><body><!-- not <b>shown</b> -->"
                + "<![CDATA[<b>as it is</b> & so]]></body></html>");
        assertEquals("[<b>as it is</b> & so]", texts().toString());
    }

    @Test
    public void aMissingEndTagOrAnUnknownEntityFailsThePage() {
        // An open <p> closed only by </body> fails, and text with no end tags at all fails with
        // "missing end tag".
        assertThrows(RuntimeException.class, () -> read("/x.html", "<html><body><p>open</body></html>"));
        Exception end = assertThrows(Exception.class, () -> read("/x.html", "<html><body>cut short"));
        assertTrue(end.getMessage(), end.getMessage().startsWith("missing end tag"));
        Exception entity = assertThrows(Exception.class, () -> read("/x.html", "<html><body>&egg;</body></html>"));
        assertTrue(entity.getMessage(), entity.getMessage().startsWith("Unknown entity: &egg;"));
    }

    @Test
    public void aStoredAdWhoseImageIsMissingAndCannotBeDownloadedShowsTheRest() throws Exception {
        RecordStore store = RecordStore.openRecordStore("AdCache9", true);
        for (int record = 1; record <= 5; record++) {
            /**
             * Five empty records leave the store with no image data, and the image URL cannot be
             * fetched either.
             */
            store.addRecord(new byte[0], 0, 0);
        }
        store.closeRecordStore();
        AdUtil reader = new AdUtil();
        reader.setUrl("http://lumo.example/getad.asp");
        AdUtil.parseDocument(form, reader, new StringReader("<html><body><img src=\"/ads/9.png\"/>after</body></html>"),
                "AdCache9");
        // The image is left out while the text after it still shows.
        assertEquals("[after]", texts().toString());
    }

    @Test
    public void hovrElementsWriteAndDeleteStoresAndLoginSuccessOffersContinue() throws Exception {
        RecordStore.openRecordStore("oldstore", true).closeRecordStore();
        read("/x.html", "<html><body><hovr action=\"creaters\" recordstore=\"newstore\" value=\"a, b\"/>"
                + "<hovr action=\"creaters\" recordstore=\"newstore\" value=\"c, d\"/>"
                + "<hovr action=\"deleters\" recordstore=\"oldstore\"/><hovr action=\"loginsuccess\"/></body></html>");
        // The second creaters on the same store replaces record 1 rather than adding a record 2.
        assertEquals("the record is replaced", "c, d", Host.record("newstore", 1));
        assertNull(Host.record("newstore", 2));
        assertEquals(-1, java.util.Arrays.asList(RecordStore.listRecordStores()).indexOf("oldstore"));
        // The loginsuccess element turns ads on and adds the Continue command.
        assertTrue(form.adsEnabled);
        assertNotNull(Host.command(form, "Continue"));
    }

    @Test
    public void linksAreResolvedAgainstThePageUrl() throws Exception {
        AdUtil page = read("http://lumo.example/Phone/index.asp?x=1", "<html></html>");
        assertEquals("http://other.example/a", page.resolveUrl("http://other.example/a"));
        assertEquals("tel:555", page.resolveUrl("tel:555"));
        // A leading slash resolves from the host root, and a bare name from the page's directory,
        // here /Phone/.
        assertEquals("http://lumo.example/top.asp", page.resolveUrl("/top.asp"));
        assertEquals("http://lumo.example/Phone/form.asp", page.resolveUrl("form.asp"));
        assertNull(page.resolveUrl(null));
        AdUtil jarPage = read("/start.html", "<html></html>");
        // A page read from the jar keeps links as written.
        assertEquals("/logo.png", jarPage.resolveUrl("/logo.png"));
        assertEquals("logo.png", jarPage.resolveUrl("logo.png"));
    }
}
