import javax.microedition.lcdui.Displayable;

/**
 * The ad session as a new user goes through it: WRAPPER started in the host with the stand-in as
 * its network, the sign-in page, the start page, the ads before play and the game.
 */
final class AdSession {

    /** Starts WRAPPER with no stored credentials and goes on from the sign-in page to the start page. */
    static AdForm signIn() throws Exception {
        StandIn.start();
        Host.start("WRAPPER");
        // The sign-in page comes because no credentials are stored.
        Host.waitFor("the sign-in page", () -> "Welcome".equals(title()));
        Host.press("Continue");
        return atStartPage();
    }

    static AdForm atStartPage() throws Exception {
        Host.waitFor("the start page", () -> "Egg Catcher".equals(title()));
        return (AdForm) Host.current();
    }

    /** Waits for an ad page with the command to be read, image and all: its commands count from then. */
    static AdForm read(String label) throws Exception {
        // All three must hold at once. Otherwise a press could land on the last page's command, or
        // a still-running loader could replace the commands.
        Host.waitFor("the ad page with " + label, () -> AdFetcher.ready && Host.command(Host.current(), label) != null
                && !AdUtil.loaderThread.isAlive());
        return (AdForm) Host.current();
    }

    static Displayable pressWhenRead(String label) throws Exception {
        read(label);
        return Host.press(label);
    }

    /** From the start page, Start Game, the two ads before play, Goto Game, and the game's menu. */
    static EggCatcherCanvas toGame() throws Exception {
        Host.press("Start Game");
        pressWhenRead("Continue");
        pressWhenRead("Goto Game");
        return GameScreen.atMenu();
    }

    static String title() {
        Displayable current = Host.current();
        // Null while nothing is shown yet.
        return current == null ? null : current.getTitle();
    }
}
