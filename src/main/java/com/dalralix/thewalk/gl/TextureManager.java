/*
 * Hands out named Texture objects from a per-instance cache and loads texture assets through the
 * GLHelper loader it extends. init must be called first, because get and loadTexture read the
 * static context it stores. Textures are created unloaded and load themselves on first use.
 * invalidateCache only marks every cached texture unloaded, so each one reloads on its next
 * getHandle.
 */
package com.dalralix.thewalk.gl;

import android.app.Application;
import android.content.Context;

import com.dalralix.thewalk.helpers.GLHelper;

import java.nio.FloatBuffer;
import java.util.HashMap;

/**
 * Caches textures by name and loads them from the assets on demand
 */
public class TextureManager extends GLHelper {

    private static Context sContext;

    // For quick reference we have a texture with the same coords as the screen
    public static final FloatBuffer FULL_TEXTURE_COORDS = makeFloatBuffer(new float[] {
            0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            1.0f, 0.0f
    });

    private final HashMap<String, Texture> mTextureCache = new HashMap<>();

    public static void init(Application app) {
        sContext = app.getApplicationContext();
    }

    public Texture get(String key) {
        // Only get checks initialisation; loadTexture called before init passes a null context to
        // GLHelper.
        if (sContext == null) throw new RuntimeException("TextureCache class is not initialised - must call init() first");

        // Unknown keys get a new unloaded Texture, so repeated calls with one key return the same
        // instance.
        if (!mTextureCache.containsKey(key)) {
            Texture texture = new Texture(key);
            mTextureCache.put(key, texture);
        }
        return mTextureCache.get(key);
    }

    public Context getContext() {
        return sContext;
    }

    /**
     * Static so Texture.load can call it without a manager instance.
     */
    public static int loadTexture(String name) { return loadTexture(sContext, name, false); }

    public void invalidateCache() {
        for (Texture texture : mTextureCache.values()) {
            texture.invalidate();
        }
    }
}
