/*
 * Starts WRAPPER without starting the StandIn server. Checks that the failed sign-in shows the
 * Info alert with Help, and that Exit ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SignInNetworkFailureTest {

    @Test
    public void withNoNetworkTheSignInShowsTheAlertWhoseExitEndsTheMidlet() throws Exception {
        Host.start("WRAPPER");
        Host.waitFor("the alert", () -> Host.current() instanceof Alert);
        assertEquals("Info", Host.current().getTitle());
        assertNotNull(Host.command(Host.current(), "Help"));
        Host.press("Exit");
        Host.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Host.midlet) == null);
    }
}
