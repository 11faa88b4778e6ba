import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the suite's MIDlet in MicroEmulator without a window, in this JVM, with a fresh record
 * store, so that a test reaches the same classes as the program.
 */
final class Host {

    static MIDlet midlet;

    static MIDlet start(String midletClass, String... options) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList(options));
        args.add("--usesystemclassloader");
        args.add(midletClass);
        Headless.main(args.toArray(new String[0]));
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null);
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
