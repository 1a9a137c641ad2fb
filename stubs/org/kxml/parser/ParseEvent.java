/*
 * Stand-in for kXML 1's org.kxml.parser.ParseEvent, which no registry serves:
 * one event read by XmlParser.
 */
package org.kxml.parser;

import java.util.Vector;

public class ParseEvent {

    private int type;
    private String name;
    private String text;
    private Vector attributes;

    public ParseEvent(int type, String name, String text, Vector attributes) {
        this.type = type;
        this.name = name;
        this.text = text;
        this.attributes = attributes;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    /** The start tag's attributes, each as name="value". */
    public Vector getAttributes() {
        return attributes;
    }
}
