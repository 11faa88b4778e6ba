import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class AdNetworkFailureTest {

    @Test
    public void withNoNetworkTheWelcomeScreenGivesWayToTheAlertAndExitEndsAtOnce() throws Exception {
        Host.start("WRAPPER", "--propertiesjad", SignInPropertiesTest.jad("SubID: 777\nHash: beef\nUserName: Zed\n"));
        AdForm welcome = AdSession.atStartPage();
        Host.press("Start Game");
        assertNotNull(Host.item(welcome, Gauge.class, null));
        assertNotNull(Host.item(welcome, StringItem.class, "Welcome to Lumo"));
        assertNotNull(Host.command(welcome, "Exit Game"));

        Host.waitFor("the alert", () -> Host.current() instanceof Alert);
        assertTrue(((Alert) Host.current()).getString().startsWith("Oops, your phone can't seem to connect"));
        assertNotNull(Host.command(Host.current(), "Help"));
        Host.press("Goto Game");
        GameScreen.atMenu();

        GameScreen.press(GameScreen.UP);
        GameScreen.press(GameScreen.FIRE);
        // MicroEmulator keeps no context for a MIDlet once it has been destroyed.
        Host.waitFor("the MIDlet to end with no end ad", () -> MIDletBridge.getMIDletContext(Host.midlet) == null);
    }
}
