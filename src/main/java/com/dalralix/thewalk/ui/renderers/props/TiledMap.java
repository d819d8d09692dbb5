/*
 * Draws a tall map image split into a vertical stack of textures loaded as path.0, path.1 and so
 * on. The constructor works out the tile count from the map height, loads each texture and builds
 * one quad per tile; onDraw then draws every quad in turn with the plain texture program.
 */
package com.dalralix.thewalk.ui.renderers.props;

import android.content.Context;
import android.opengl.GLES20;

import com.dalralix.thewalk.gl.Texture;
import com.dalralix.thewalk.helpers.GLHelper;
import com.dalralix.thewalk.ui.renderers.BaseRenderer;
import com.dalralix.thewalk.ui.renderers.programs.TextureProgram;

import java.nio.FloatBuffer;

public class TiledMap extends Prop {

    private static final int TILE_WIDTH = 1024;
    private static final int TILE_HEIGHT = 512;
    /**
     * Tiles are drawn at half the texture's pixel size: 512 texture rows become 256 units, and
     * 0.625 of 1024 columns, 640 pixels, spans 320 units.
     */
    private static final float HEIGHT = TILE_HEIGHT / 2;
    private static final float WIDTH = 320f;
    private static final float RIGHT_TEX_COORD = 0.625f;
    private int mTileCount;
    private Texture[] mMapTileTextures;

    /**
     * Only used for its vertex count, 12 / 3 = 4 strip vertices per tile; each tile's positions
     * come from makeVertices.
     */
    private static final float vertices[] = {
            0, 0, 0,
            0, HEIGHT, 0,
            WIDTH, 0, 0,
            WIDTH, HEIGHT, 0
    };
    private FloatBuffer mTextureCoordsByteBuffer;
    private FloatBuffer[] mVertexByteBuffers;
    /**
     * v is 1 at the quad's y = 0 edge and 0 at y = HEIGHT, so texture rows run opposite to the
     * quad's y axis.
     */
    private static final float textureCoords[] = {
            0f, 1f,
            0f, 0f,
            RIGHT_TEX_COORD, 1f,
            RIGHT_TEX_COORD, 0f
    };

    public TiledMap(BaseRenderer renderer, String path, int height, Context context) {
        super(renderer);
        mTextureCoordsByteBuffer = makeFloatBuffer(textureCoords);
        // E.g. height 600 gives ceil(1200 / 512) = 3 tiles, covering 3 * 256 = 768 units.
        mTileCount = (int) Math.ceil(height * 2 / (double) TILE_HEIGHT);
        mMapTileTextures = new Texture[mTileCount];
        mVertexByteBuffers = new FloatBuffer[mTileCount];
        for (int i = 0; i < mTileCount; i++) {
            mMapTileTextures[i] = new Texture(GLHelper.loadTexture(context, path + "." + i, true));
            mVertexByteBuffers[i] = makeFloatBuffer(makeVertices(i));
        }
    }

    private float[] makeVertices(int i) {
        // Tiles stack along y, tile i starting at i * 256 with the same corner order as the static
        // table.
        float offset = i * HEIGHT;
        return new float[]{
                0, offset, 0,
                0, offset + HEIGHT, 0,
                WIDTH, offset, 0,
                WIDTH, offset + HEIGHT, 0
        };
    }

    @Override
    protected void onDraw(FloatBuffer m) {
        for (int i = 0; i < mTileCount; i++) {
            // Each tile binds its own buffer and texture and is finished before the next one
            // starts.
            TextureProgram.get().start(m, mVertexByteBuffers[i], mTextureCoordsByteBuffer,
                    mMapTileTextures[i]);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
            TextureProgram.get().finish();
        }
    }

}
