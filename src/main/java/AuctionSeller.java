/*
 * A MIDlet that fetches an auction listing as XML over HTTP, shows the products in a list,
 * displays one product's details and posts a bid back to the same servlet. The Auction command
 * starts a background thread that reads the whole response into a string and hands it to the kXML
 * parser. It then lets traverse fill the static nameValueList and productList before the product
 * names are appended to the list screen. The detail and bid screens read those shared vectors and
 * the list selection, so they rely on a parse having run first. Submitting a bid also runs on its
 * own thread, sends the values with submitData and reports the server's true or false answer on a
 * results form.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.kxml.Xml;
import org.kxml.parser.ParseEvent;
import org.kxml.parser.XmlParser;

/**
 * Uses a servlet and the kXML parser to display XML document in the form of
 * a List, to which the user can bid finally updating the seller.
 *
 */
public class AuctionSeller extends MIDlet implements CommandListener {

    private Command exitCommand;        // The exit command.
    private Command xmlCommand;         // The xml (normal and response) command.
    private Command detailCommand;
    private Command bidCommand;
    private Command backCommand;
    private Command submitCommand;
    private Command cancelCommand;
    /**
     * Display for this MIDlet; every screen change below goes through it, including the calls made
     * from the background threads.
     */
    private Display display = Display.getDisplay(this);

    /**
     * Filled from productList in the same order after a parse; the bid and detail commands read
     * its selected entry.
     */
    private List _auctionList;
    private Form _detailForm; 	    	// Form to display product details in
    private Form _bidForm;              // Form to accept the bid
    private Form _successForm;          // Form to display Success or error with trnsaction
    private Form _mainForm;
    /**
     * The bid form re-appends these same field objects each time, so text typed for one bid is
     * still present when the form opens for the next product.
     */
    private TextField _priceTextField;
    private TextField _emailTextField;
    

    /** Tag for xml servlet response */
    private static final String AUCTIONLIST_TAG = "AUCTION-LIST";
    /**
     * Along with AUCTIONLIST_TAG, a container element whose start tag does not open a nested
     * traverse call, so its children are read at the caller's level.
     */
    private static final String AUCTIONREQUEST_TAG = "AUCTION-REQUEST";
    /** URL for auction servlet */
    private static final String SERVLET_URL = "http://127.0.0.1:8080/bidder/bidder";
    
    /* Flag that states the completion of XML Parsing */
    public static boolean COMPLETED = false;
    
    /* Text value that marks an auction without products */
    public static final String EMPTY_VALUE_STRING = "\"\"";
    
    /* Vector to hold final values for each Auction product in XML*/
    public static Vector nameValueList;
    /**
     * Text of each product element in parse order, while nameValueList above holds tag names and
     * texts alternately; the detail command uses a product's index here to find its block there.
     */
    public static Vector productList;
    /**
     * Count of product elements seen; the Auction thread appends exactly this many names from
     * productList.
     */
    public static int numProducts=0;
    /**
     * Set when traverse meets the empty-auction marker text; the Auction thread then shows a
     * message on the main form instead of the list.
     */
    public static boolean _isNoProduct= false;
    
    /**
     * Name of the most recent start tag; traverse pairs each text event with it, so text is
     * recorded under the innermost tag opened before it.
     */
    public static String tagName  = new String();
    public static String tagValue = new String();
    /**
     * Number of name/value pairs each product contributes; the detail view reads 2 * 7 = 14
     * entries per product, so product n starts at index 14n.
     */
    public static final int NUM_OF_XML_TAGS = 7;
    
    
	/**
     * Create and initialize the MIDlet.
     */
    public AuctionSeller() {
        // Set up the commands.
        exitCommand = new Command("Exit", Command.EXIT, 2);
        backCommand = new Command("Back", Command.BACK, 2);
        xmlCommand = new Command("Auction", Command.SCREEN,  1);
        bidCommand=new Command("Bid",Command.SCREEN,3); 
        detailCommand=new Command("Detail",Command.SCREEN, 3);
        this.submitCommand = new Command("Submit",Command.SCREEN,3);
        this.cancelCommand = new Command("Cancel",Command.CANCEL,3);
        // The vectors are created here but stored in static fields, which the static traverse
        // method fills directly.
        nameValueList = new Vector();
        productList = new Vector();
    }


