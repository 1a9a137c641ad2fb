/*
 * Runs HelloMIDlet headless through Phone, checking its text box and commands, and checking that
 * XML fetches the auction list and logs each parse event. A further test checks that the fetch
 * returns at once while the server takes the connection but answers nothing.
 */
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelloMIDletTest {

    @Test
    public void showsTextBoxAndExits() throws Exception {
        Phone.start("HelloMIDlet");
        TextBox box = (TextBox) Phone.current();
        assertEquals("MIDlet XML", box.getTitle());
        assertEquals("Accessing XML Servlet", box.getString());
        assertEquals("[XML, Exit]", Phone.labels(box));
        Phone.press("Exit");
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void xmlPrintsTheParseEvents() throws Exception {
        // No server runs by default in this class, so this test starts one and stops it in finally
        // even when an assertion fails.
        HttpServer server = Phone.serve("Lamp|Lighting|Brass|ann@example.com|40|5|none");
        try {
            Phone.start("HelloMIDlet");
            Phone.press("XML");
            // The end-of-document line is logged last, so waiting for it ensures the earlier
            // events are already in the log.
            Phone.waitFor(() -> Phone.log.indexOf("Document end reached!") >= 0);
            assertTrue(Phone.log.indexOf("start tag: 'AUCTION-LIST'; attributes: []") >= 0);
            assertTrue(Phone.log.indexOf("..start tag: 'product'") >= 0);
            assertTrue(Phone.log.indexOf("...text: Lamp") >= 0);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void xmlDoesNotHoldThePhoneWhileTheServletIsSilent() throws Exception {
        Phone.start("HelloMIDlet");
        int from = Phone.log.length();
        Phone.pressWhileSilent("XML", () -> Phone.log.indexOf("In finally...", from) >= 0);
    }
}
