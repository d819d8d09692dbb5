/*
 * Describes one tutorial page whose fields Gson fills from the manifest, after which Tutorial sets
 * the root path and context and gives the page's style a parent. The image getters turn a stored
 * file name into a Bitmap by joining it to the root path and decoding it through BitmapHelper. A
 * missing name or a failed load gives null rather than an exception. StackedItem entries resolve
 * their own images through the page passed to them.
 */
package com.dalralix.thewalk.data.tutorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.dalralix.thewalk.helpers.BitmapHelper;

/**
 * Defines a single page in a tutorial
 *
 */
public class Page {
    private Context context;
    private String rootPath;
    /**
     * Starts as an empty Style so that a page with no style in the manifest still has one for
     * Tutorial to attach the document style to.
     */
    private Style style = new Style();

    private String image;
    private String backgroundImage;
    private String fallbackImage;
    private Annotation[] annotations;
    private String caption;
    private StackedItem[] stackedItems;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String path) {
        rootPath = path;
    }

    public String getCaption() {
        // Slashes become newlines, as in Annotation; a null caption throws NullPointerException.
        return caption.replace('/', '\n');
    }

    public Bitmap getImage() {
        return getBitmap(image);
    }

    public Bitmap getBackgroundImage() {
        return getBitmap(backgroundImage);
    }

    public Bitmap getFallbackImage() {
        return getBitmap(fallbackImage);
    }

    public Style getStyle() {
        return style;
    }

    public Annotation[] getAnnotations() {
        return annotations;
    }

    public StackedItem[] getStackedItems() {
        return stackedItems;
    }

    /**
     * Needs rootPath and context set first; root "intro" and name "a.png" load asset
     * "intro/a.png". A RuntimeException, which BitmapHelper throws when an asset cannot be opened,
     * is printed and turned into a null result.
     */
    protected Bitmap getBitmap(String name) {
        Bitmap bitmap = null;
        if (name != null) {
            try {
                bitmap = BitmapHelper.getBitmapForAssetPath(getRootPath() + "/" + name, getContext());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public class StackedItem {
        private String title;
        private String detail;
        private String image;
        private String color;

        public String getTitle() {
            return title;
        }

        public String getDetail() {
            return detail;
        }

        /**
         * Takes the page explicitly so the item's image name is resolved against that page's root
         * path and context.
         */
        public Bitmap getImage(Page page) {
            return page == null ? null : page.getBitmap(image);
        }

        public int getColor() {
            // Returns 0 when no colour is given; a malformed colour string makes Color.parseColor
            // throw IllegalArgumentException.
            return color != null ? Color.parseColor(color) : 0;
        }
    }
}
