/*
 * Reads "<path>/manifest.json" from the assets with Gson, then walks every page to attach the
 * folder path, the context and the document style as the page style's parent.
 */
package com.dalralix.thewalk.data.tutorial;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dalralix.thewalk.helpers.RawStringHelper;

/**
 * A class representing a tutorial read from the APK
 *
 */
public class Tutorial {
    private Manifest manifest;

    public Style getStyle() { return manifest.style; }
    /**
     * The index is not checked, so a value outside 0 to getPageCount()-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public Page getPage(int index) { return manifest.pages[index]; }
    public int getPageCount() { return manifest.pages.length; }

    public Tutorial(Context context, String path) {
        try {
            String manifestString = RawStringHelper.getAsset(context, path +"/manifest.json");
            Gson gson = new Gson();
            // On a JsonSyntaxException the error is only printed, leaving manifest null, and every
            // getter then throws NullPointerException.
            manifest =  gson.fromJson(manifestString, Manifest.class);

            // Resolve parents and contexts
            Style docStyle = getStyle();
            // This must run before any page image is requested, because Page.getBitmap builds
            // paths from rootPath and needs context.
            for (Page p : manifest.pages) {
                p.setRootPath(path);
                p.setContext(context);
                Style s = p.getStyle();
                s.setParentStyle(docStyle);
            }

        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

    }

    private class Manifest {
        Style style;
        Page[] pages;
    }

}
