/*
 * Stand-in for kXML 1's org.kxml.parser.XmlParser, which no registry serves:
 * hands the parsing on to kXML 2 and answers its events the kXML 1 way.
 */
package org.kxml.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

import org.kxml.Xml;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {

    private KXmlParser parser = new KXmlParser();

    public XmlParser(Reader reader) throws IOException {
        try {
            parser.setInput(reader);
        } catch (XmlPullParserException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Reads the next event; once the document end is reached, it is read again.
     */
    public ParseEvent read() throws IOException {
        try {
            int type = parser.getEventType() == Xml.END_DOCUMENT ? Xml.END_DOCUMENT : parser.next();
            if (type == Xml.TEXT && parser.isWhitespace()) {
                type = Xml.WHITESPACE;
            }
            Vector attributes = new Vector();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                attributes.addElement(parser.getAttributeName(i) + "=\"" + parser.getAttributeValue(i) + "\"");
            }
            return new ParseEvent(type, parser.getName(), parser.getText(), attributes);
        } catch (XmlPullParserException e) {
            throw new IOException(e.getMessage());
        }
    }
}
