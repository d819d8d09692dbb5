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

    public static Point getSizeOfResource(Resources resources, int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, id, options);
        return new Point(options.outWidth, options.outHeight);
    }

    public static Point getSizeOfAssetPath(String path, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Unlike getSizeOfResource, this decodes the whole bitmap just to read its size.
        options.inJustDecodeBounds = false;
        BitmapFactory.decodeStream(getStreamForAssetPath(path, context), null, options);
        return new Point(options.outWidth, options.outHeight);
    }

    public static Point getSizeOfExpansionAssetPath(String namePrefix) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        BitmapFactory.decodeStream(getStreamForExpansionAssetPath(namePrefix), null, options);
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * The caller owns and must close the stream. An IOException becomes a RuntimeException, so
     * callers such as Page.getBitmap must catch it.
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
        try {
            return BitmapRegionDecoder.newInstance(getStreamForAssetPath(path, context), false);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Couldn't get bitmap decoder");
        }
    }

    public static BitmapRegionDecoder getDecoderForExpansionAssetPath(String namePrefix) {
        try {
            InputStream inputStream = getStreamForExpansionAssetPath(namePrefix);
            // A missing expansion asset yields null rather than an exception.
            return inputStream == null ? null : BitmapRegionDecoder.newInstance(inputStream, false);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Couldn't get bitmap decoder");
        }
    }

    public static Bitmap getBitmapForAssetPath(String path, Context context) {
        return BitmapFactory.decodeStream(getStreamForAssetPath(path, context));
    }

    public static Bitmap getBitmapForExpansionAssetPath(String path, Context context) {
        // The context is unused; expansion assets come from the application instance.
        return BitmapFactory.decodeStream(getStreamForExpansionAssetPath(path));
    }
}
