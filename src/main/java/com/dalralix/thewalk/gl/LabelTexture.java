/*
 * Draws a text label into a new ARGB bitmap and uploads it as an OpenGL texture. StaticLayout
 * wraps the text to the bitmap width and centres each line horizontally. The block is then moved
 * down according to the vertical alignment before drawing. The handle returned by GLHelper becomes
 * a LabelTexture, which needs no loading by name.
 */
package com.dalralix.thewalk.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dalralix.thewalk.helpers.GLHelper;

/**
 * Represents a texture that contains a drawn label
 *
 */
public class LabelTexture extends Texture {

    /**
     * Private, so instances come only from the make factories, which always supply an uploaded
     * handle.
     */
    private LabelTexture(int handle) {
        super(handle);
    }

    public static LabelTexture make(String text) {
        // Defaults: size 30, vertically centred, no shadow, 256 by 256 bitmap.
        return make(text, 30f, VerticalAlignment.CENTRE, false);
    }

    public static LabelTexture make(String text, float textSize,
                                    VerticalAlignment valign,
                                    boolean shadow) {
        return make(text, textSize, valign, shadow, 256, 256);
    }

    public static LabelTexture make(String text, float textSize,
            VerticalAlignment valign,
            boolean shadow,
            int textureWidth, int textureHeight) {
        // Do the draw
        Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFFFF);
        // The size is doubled, so a requested 30 draws at 60 pixels.
        p.setTextSize(2 * textSize);
        // Black shadow with blur radius 4, offset 3 pixels right and 3 down.
        if (shadow) p.setShadowLayer(4, 3, 3, Color.BLACK);

        TextPaint tp = new TextPaint(p);

        // Wraps at the full bitmap width with line spacing multiplier 1 and no extra spacing.
        StaticLayout layout = new StaticLayout(text, 0, text.length(), tp, bitmap.getWidth(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);

        int offsetY = 0;
        switch (valign) {
            case TOP:
                offsetY = 0;
                break;
            case CENTRE:
                // For a 256-pixel bitmap and a 100-pixel layout, floor(156 / 2) gives 78; a layout
                // taller than the bitmap gives a negative offset, so text is cut off at both
                // edges.
                offsetY = (int)Math.floor((bitmap.getHeight() - layout.getHeight()) / 2.0);
                break;
            case BOTTOM:
                // Puts the layout's last line flush with the bitmap's bottom edge.
                offsetY = bitmap.getHeight() - layout.getHeight();
                break;
        }

        canvas.translate(0, offsetY);
        layout.draw(canvas);

        int handle = GLHelper.uploadBitmapToTexture(bitmap);
        return new LabelTexture(handle);
    }

    public static enum VerticalAlignment {
        TOP,
        CENTRE,
        BOTTOM
    }
}
