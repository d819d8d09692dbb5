/*
 * Resolves caption size and colours through a chain of parent styles: a value left unset here (0
 * or null) is taken from the parent, and the result is 0 when no style in the chain sets it. The
 * two image flags and the typeface are read only from this style and are not inherited.
 */
package com.dalralix.thewalk.data.tutorial;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * Defines a visual style for a single tutorial or page
 */
public class Style {
    private Style parentStyle; // null if it's a document parent

    private String backgroundColor;

    private float captionSize;
    private String textColor;

    private boolean isImageEdgeToEdge;
    private boolean imageNeedsTopMargin;

    public float getCaptionSize() {
        // Zero counts as unset, so a page size of 0 with a document size of 18 yields 18; a page
        // cannot force the size to 0.
        return captionSize != 0 ? captionSize : (parentStyle != null ? parentStyle.getCaptionSize() : 0);
    }

    public int getBackgroundColor() {
        // A set string such as "#FF0000" is parsed here each call; 0 from an empty chain is fully
        // transparent.
        return backgroundColor != null ? Color.parseColor(backgroundColor) :
                (parentStyle != null ? parentStyle.getBackgroundColor() : 0);
    }

    public int getTextColor() {
        return textColor != null ? Color.parseColor(textColor) :
                (parentStyle != null ? parentStyle.getTextColor() : 0);
    }

    public boolean isImageEdgeToEdge() {
        return isImageEdgeToEdge;
    }

    public boolean getImageNeedsTopMargin() {
        return imageNeedsTopMargin;
    }

    public Typeface getCaptionTypeface() {
        // Creates a Typeface on every call, and no field of the style affects it.
        return Typeface.create("Roboto", Typeface.NORMAL);
    }

    public Style getParentStyle() {
        return parentStyle;
    }

    public void setParentStyle(Style s) {
        parentStyle = s;
    }
}
