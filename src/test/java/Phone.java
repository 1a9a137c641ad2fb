import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs a MIDlet as MicroEmulator runs it, with no window, presses its commands and reads its screens.
 */
public class Phone {

    /** What the MIDlets print. */
    static final StringBuffer log = new StringBuffer();

    static {
        // The appender is added once per JVM, so the log keeps growing across tests. Readers
        // search from an offset or for a distinct line.
        Logger.addAppender(event -> log.append(event.getMessage()).append('\n'));
    }

    /** Start the servlet stand-in on these auctions, one a line of its data file. */
    static HttpServer serve(String... auctions) throws IOException {
        // No auctions leaves the file empty, and the server then has no products.
        File data = File.createTempFile("auctions", ".txt");
        data.deleteOnExit();
        FileWriter writer = new FileWriter(data);
        for (String auction : auctions) {
            writer.write(auction + "\n");
        }
        writer.close();
        return AuctionServer.start(data.getPath());
    }

    static void start(String midletClass) {
        Headless.main(new String[] {midletClass});
        // Headless.main returns before the MIDlet shows a screen, so this waits until the named
        // MIDlet is current and has one.
        waitFor(() -> MIDletBridge.getCurrentMIDlet().getClass().getName().equals(midletClass) && current() != null);
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** The commands of a screen, which MicroEmulator keeps in a package-private getCommands(). */
    static Vector commands(Displayable displayable) throws Exception {
        // getDeclaredMethod finds the method only because Displayable itself declares it.
        // Reflection is needed because it is package-private.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        return (Vector) getCommands.invoke(displayable);
    }

    static String labels(Displayable displayable) throws Exception {
        Vector labels = new Vector();
        for (Object command : commands(displayable)) {
            labels.addElement(((Command) command).getLabel());
        }
        return labels.toString();
    }

    /** Press the command of this label on the current screen, as the phone's soft keys do. */
    static void press(String label) throws Exception {
        Displayable displayable = current();
        for (Object command : commands(displayable)) {
            if (((Command) command).getLabel().equals(label)) {
                // Only the first command with this label is pressed.
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) command, displayable);
                return;
            }
        }
        // A missing label fails the test instead of doing nothing.
        throw new AssertionError("no command " + label + " on " + displayable.getTitle());
    }

    /**
     * Press a command while the servlet takes the connection and answers nothing for two seconds,
     * then drops it: the press must not wait for it. Then wait for what follows.
     */
    static void pressWhileSilent(String label, BooleanSupplier after) throws Exception {
        // The socket is bound with a backlog of 50 and never accepts. Connections then wait in the
        // queue with no answer until it closes two seconds later. This throws if anything already
        // holds port 8080.
        ServerSocket silent = new ServerSocket(8080, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                Thread.sleep(2000);
                silent.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        press(label);
        // A closed socket here means the press took at least the two seconds.
        boolean waited = silent.isClosed();
        // Closing now drops the queued connection so the MIDlet's attempt ends early. Closing a
        // ServerSocket twice has no effect.
        silent.close();
        waitFor(after);
        // The assert comes after waitFor, so the MIDlet has finished before the test ends.
        assertFalse("the press waited for the servlet", waited);
    }

    /** The texts of a form's items, one a line; a text field by its label. */
    static String text(Form form) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            // A text field shows its label, not its value, as does any other item that is not a
            // StringItem.
            sb.append(item instanceof StringItem ? ((StringItem) item).getText() : item.getLabel()).append('\n');
        }
        return sb.toString();
    }

    /** Wait for what MicroEmulator's event thread shows later. */
    static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for up to 10 s. The condition is checked before the clock, so a true
        // condition passes even at the limit.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
