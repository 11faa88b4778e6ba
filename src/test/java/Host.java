import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the suite's MIDlet in MicroEmulator without a window, in this JVM, with a fresh record
 * store, so that a test reaches the same classes as the program.
 */
final class Host {

    /**
     * Set by start. current() and the tests read the running MIDlet from here.
     */
    static MIDlet midlet;

    /**
     * The options come first and the MIDlet class last. --usesystemclassloader lets the tests read
     * the program's own statics.
     */
    static MIDlet start(String midletClass, String... options) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList(options));
        args.add("--usesystemclassloader");
        args.add(midletClass);
        Headless.main(args.toArray(new String[0]));
        // Polls until the emulator reports a current MIDlet, failing after 15 seconds.
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null);
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The commands the host shows for a displayable. */
    static Command command(Displayable displayable, String label) throws Exception {
        // Read by reflection from the emulator's Displayable. This returns the first command with
        // an equal label, or null.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector) commands.invoke(displayable)) {
            if (((Command) command).getLabel().equals(label)) {
                return (Command) command;
            }
        }
        return null;
    }

    /** Waits for the current screen to offer a soft-key command, and then presses it. */
    static Displayable press(String label) throws Exception {
        // Waiting first lets a press right after a screen change find the new screen's command.
        waitFor("the command " + label, () -> command(current(), label) != null);
        // The displayable is read once, so the command and the listener come from the same screen.
        Displayable displayable = current();
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(displayable)).commandAction(command(displayable, label), displayable);
        return displayable;
    }

    /** Selects an item as the phone does: its listener gets its default command. */
    static void select(Item item) throws Exception {
        // Reads the item's private default command and listener, which the item's own listener
        // then receives.
        Field command = Item.class.getDeclaredField("defaultCommand");
        Field listener = Item.class.getDeclaredField("commandListener");
        command.setAccessible(true);
        listener.setAccessible(true);
        ((ItemCommandListener) listener.get(item)).commandAction((Command) command.get(item), item);
    }

    /** The items of the form, of the class, whose text or label starts with the words (any, if null). */
    static <T extends Item> List<T> items(Form form, Class<T> type, String words) {
        List<T> found = new ArrayList<T>();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            String text = text(item);
            // An item whose text is null never matches unless words is null.
            if (type.isInstance(item) && (words == null || (text != null && text.startsWith(words)))) {
                found.add(type.cast(item));
            }
        }
        return found;
    }

    /** What an item shows: a StringItem's text, or else its label. */
    static String text(Item item) {
        // A StringItem with null text falls back to its label.
        String text = item instanceof StringItem ? ((StringItem) item).getText() : null;
        return text != null ? text : item.getLabel();
    }

    /**
     * Returns the first match in form order, or null when there is none.
     */
    static <T extends Item> T item(Form form, Class<T> type, String words) {
        List<T> found = items(form, type, words);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The text of a record, or null when there is none. */
    static String record(String store, int id) {
        try {
            // false: a missing store is not created. A missing store or record ends in a
            // RecordStoreException, and so in null.
            RecordStore records = RecordStore.openRecordStore(store, false);
            try {
                // The bytes are decoded with the platform's default charset.
                return new String(records.getRecord(id));
            } finally {
                // The store is closed even when getRecord throws.
                records.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 15 seconds, polled every 20 ms. A condition that is already true returns
        // at once, and an exception from it propagates.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
