/*
 * Stand-in for the auction servlets that the MIDlets call, which are not in this project:
 * http://127.0.0.1:8080/b2b/auction (HelloMIDlet) and http://127.0.0.1:8080/bidder/bidder
 * (AuctionSeller). It loads the auctions from the data file given as its argument, one product
 * a line with the seven fields of TAGS separated by '|', and keeps them in memory.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class AuctionServer implements HttpHandler {

    /** The text elements of one AUCTION-REQUEST, in the order of the data file's fields. */
    private static final String[] TAGS = {"product", "auction-topic", "description", "seller",
        "current-price", "increment", "high-bidder"};
    private static final int PRODUCT = 0, PRICE = 4, INCREMENT = 5, BIDDER = 6;

    private Vector auctions = new Vector();     // One String[] of TAGS' values per product.

    public static void main(String[] args) throws IOException {
        start(args[0]);
    }

    /**
     * Start serving the auctions of the data file on 127.0.0.1:8080.
     */
    public static HttpServer start(String dataFile) throws IOException {
        AuctionServer handler = new AuctionServer();
        BufferedReader reader = new BufferedReader(new FileReader(dataFile));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().length() > 0) {
                handler.auctions.addElement(line.split("\\|"));
            }
        }
        reader.close();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/b2b/auction", handler);
        server.createContext("/bidder/bidder", handler);
        server.start();
        System.out.println("Serving " + handler.auctions.size() + " auctions on http://127.0.0.1:8080");
        return server;
    }

    /**
     * A request with the email, price and product headers is a bid (on /bidder/bidder);
     * every other request gets the auction list.
     */
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        String answer;
        if (exchange.getRequestURI().getPath().startsWith("/bidder") && headers.containsKey("email")
                && headers.containsKey("price") && headers.containsKey("product")) {
            answer = bid(headers.getFirst("email"), headers.getFirst("price"), headers.getFirst("product"))
                ? "TRUE" : "FALSE";
        } else {
            answer = list();
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + answer);
        byte[] body = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Accept a bid of at least the current price plus the increment on a known product.
     */
    private boolean bid(String email, String price, String product) {
        for (int i = 0; i < auctions.size(); i++) {
            String[] auction = (String[]) auctions.elementAt(i);
            if (auction[PRODUCT].equals(product)) {
                int newPrice;
                try {
                    newPrice = Integer.parseInt(price.trim());
                } catch (NumberFormatException e) {
                    return false;
                }
                if (newPrice < Integer.parseInt(auction[PRICE]) + Integer.parseInt(auction[INCREMENT])) {
                    return false;
                }
                auction[PRICE] = String.valueOf(newPrice);
                auction[BIDDER] = email.trim();
                return true;
            }
        }
        return false;
    }

    /**
     * The AUCTION-LIST document, or an empty value when there are no products.
     */
    private String list() {
        if (auctions.isEmpty()) {
            return "<AUCTION-LIST>\"\"</AUCTION-LIST>";
        }
        StringBuffer sb = new StringBuffer("<AUCTION-LIST>\n");
        for (int i = 0; i < auctions.size(); i++) {
            String[] auction = (String[]) auctions.elementAt(i);
            sb.append(" <AUCTION-REQUEST>\n");
            for (int t = 0; t < TAGS.length; t++) {
                sb.append("  <" + TAGS[t] + ">" + auction[t] + "</" + TAGS[t] + ">\n");
            }
            sb.append(" </AUCTION-REQUEST>\n");
        }
        return sb.append("</AUCTION-LIST>").toString();
    }
}
