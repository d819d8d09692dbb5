/*
 * Holds one tutorial annotation's text, anchor and offset as parsed from the tutorial data, with
 * slashes in the text read back as line breaks.
 */
package com.dalralix.thewalk.data.tutorial;

public class Annotation {
    private String text;
    private String anchor;

    private Offset offsetFromCenter;

    public String getText() {
        // Every '/' becomes a newline, so "Tap here/to start" reads as two lines; a null text
        // throws NullPointerException.
        return text.replace('/', '\n');
    }

    public String getAnchor() {
        return anchor;
    }

    public Offset getOffsetFromCenter() {
        return offsetFromCenter;
    }

    public class Offset {
        public int x;
        public int y;
        public int scale;
    }
}