    /**
     * Get the auction XML from the servlet.
     */
    public String getXML() throws IOException {
       
        // Prepare to use an HttpConnection to a servlet.
        HttpConnection connection = null;
       InputStream in = null;		// Raw byte stream.
        OutputStream out = null;	// Request body stream.

        // Each byte read is cast straight to a char, so every byte becomes one character and
        // multibyte text is not decoded.
        StringBuffer sb = new StringBuffer();	// Response text.
        String xmlString = null;		// Result.
        try {
            // Open the connection and extract the data.
           
            connection = (HttpConnection)
               Connector.open(SERVLET_URL);
           
            System.out.println("Opened a HttpConnection to: " + SERVLET_URL);
            // GET the string.
            connection.setRequestMethod(HttpConnection.GET);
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
        // Reached only after an IOException, since the try block returns on success; xmlString is
        // then null unless the failure came after the body was read.
        return xmlString;
    }

  
    /**
     * Start the MIDlet by creating the screens and showing the main form.
     */
    public void startApp() {
        // Each call builds fresh screens and shows the main form, so earlier list contents are not
        // carried over.
        this._auctionList = new List("Products", List.IMPLICIT);
        this._detailForm = new Form("AuctionDetails");
        this._bidForm = new Form ("Bids");
        this._successForm = new Form ("Results");
        
        this._mainForm = new Form ("Auction Bidder");
        // This text is item 0 of the main form; the empty-auction branch deletes index 0 to
        // replace it.
        _mainForm.append("Please click on 'Auction' Button to look for products in auction");
       
        // NUMERIC limits the price to a whole number of at most 8 characters.
        this._priceTextField = new TextField ("Enter New Price: ","",8,TextField.NUMERIC);
        // The initial text is a single space, which getString returns unchanged if the user types
        // nothing.
        this._emailTextField = new TextField ("Enter Email ", " ", 255, TextField.EMAILADDR);
      
        // add commands...
    	this._auctionList.addCommand(this.exitCommand);
    	this._auctionList.addCommand(this.bidCommand);
    	this._auctionList.addCommand(this.detailCommand);
        // Listen to the commands.
        this._auctionList.setCommandListener(this);
        // The detail form offers Bid too; the bid handler reads the list's selection, which is the
        // product whose details are showing.
        this._detailForm .addCommand(this.bidCommand);
        this._detailForm.addCommand(this.exitCommand);
        this._detailForm.addCommand(this.backCommand);
        _detailForm.setCommandListener(this);
        
        // Cancel leads back to the detail form and Submit starts the network thread; both are
        // handled in commandAction.
        _bidForm.addCommand(this.submitCommand);
        _bidForm.addCommand(this.cancelCommand);
        _bidForm.setCommandListener(this);
        
        _successForm.addCommand(this.exitCommand);
        _successForm.setCommandListener(this);
        
        _mainForm.addCommand(this.exitCommand);
        _mainForm.addCommand(this.xmlCommand);
        _mainForm.setCommandListener(this);
       
        // ...and show the main form.
        display.setCurrent (_mainForm);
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
        String prodName;
       // Exit
        if (cmd == exitCommand) {
        	// Static fields belong to the class, not this instance, so the parsed data and
        	// counters are cleared before the MIDlet ends.
        	nameValueList.removeAllElements();
        	productList.removeAllElements();
        	numProducts = 0;
        	_isNoProduct = false;
            destroyApp (false);
            notifyDestroyed();
        // XML
        } else if (cmd == xmlCommand) {
            // Network I/O runs in a thread of its own: on the event thread it freezes the phone.
            new Thread() {
                public void run() {
                String prodName;
            try {
                // Get the XML instructions from the servlet and parse.
                byte[] bytes = getXML().getBytes();
                ByteArrayInputStream input =
                    new ByteArrayInputStream(bytes);
                // InputStreamReader uses the platform default encoding here; a null result from
                // getXML makes getBytes throw, which the catch below prints.
                InputStreamReader reader = new InputStreamReader (input);
                XmlParser parser = new XmlParser(reader);
                // An empty prefix marks the outermost call, so end tags at that level do not stop
                // the read.
                traverse(parser, "");
                if ( !_isNoProduct )
                {
                
                System.out.println("You have " + numProducts + " products in Auction..");
                	// Names go in productList order, so list index i matches productList index i.
                	for(int i=0;i<numProducts;i++)
                	{
                		prodName = (String)productList.elementAt(i);
                		System.out.println(" Product no: "+ i + " is, " + prodName);
                		_auctionList.append(prodName,null);
                		System.out.println("appended to _auctionList");
                	}
                	System.out.println("gonna setcurrent on _auctionList..");
                	display.setCurrent(_auctionList);
                	
                }
                else
                {
                	// With no products the Auction command is removed and item 0, the instruction
                	// text from startApp, is replaced by the message.
                	_mainForm.removeCommand(xmlCommand);
                	_mainForm.delete(0);
                	_mainForm.append("No products in Auction.  Exit and Try again");
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
                }
            }.start();
        } 
        
        else if ( cmd == bidCommand)
        {
        	 // The selected list entry names the product; the bid form's title then carries that
        	 // name to the submit thread.
        	 prodName = _auctionList.getString(_auctionList.getSelectedIndex());
           	 System.out.println(" bid posted for product " + prodName);
        	 
        	 this._bidForm.setTitle(prodName);
        	 // deleteAll clears the previous product's items before the labels and the shared text
        	 // fields are appended again.
        	 _bidForm.deleteAll();
        	 _bidForm.append("Current");
        	 _bidForm.append("Increment");
        	 _bidForm.append(_priceTextField);
        	 _bidForm.append(_emailTextField);
        	
        	
        	 display.setCurrent(_bidForm);
           
        }
        	else if ( cmd==backCommand)
        			{
        		display.setCurrent(_auctionList);
        			}
        	else if ( cmd==cancelCommand)
        			{
        		// Cancel returns to the detail form even when the bid form was opened straight
        		// from the list.
        		display.setCurrent(_detailForm);
        			}
        			else if ( cmd == submitCommand )
        			{
        		// Network I/O runs in a thread of its own: on the event thread it freezes the phone.
        		new Thread() {
        		public void run() {
        		String prodName,prodValue;
        		System.out.println("Bid submit requested...");
        		// The product name comes from the bid form's title, set by the bid command.
        		prodName = _bidForm.getTitle();
        		prodValue = _priceTextField.getString();
        		String emailAddress = _emailTextField.getString();
        		System.out.println(" product is: " +prodName);
        		System.out.println(" New price is "+prodValue);
        		System.out.println(" Email address is: "+emailAddress);
        		try
        		{
        			// submitData returns false for any reply other than exactly TRUE or true, and
        			// also after an IOException it catches itself.
        			boolean success = submitData (emailAddress,prodValue,prodName);
        			_successForm.setTitle(prodName);
        			// Results are appended without clearing the form, so each later bid adds its
        			// line below the earlier ones.
        			if( success)
        			{
        				_successForm.append("Bid submission SUCCESSFUL");
        			}
        			else
        			{
        				_successForm.append("Bid submission FAILED");
        			}
        			
        			display.setCurrent(_successForm);
        		}catch(Exception e)
        		{
        			System.out.println("Error in Submitting bids..");
        			e.printStackTrace();
        		}
        		}
        		}.start();
        		
        			}
        				else if (cmd==detailCommand)
        				{		
        	
                	// Details are found by name: the first productList entry equal to the selected
                	// text gives the block index, and pos stays 0 if none matches.
                	prodName = _auctionList.getString(_auctionList.getSelectedIndex());
                	System.out.println(" details requested for product " + prodName);
                	
                	
                    String element,e_name,e_value;
                    int pos=0;
                    for(int j=0;j<productList.size();j++)
                    {
                    	element = (String)productList.elementAt(j);
                    	System.out.println("element is: " + element + "prodName is: " +prodName);
                    	if (element.equals(prodName))
                    	{
                    		pos=j;
                    		break;
                    	}
                    }
                   System.out.println("size of nameValueList " + nameValueList.size() );
                   System.out.println("offset is: " + pos);
                   this._detailForm.deleteAll();
                    // Each product occupies NUM_OF_XML_TAGS name/value pairs in nameValueList.
                    for(int p=pos*NUM_OF_XML_TAGS*2;(p<((pos+1)*(NUM_OF_XML_TAGS*2))-1)&&(p<nameValueList.size()); p=p+2)
                    {
                    	// p steps by two through one product's block; for pos = 1 it runs 14, 16,
                    	// ..., 26 under the bound 2 * 14 - 1 = 27, reading pairs 14/15 through
                    	// 26/27, and the size check stops early when nameValueList is shorter.
                    	e_name=(String)nameValueList.elementAt(p);
                    	e_value =(String)nameValueList.elementAt(p+1);
                    	System.out.println(e_name + " = "+e_value);
                    	// The product pair becomes the form title rather than a line of text.
                    	if((e_name.equals("product")))
                    	{
                    		this._detailForm.setTitle(e_value);
                    	}
                    	else
                    	{
                    		// The auction-topic tag is labelled auction-name on screen; every
                    		// other tag shows its own name.
                    		if ( (e_name.equals("auction-topic")))
                		    {
                    		    this._detailForm.append("auction-name");
                		    }
                    		else
                    		{
                    		    this._detailForm.append(e_name);
                    		}
                    	this._detailForm.append("\n");
                    	this._detailForm.append(e_value);
                    	this._detailForm.append("\n");
                    	}
                    	
                    }
                    
                    	display.setCurrent(_detailForm);
        				}
       
       
    }


    /**
     * Submit a bid to the servlet.
     */
    public boolean submitData(String emailAddress, String price,String prodName) throws IOException {

        // Prepare to use an HttpConnection to a servlet.
        HttpConnection connection = null;
       InputStream in = null;		// Raw byte stream.
        OutputStream out = null;	// Request body stream.

        StringBuffer sb = new StringBuffer();	// Response text.
        String outData = new String();

        // The body joins the three labelled values with no separator, e.g. email E, price 10 and
        // product P give "email Eprice 10product P".
        outData = "email " + emailAddress;
        outData = outData + "price " + price;
        outData = outData + "product " + prodName;
        String result = null;		// Result.
        try {
            // Open the connection and send the bid.
           
            connection = (HttpConnection)
               Connector.open(SERVLET_URL);
           
            System.out.println("Opened a HttpConnection to: " + SERVLET_URL);
            connection.setRequestMethod(HttpConnection.POST);
            // The same three values also travel as request headers named email, price and product.
            connection.setRequestProperty("email",emailAddress);
            connection.setRequestProperty("price",price);
            connection.setRequestProperty("product",prodName);
              out = connection.openOutputStream();
              out.write(outData.getBytes());
			out.flush();
			int ch;
            in = connection.openDataInputStream();
            while ((ch = in.read()) != -1) {
                sb.append((char) ch);
            }
            result = sb.toString();

            if (in != null) {in.close();}
            if (connection != null) {connection.close();}
            if (out != null) {out.close();}
            System.out.println("results are: " + result);
            // Only a whole reply of TRUE or true counts as success; any extra character, such as a
            // trailing newline, gives false.
            if ( result.equals("TRUE") || result.equals("true"))
            	return true;
            else
            	return false;
        } catch (IOException ioe) {
        	ioe.printStackTrace();
        } finally {
            if (connection != null) {connection.close();}
            if (out != null) {out.close();}
            if (in != null) {in.close();}
        }
        // Reached after a caught IOException, so a failed connection reports the bid as not
        // accepted.
        return false;
    }

    
    
    /**
     * Traverse the XML document.
     */
    public static void traverse(XmlParser parser, String prefix)
        throws IOException {
            
        // done ends this level's loop; prefix grows by one dot per nested call, indenting the
        // trace and, when non-empty, marking a nested call.
        boolean done = false;
        do {          
            // Every call reads from the same parser, so the recursive calls share one position in
            // the document.
            ParseEvent event = parser.read();
            switch (event.getType()) {
            case Xml.END_DOCUMENT:
                done = true;
                break;
            // Example: for <AUCTION-LIST><product>Lamp</product></AUCTION-LIST>, the list tag is
            // read in place, product opens a nested call that records product/Lamp and returns at
            // its end tag, and the outer call passes over the closing list tag and stops at
            // END_DOCUMENT.
            case Xml.START_TAG:
                String name = event.getName();
                tagName = new String(name);
                // Container tags, and any tag read once COMPLETED is set, stay at this level;
                // every other start tag gets its own nested call that reads until its end tag.
                if ( !(name.compareTo(AUCTIONLIST_TAG)==0) && !(name.compareTo(AUCTIONREQUEST_TAG)==0) && !(COMPLETED))
                	traverse (parser, prefix + ".");
                break;
            case Xml.END_TAG:
               // A nested call ends with the element it was started for.
               done = prefix.length() > 0;
               break;
            case Xml.TEXT:
            	String text = event.getText();
                tagValue = new String(text);
            	// Trimmed text equal to the marker means the auction holds no products: the flags
            	// are set and this level stops without recording the pair.
            	if(text.trim().compareTo(EMPTY_VALUE_STRING)==0) 
                {
                	System.out.println("No products to bid on...");
                	_isNoProduct = true;
                	COMPLETED = true;
                	done = true;
                	break;
                }
                System.out.println(prefix + " name: " + tagName + "text: " + text);
                // Name and text are stored as adjacent entries, so each pair starts at an even
                // index.
                nameValueList.addElement(tagName);
                nameValueList.addElement(text);
                // Each product element's text both counts as a product and names its list entry.
                if(tagName.equals("product"))
                {
                	numProducts++;
                	productList.addElement(text);
                }
                break;
            case Xml.WHITESPACE:
                break;
            default:
                System.out.println(prefix + 
                     "ignoring some other (legacy) event: " + event);
            }
        } while (!done);   
    }
}
