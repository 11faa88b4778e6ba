/*
 * Loads a page as a Runnable while a loading screen is shown, then displays it in the AdForm. run
 * shows a form with an animated gauge and the page's exit command, fetches the bytes through
 * AdUtil.fetch, waits for any running AdFetcher thread, and has the page parse the bytes through
 * loadAd before making it current. Errors end on the page too: a permission refusal shows a
 * message, and any other failure goes to showConnectionError.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;

public class PageLoader implements Runnable {

    private AdForm page;
    private String url, postData;

    public PageLoader(AdForm page, String url, String postData) {
        this.page = page;
        this.url = url;
        this.postData = postData;
    }

    public void run() {
        MIDlet midlet = page.getMidlet();
        Form loadingForm = new Form("Loading Page");
        Gauge loadingIndicator = new Gauge("Loading", false,
                Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        loadingIndicator.setLayout(Gauge.LAYOUT_DEFAULT);
        loadingForm.append(loadingIndicator);
        loadingForm.addCommand(page.exitCommand);
        loadingForm.setCommandListener(page);
        Display.getDisplay(midlet).setCurrent(loadingForm);
        // Yields so the loading screen can appear before the blocking fetch starts.
        Thread.yield();
        try {
            byte[] bytes = AdUtil.fetch(loadingIndicator, url, postData);
            loadingIndicator.setLabel("Waiting");
            // Puts the gauge back into continuous indefinite mode so it keeps animating during the
            // wait, whatever the fetch left it at.
            loadingIndicator.setMaxValue(Gauge.INDEFINITE);
            loadingIndicator.setValue(Gauge.CONTINUOUS_RUNNING);

            // wait for a running fetch to finish before showing the page
            Thread fetchThread = AdFetcher.fetchThread;
            // The static field is read into a local first, so the null check and the join use the
            // same thread even if the field changes meanwhile.
            if (fetchThread != null) {
                fetchThread.join();
            }

            loadingIndicator.setLabel("Please wait");
            page.loadAd(page, url, new ByteArrayInputStream(bytes));
            Display.getDisplay(midlet).setCurrent(page);
        } catch (SecurityException ex) {
            // A refused network permission replaces the page's content with a message and leaves
            // only the exit and help commands.
            page.deleteAll();
            page.setTitle("Error");
            page.append("Please allow network access.");
            page.clearCommands();
            page.addCommand(page.exitCommand);
            page.addCommand(page.helpCommand);
            Display.getDisplay(midlet).setCurrent(page);
        } catch (Exception ex) {
            page.showConnectionError("Error encountered viewing page.  " +
                                     ex.getMessage());
        }
    }

}
