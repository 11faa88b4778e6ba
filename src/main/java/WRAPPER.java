/*
 * Wraps the game midlet so an AdForm runs at launch and at exit, with the BrowserApp callbacks
 * handing control back. The first startApp starts an AdForm session thread instead of the game and
 * sets the static destroying flag; startBrowserApp clears the flag and reenters startApp, which
 * then restores the earlier screen and starts the game. NOTIFY_DESTROYED_REPLACEMENT starts an
 * AdForm for this midlet before exit, and destroyBrowserApp clears the flag and ends the midlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class WRAPPER extends GameMidlet implements BrowserApp {

    private boolean initialized;
    /**
     * Static so the static exit method and the instance share it; while it is true, startApp does
     * not resume the game.
     */
    private static boolean destroying;
    private Displayable previousDisplayable;

    // The wrapper midlet runs the ad form before exiting; any other midlet exits at once.
    public static void NOTIFY_DESTROYED_REPLACEMENT(MIDlet midlet) {
        if (midlet instanceof WRAPPER) {
            destroying = true;
            AdForm adForm = new AdForm(midlet);
            adForm.setGameId("18920070717220005");
            adForm.setBrowserApp((WRAPPER) midlet);
            adForm.prepareNextAdThread().start();
        } else {
            midlet.notifyDestroyed();
        }
    }

    public void destroyBrowserApp() {
        destroying = false;
        System.out.println("destroyBrowserApp");
        notifyDestroyed();
    }

    public void startApp() {
        if (initialized) {
            if (!destroying) {
                if (previousDisplayable != null) {
                    Display.getDisplay(this).setCurrent(previousDisplayable);
                }
                try {
                    super.startApp();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            destroying = true;
            initialized = true;
            // Remembers the screen shown at launch so it can be restored when the game starts.
            previousDisplayable = Display.getDisplay(this).getCurrent();
            AdForm adForm = new AdForm(this);
            adForm.setGameId("18920070717220005");
            adForm.setBrowserApp(this);
            adForm.startSessionThread().start();
        }
    }

    public void startBrowserApp() {
        destroying = false;
        try {
            startApp();
        } catch (Exception ex) {
            // Turns any failure into an Error, as the interface method declares no checked
            // exceptions.
            throw new Error(ex.getMessage());
        }
    }


    public WRAPPER() throws Exception {
    }


}
