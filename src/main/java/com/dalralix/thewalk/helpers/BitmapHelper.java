/*
 * Static helpers that open images either from the APK assets or through WalkApplication's
 * expansion files. The result is a full Bitmap, only its dimensions, or a BitmapRegionDecoder for
 * decoding parts of it. An asset stream that cannot be opened raises a RuntimeException, while an
 * expansion stream may come back null and lead to null results. Every stream opened here is closed
 * before the method returns.
 */
package com.dalralix.thewalk.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;

import com.dalralix.thewalk.WalkApplication;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers to get various values and types from un-loaded bitmaps
 *
 */
public class BitmapHelper {

    /**
     * inJustDecodeBounds reads only the header, so no pixels are allocated; BitmapFactory sets
     * outWidth to -1 when decoding fails.
     */
    public static Point getSizeOfResource(Resources resources, int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, id, options);
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * The options object is passed to the decoder so outWidth and outHeight are filled in; the
     * decoded bitmap itself is discarded.
     */
    public static Point getSizeOfAssetPath(String path, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        decodeAndClose(getStreamForAssetPath(path, context), options);
        return new Point(options.outWidth, options.outHeight);
    }

    public static Point getSizeOfExpansionAssetPath(String namePrefix) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        decodeAndClose(getStreamForExpansionAssetPath(namePrefix), options);
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * Wraps IOException in RuntimeException so callers need not declare it; Page.getBitmap relies
     * on this to catch missing assets.
     */
    public static InputStream getStreamForAssetPath(String path, Context context) {
        try {
            return context.getAssets().open(path);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Couldn't open input stream");
        }
    }

    public static InputStream getStreamForExpansionAssetPath(String namePrefix) {
        return WalkApplication.getInstance().getExpansionAssetInputStream(namePrefix);
    }

    public static BitmapRegionDecoder getDecoderForAssetPath(String path, Context context) {
        // The decoder is built from the open stream, and try-with-resources closes the stream once
        // newInstance returns; false requests a non-shareable decoder.
        try (InputStream inputStream = getStreamForAssetPath(path, context)) {
            return BitmapRegionDecoder.newInstance(inputStream, false);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Couldn't get bitmap decoder");
        }
    }

    public static BitmapRegionDecoder getDecoderForExpansionAssetPath(String namePrefix) {
        try (InputStream inputStream = getStreamForExpansionAssetPath(namePrefix)) {
            // A null expansion stream gives a null decoder instead of an exception.
            return inputStream == null ? null : BitmapRegionDecoder.newInstance(inputStream, false);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Couldn't get bitmap decoder");
        }
    }

    public static Bitmap getBitmapForAssetPath(String path, Context context) {
        return decodeAndClose(getStreamForAssetPath(path, context), null);
    }

    public static Bitmap getBitmapForExpansionAssetPath(String path, Context context) {
        return decodeAndClose(getStreamForExpansionAssetPath(path), null);
    }

    /** Decodes the stream, which may be null, and closes it. */
    private static Bitmap decodeAndClose(InputStream stream, BitmapFactory.Options options) {
        // Java skips close() for a null resource, and BitmapFactory.decodeStream returns null for
        // a null or undecodable stream.
        try (InputStream closed = stream) {
            return BitmapFactory.decodeStream(closed, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Couldn't close input stream");
        }
    }
}
