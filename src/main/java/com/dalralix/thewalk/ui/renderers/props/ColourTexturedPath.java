package com.dalralix.thewalk.ui.renderers.props;

import android.opengl.GLES20;

import com.dalralix.thewalk.gl.Texture;
import com.dalralix.thewalk.math.Colour;
import com.dalralix.thewalk.math.Path;
import com.dalralix.thewalk.ui.renderers.BaseRenderer;
import com.dalralix.thewalk.ui.renderers.programs.ColourAlphaTextureProgram;
import com.dalralix.thewalk.ui.renderers.programs.ColourTextureProgram;

import java.nio.FloatBuffer;

/**
 * A path is a textured, coloured triangle strip with a stroke-adjustable width
 */
public class ColourTexturedPath extends Prop {

    /**
     * Default width of a path
     */
    private static final float PATH_WIDTH = 3;

    // OpenGL buffers for textures
    private static final float[] textureCoordsTile = new float[] {
            0, 1,
            0, 0,
            1, 1,
            1, 0
    };

    // Stuff that needs to persist
    private Texture mTexture;
    private Colour mColour;
    private int mPointCount;

    // OpenGL buffers
    private FloatBuffer mStripVertexBuffer;
    private FloatBuffer mTextureCoordsBuffer;

    /**
     * Construct a path
     *
     * @param renderer The renderer in which this path will draw
     * @param path The {@link Path} that this prop will display
     * @param pathType The type of path that this is to be. The valid path types can be found in {@link PathType}
     * @param colour The colour that the texture will be tinted
     */
    public ColourTexturedPath(BaseRenderer renderer, Path path, PathType pathType, Colour colour) {
        this(renderer, path, pathType, colour, PATH_WIDTH);
    }

    /**
     * Construct a path
     *
     * @param renderer The renderer in which this path will draw
     * @param path The {@link Path} that this prop will display
     * @param pathType The type of path that this is to be. The valid path types can be found in {@link PathType}
     * @param colour The colour that the texture will be tinted
     * @param width The width of the path
     */
    public ColourTexturedPath(BaseRenderer renderer, Path path, PathType pathType, Colour colour, float width) {
        super(renderer);
        mColour = colour;
        mPointCount = path.getPointCount();
        // A triangle strip has two vertices per path point, one on each side. For example, 10
        // points give 20 vertices.
        int numCoordinates = mPointCount*2; // 2 vertices per point on the path

        // Generate and and buffer the vertices
        float[] vertices = path.toTriangleStrip(width);
        mStripVertexBuffer = makeFloatBuffer(vertices);

        // Generate and buffer the texture coordinates by repeating textureCoordsTile
        float[] coords = new float[numCoordinates*2]; // 4 floats per point on the path for X, Y coordinates
        int startPointer = 0;
        // Each vertex takes two texture floats, so the array holds pointCount*4 floats. The 8-float
        // tile cycles 0,1,0,0,1,1,1,0: each vertex pair spans the v=1 and v=0 edges, and u
        // alternates between 0 and 1 from one path point to the next.
        for (int i = 0; i < coords.length; i++) {
            int pointer = (startPointer++) % textureCoordsTile.length;
            coords[i] = textureCoordsTile[pointer];
        }
        mTextureCoordsBuffer = makeFloatBuffer(coords);

        // Set the texture we will use based off the type of path
        switch (pathType) {
            case PATH:
                mTexture = getRenderer().getTextureManager().get("white-path-texture-64.png");
                break;
            case SHADOW:
                mTexture = getRenderer().getTextureManager().get("path-shadow-texture-64.png");
                break;
        }
    }

    /**
     * Draw the path to the screen using the triangle strips
     *
     * @param camera The camera
     */
    @Override
    protected void onDraw(FloatBuffer camera) {
        ColourAlphaTextureProgram.get().start(camera, mStripVertexBuffer, mTextureCoordsBuffer, mTexture, mColour, getRenderer().getTransitionInValue());
        // The vertex count must match the strip built by toTriangleStrip, which is mPointCount*2.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mPointCount*2);
        ColourTextureProgram.get().finish();
    }

    /**
     * Set the colour of this path in real time
     *
     * @param colour Colour to set this path
     */
    public void setColour(Colour colour) {
        mColour = colour;
    }

    /**
     * The type of this path
     */
    public enum PathType {
        /**
         * A path for the user to walk on
         */
        PATH,

        /**
         * A semi-opaque path displayed under another path to give it the appearance of being floated
         */
        SHADOW
    }
}
