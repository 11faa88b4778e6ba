/*
 * Handles the command on a link item in the ad form. Each use is logged against the current ad's
 * transaction id; phone numbers and links with a target are passed to the platform, and all other
 * links load inside the form on a new thread.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class LinkCommandListener implements ItemCommandListener {

    private final String url;
    private final String target;
    private final AdForm form;

    public LinkCommandListener(AdForm form, String url, String target) {
        this.form = form;
        this.url = url;
        this.target = target;
    }

    public void commandAction(Command c, Item item) {
        // Calls and other links are logged under different event names.
        if (url.startsWith("tel:")) {
            AdFetcher.logEvent("call_id", form.getCurrentAd().transId);
        } else {
            AdFetcher.logEvent("browse_id", form.getCurrentAd().transId);
        }
        // Phone numbers and links given a target (an image link's is empty) go to the platform;
        // others load inside the form.
        if ((target != null) || url.startsWith("tel:")) {
            try {
                if (form.getMidlet().platformRequest(url)) {
                    // close the midlet to switch to the browser
                    form.getMidlet().notifyDestroyed();
                }
            } catch (ConnectionNotFoundException ex) {
                // If the platform cannot handle the URL, it is shown in an alert that stays until
                // dismissed and then returns to the form.
                Alert alert = new Alert(
                        "Cannot launch native browser, please visit the url " +
                        "manually.\n" + url);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(form.getMidlet()).setCurrent(alert, form);
            }
        } else {
            form.openUrlThread(url).start();
        }
    }

}
