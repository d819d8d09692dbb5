/*
 * Wraps an OpenGL texture handle that is either given directly or loaded lazily by name. A named
 * texture is loaded through TextureManager on the first getHandle call. invalidate marks the
 * texture as unloaded, so the next getHandle loads it again.
 */
package com.dalralix.thewalk.gl;

/**
 * Interface to a texture
 */
public class Texture {
    private static final String TAG = "Texture";
    private static final boolean LOGGING = false;

    private static final int NOT_LOADED = -1;

    private String mTextureName;
    private int mHandle = NOT_LOADED;

    public Texture(int handle) {
        mHandle = handle;
    }

    public Texture(String textureName) {
        mTextureName = textureName;
    }

    public int getHandle() {
        if (!isLoaded()) {
            load();
        }
        return mHandle;
    }

    public boolean isLoaded() {
        return mHandle != NOT_LOADED;
    }

    public void load() {
        // A name of "sky.png" loads the asset "textures/sky.png".
        mHandle = TextureManager.loadTexture("textures/" + mTextureName);
    }

    public void invalidate() {
        mHandle = NOT_LOADED;
    }
}
