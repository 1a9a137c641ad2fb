/*
 * Drives the AuctionSeller MIDlet through Phone against a local auction server and checks its
 * screens. Before each test a fresh server holds two products, Lamp at 40 with increment 5 and
 * Chair at 120 with increment 10, and after each test it is stopped. The helpers chain in order:
 * products opens the list, details and bid act on the selected product, and submit acts on the
 * open bid form.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AuctionSellerTest {

    private HttpServer server;

    @Before
    public void serve() throws Exception {
        server = Phone.serve("Lamp|Lighting|Brass desk lamp|ann@example.com|40|5|none",
            "Chair|Furniture|Oak dining chair|bob@example.com|120|10|none");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Start AuctionSeller and open its Products list. */
    private List products() throws Exception {
        Phone.start("AuctionSeller");
        Phone.press("Auction");
        Phone.waitFor(() -> Phone.current() instanceof List);
        return (List) Phone.current();
    }

    private String details() throws Exception {
        Phone.press("Detail");
        Phone.waitFor(() -> Phone.current() instanceof Form);
        return Phone.text((Form) Phone.current());
    }

    /** Open the bid form on the first product. */
    private Form bid() throws Exception {
        Phone.press("Bid");
        Phone.waitFor(() -> "Lamp".equals(Phone.current().getTitle()));
        Form form = (Form) Phone.current();
        // Phone.text lists field labels, so this also checks that price and email fields start out
        // empty of any prior bid.
        assertEquals("Current\nIncrement\nEnter New Price: \nEnter Email \n", Phone.text(form));
        return form;
    }

    /** Submit a bid on the open bid form and answer what the results form says. */
    private String submit(String price) throws Exception {
        // Items 2 and 3 are the price and email fields, in the order that bid() asserts.
        Form form = (Form) Phone.current();
        ((TextField) form.get(2)).setString(price);
        ((TextField) form.get(3)).setString("eve@example.com");
        Phone.press("Submit");
        // Comparing identity works even when the results form has the same title as the bid form.
        Phone.waitFor(() -> Phone.current() != form);
        assertEquals("Lamp", Phone.current().getTitle());
        return Phone.text((Form) Phone.current());
    }

    @Test
    public void showsMainFormAndExits() throws Exception {
        Phone.start("AuctionSeller");
        Form form = (Form) Phone.current();
        assertEquals("Auction Bidder", form.getTitle());
        assertEquals("Please click on 'Auction' Button to look for products in auction\n", Phone.text(form));
        assertEquals("[Auction, Exit]", Phone.labels(form));
        Phone.press("Exit");
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void auctionListsTheProducts() throws Exception {
        List list = products();
        assertEquals("Products", list.getTitle());
        assertEquals(2, list.size());
        assertEquals("Lamp", list.getString(0));
        assertEquals("Chair", list.getString(1));
    }

    @Test
    public void auctionListsManyProducts() throws Exception {
        // The default server must be stopped first to free the port for the 2000-line one.
        server.stop(0);
        String[] auctions = new String[2000];
        for (int i = 0; i < auctions.length; i++) {
            auctions[i] = "Lot " + i + "|Lots|A lot|ann@example.com|40|5|none";
        }
        server = Phone.serve(auctions);
        assertEquals(2000, products().size());
    }

    @Test
    public void auctionWithNoProductsSaysSo() throws Exception {
        server.stop(0);
        server = Phone.serve();
        Phone.start("AuctionSeller");
        Form form = (Form) Phone.current();
        Phone.press("Auction");
        // The main form stays on screen and is updated in place, so the wait is on its text and
        // not on a new screen.
        Phone.waitFor(() -> Phone.text(form).startsWith("No products"));
        assertEquals("No products in Auction.  Exit and Try again\n", Phone.text(form));
        assertEquals("[Exit]", Phone.labels(form));
    }

    @Test
    public void detailShowsTheProductAndBackReturnsToTheList() throws Exception {
        List list = products();
        String lamp = details();
        assertEquals("Lamp", Phone.current().getTitle());
        // The detail form shows the second data field, Lighting, under the auction-name heading.
        assertTrue(lamp.startsWith("auction-name\n\n\nLighting\n\n\ndescription\n\n\nBrass desk lamp\n"));
        assertTrue(lamp.contains("current-price\n\n\n40\n\n\nincrement\n\n\n5\n"));
        Phone.press("Back");
        Phone.waitFor(() -> Phone.current() == list);
        // Selecting Chair before Detail shows that the detail follows the selection; the check on
        // the next line rules out a stale Lamp form.
        list.setSelectedIndex(1, true);
        String chair = details();
        assertEquals("Chair", Phone.current().getTitle());
        assertTrue(chair.startsWith("auction-name\n\n\nFurniture\n"));
        assertFalse(chair.contains("Lighting"));
    }

    @Test
    public void acceptedBidIsSuccessfulAndListed() throws Exception {
        products();
        bid();
        assertEquals("Bid submission SUCCESSFUL\n", submit("45"));
        // Reopening the list fetches again, so the server's stored price and bidder must now show
        // the bid.
        Phone.press("Exit");
        products();
        String lamp = details();
        assertTrue(lamp.contains("current-price\n\n\n45\n"));
        assertTrue(lamp.contains("high-bidder\n\n\neve@example.com\n"));
    }

    @Test
    public void refusedOrUnsentBidFails() throws Exception {
        products();
        bid();
        // 44 is below 40 + 5 = 45, so the server refuses it; 45 is the smallest price it accepts.
        assertEquals("Bid submission FAILED\n", submit("44"));
        Phone.press("Exit");
        products();
        bid();
        // Stopping the server after the form is open makes the submit fail to connect.
        server.stop(0);
        assertEquals("Bid submission FAILED\n", submit("45"));
        server = Phone.serve();
    }

    @Test
    public void auctionAndSubmitDoNotHoldThePhoneWhileTheServletIsSilent() throws Exception {
        server.stop(0);
        Phone.start("AuctionSeller");
        // Only log text written after this offset counts, so earlier runs' "In finally..." lines
        // cannot satisfy the wait.
        int from = Phone.log.length();
        // pressWhileSilent binds the same port itself, which is why the server is stopped above.
        Phone.pressWhileSilent("Auction", () -> Phone.log.indexOf("In finally...", from) >= 0);
        server = Phone.serve("Lamp|Lighting|Brass desk lamp|ann@example.com|40|5|none");
        Phone.press("Auction");
        Phone.waitFor(() -> Phone.current() instanceof List);
        Form form = bid();
        server.stop(0);
        Phone.pressWhileSilent("Submit", () -> Phone.current() != form);
        assertEquals("Bid submission FAILED\n", Phone.text((Form) Phone.current()));
        server = Phone.serve();
    }

    @Test
    public void bidAgainAfterCancel() throws Exception {
        products();
        Form form = bid();
        Phone.press("Cancel");
        Phone.waitFor(() -> Phone.current() != form);
        // Reopening checks that Cancel leaves the bid form able to open again with empty fields.
        bid();
    }
}
