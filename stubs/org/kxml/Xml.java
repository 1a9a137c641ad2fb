/*
 * Stand-in for kXML 1's org.kxml.Xml, which no registry serves: the event
 * types that the MIDlets read, with the numbers of kXML 2, which does the parsing.
 */
package org.kxml;

import org.xmlpull.v1.XmlPullParser;

public class Xml {

    public static final int START_TAG = XmlPullParser.START_TAG;
    public static final int END_TAG = XmlPullParser.END_TAG;
    public static final int TEXT = XmlPullParser.TEXT;
    public static final int WHITESPACE = XmlPullParser.IGNORABLE_WHITESPACE;
    public static final int END_DOCUMENT = XmlPullParser.END_DOCUMENT;
}
