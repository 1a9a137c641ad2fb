import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.kxml.Xml;
import org.kxml.parser.ParseEvent;
import org.kxml.parser.XmlParser;

/**
 * Hello World! (Wireless Edition)
 *
 * Uses a servlet and the kXML parser to print the events of an XML document.
 *
 */
public class HelloMIDlet extends MIDlet implements CommandListener {

    private Command exitCommand;        // The exit command.
    private Command xmlCommand;         // The xml (normal and response) command.
    private Display display = Display.getDisplay(this);

    /** URL for auction servlet */
    private static final String SERVLET_URL = "http://127.0.0.1:8080/b2b/auction";
    
	/**
     * Create and initialize the MIDlet.
     */
    public HelloMIDlet() {
        // Set up the exit and xml commands.
        exitCommand = new Command("Exit", Command.EXIT, 2);
        xmlCommand = new Command("XML",
            Command.SCREEN, 1);
    }


    /**
     * Get the instructions from the servlet.
     */
    public String getXML() throws IOException {
       
        // Prepare to use an HttpConnection to a servlet.
        HttpConnection connection = null;
        InputStream in = null;		// Raw byte stream.
        OutputStream out = null;	// Request body stream.

        StringBuffer sb = new StringBuffer();	// Response text.
        String xmlString = null;		// Result.
        try {
            // Open the connection and extract the data.
           
            connection = (HttpConnection)
               Connector.open(SERVLET_URL);
           
            System.out.println("Opened a HttpConnection to: " + SERVLET_URL);
            // POST with an empty body: the stream is flushed without any write.
            connection.setRequestMethod(
                HttpConnection.POST);
            out = connection.openOutputStream();
			out.flush();
			int ch;
            in = connection.openDataInputStream();
            while ((ch = in.read()) != -1) {
                sb.append((char) ch);
            }
            xmlString = sb.toString();

            if (in != null) {in.close();}
            if (connection != null) {connection.close();}
            if (out != null) {out.close();}
            System.out.println("Instructions are: " + xmlString);
            return xmlString;
        } catch (IOException ioe) {
            System.out.println("IO error getting xmlString from server");
        } finally {
        	System.out.println("In finally...");
            if (in != null) {in.close();}
            if (connection != null) {connection.close();}
            if (out != null) {out.close();}
        }
        // Reached only after an IOException. xmlString is null then unless the body had already
        // been read.
        return xmlString;
    }

  
    /**
     * Start the MIDlet by creating the text box and showing it.
     */
    public void startApp() {

        // TextBox throws IllegalArgumentException if the initial text is longer than its
        // 256-character maximum.
        TextBox t = new TextBox ("MIDlet XML", "Accessing XML Servlet", 256, TextField.ANY);

        // add commands...
        t.addCommand(exitCommand);
        t.addCommand(xmlCommand);

        // Listen to the commands.
        t.setCommandListener(this);
        
        // ...and show the text box.
        display.setCurrent (t);
    }


    /**
     * Terminate the MIDlet.
     * @param unconditional true if this method must cleanup and release all
     * resources. */
    public void destroyApp (boolean unconditional) {
    }


    /**
     * Pause the MIDlet.
     */
    public void pauseApp() {
    }


    /**
     * Handle the Commands
     */   
    public void commandAction (Command cmd, Displayable d) {

        // Exit
        if (cmd == exitCommand) {
            destroyApp (false);
            notifyDestroyed();
        // XML
        } else if (cmd == xmlCommand) {
            // Network I/O runs in a thread of its own: on the event thread it freezes the phone.
            new Thread() {
                public void run() {
            try {
                // Get the XML instructions from the servlet and parse.
                byte[] bytes = getXML().getBytes();
                ByteArrayInputStream input =
                    new ByteArrayInputStream(bytes);
                InputStreamReader reader = new InputStreamReader (input);
                XmlParser parser = new XmlParser(reader);
                // Events are only printed to the console; nothing is shown on screen.
                traverse(parser, "");
                
            } catch (Exception e) {
                e.printStackTrace();
            }
                }
            }.start();
        } 
        }


    /**
     * Traverse the XML document.
     */
    public static void traverse(XmlParser parser, String prefix)
        throws IOException {
        // Each START_TAG opens a nested call and its END_TAG ends it; the top-level call ends at
        // END_DOCUMENT. For <a><b>x</b></a> the prefixes printed are "", ".", "..", "..", ".",
        // then the document end line.
        boolean done = false;
        do {          
            ParseEvent event = parser.read();
            switch (event.getType()) {
            case Xml.START_TAG:
                System.out.println(prefix + 
                    "start tag: '" + event.getName() +
                    "'; attributes: " + event.getAttributes());
                traverse (parser, prefix + ".");
                break;
            case Xml.END_TAG:
                System.out.println(prefix + 
                    "/end tag: '" + event.getName() + "'");
                // Returning hands control back to the caller, which goes on reading the parent
                // element's events.
                done = true;
                break;
            case Xml.TEXT:
                System.out.println(
                    prefix + "text: " + event.getText());
                break;
            case Xml.WHITESPACE:
                System.out.println(prefix + "ignoring whitespace");
                break;
            case Xml.END_DOCUMENT:
                System.out.println(prefix + "Document end reached!");
                done = true;
                break;
            default:
                System.out.println(prefix + 
                     "ignoring some other (legacy) event: " + event);
            }
        } while (!done);   
    }
}
