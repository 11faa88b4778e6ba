/*
 * Starts WRAPPER with AdCaching false, so the ads come live from the StandIn server. Checks the
 * start ad and its image, then reaches the end ad through EXIT.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ImageItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LiveAdTest {

    @Test
    public void withAdCachingOffTheAdPagesAreAskedForLive() throws Exception {
        StandIn.start();
        Host.start("WRAPPER", "--propertiesjad",
                SignInPropertiesTest.jad("SubID: 777\nHash: beef\nUserName: Zed\nAdCaching: false\n"));
        AdSession.atStartPage();
        Host.press("Start Game");
        // The loader thread must also be finished, so that the image item is filled before its
        // width is read.
        Host.waitFor("the live ad", () -> "Fresh eggs".equals(AdSession.title()) && !AdUtil.loaderThread.isAlive());
        assertEquals("its image loaded from its url", 48,
                Host.item((AdForm) Host.current(), ImageItem.class, null).getImage().getWidth());
        Host.press("Goto Game");
        GameScreen.atMenu();

        // UP from START wraps to EXIT.
        GameScreen.press(GameScreen.UP);
        GameScreen.press(GameScreen.FIRE);
        Host.waitFor("the live end ad", () -> "See you soon".equals(AdSession.title()));
        Host.press("Exit");
        Host.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Host.midlet) == null);
    }
}
