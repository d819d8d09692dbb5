package com.dalralix.thewalk.helpers;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole text of a raw resource or an asset.
 */
public class RawStringHelper {
    private static final String TAG = "RawStringHelper";

    public static String getString(Context context, int rawId) {
        try {
            return readAll(context.getResources().openRawResource(rawId));
        } catch (IOException e) {
            throw new RuntimeException("Can't read raw resource " + rawId, e);
        }
    }

    /**
     * Returns null when the asset can't be read.
     */
    public static String getAsset(Context context, String path) {
        try {
            return readAll(context.getAssets().open(path));
        } catch (IOException e) {
            Log.e(TAG, "Can't read asset " + path, e);
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
