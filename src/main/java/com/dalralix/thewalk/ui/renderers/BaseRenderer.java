package com.dalralix.thewalk.ui.renderers;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.dalralix.thewalk.gl.TextureManager;
import com.dalralix.thewalk.helpers.GLHelper;
import com.dalralix.thewalk.math.Dynamic;
import com.dalralix.thewalk.math.LinearDynamic;
import com.dalralix.thewalk.ui.views.GLTextureView;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base for the GL renderers: clears each frame, picks the blend mode from the fade-in transition,
 * builds the normalising matrix and caps the frame rate.
 */
public abstract class BaseRenderer extends GLHelper implements GLTextureView.Renderer {

    public enum BlendMode {
        PREMULTIPLIED_ALPHA, TRUE_ALPHA
    }

    private static final String TAG = "BaseRenderer";

    // Width of the normalised coordinate space the viewport is scaled to.
	public static final float NORMALISED_WIDTH = 320f;

    // Screen dimensions
    private int pixelWidth = 100;
    private int pixelHeight = 100;

    // Translation value for the background - set this to move the map back and
    // forward.
	private int pixelYTranslation = 0;
	private float wixelYTranslation = 0;

    // Transitions
	private Dynamic mTransitionInDynamic = new Dynamic(0);
	private boolean mRendering = false;	

    // UI data
    protected FloatBuffer mScaleMatrixBuffer;
    private TextureManager mTextureManager;
    private Context mContext;

    // Performance logging
	private static final boolean FPS_LOGGING = false;
    private int mFpsCounter;
    private long mFrameTimerStart;
    private long mFrameTimeSum;
    private long mDrawStart;
    private long mDrawTime;
    private long mSleepTime;
    private long mSleepMillis;

    private int mViewportHeight;
     
    public BaseRenderer(Context context) {
        mContext = context;
        mTextureManager = new TextureManager();
        mFrameTimerStart = System.nanoTime();
    }

    protected Context getContext() {
        return mContext;
    }
    
    public TextureManager getTextureManager() {
    	return mTextureManager;
    }

    /**
     * Builds a matrix that maps vertices given in normalised units onto a
     * canvas of size NORMALISED_WIDTH x variable height.
     *
     * The matrix returned positions (0,0) at the bottom left hand side of the
     * viewport, shifted vertically by the given translation.
     *
     */
	protected float[] makeNormalisingMVPMatrix(int width, int height,
			int pixelYTranslation) {
        // Records the height so getViewportHeight can report it; the last caller of this method
        // wins.
        mViewportHeight = height;
        // Initialise an identity matrix
		float[] m = new float[] { 1.0f, 0.0f, 0.0f, 0.0f, 
								  0.0f, 1.0f, 0.0f, 0.0f,
                                  0.0f, 0.0f, 1.0f, 0.0f, 
								  0.0f, 0.0f, 0.0f, 1.0f };

        // translate the matrix so -1,-1 is the origin, in line
        // with OpenGL NDC coordinates
		Matrix.translateM(m,0, -1f, -1f, 0f);

        // Scale the matrix so the canvas size is the screen size in pixels:
		Matrix.scaleM(m,0, 2f / width, 2f / height, 1.0f);
        // Calculate the factor NORMALISED_WIDTH needs to be multiplied by to
        // fill the viewport:
		float scaleFactor = width / NORMALISED_WIDTH;
		// The translation is applied before the normalising scale, so it stays in pixels rather
		// than normalised units.
		Matrix.translateM(m, 0, 0f, pixelYTranslation, 0f);
		Matrix.scaleM(m, 0, scaleFactor, scaleFactor, 1.0f);

        return m;
    }
    
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Screen dimensions may have changed, update our viewport!
        GLES20.glViewport(0, 0, width, height);
        Log.i(TAG, "Making normalising matrix for viewport: " + width + "x" + height);

        pixelWidth = width;
        pixelHeight = height;
    }

    protected void updateMVPMatrix() {
    	// The translation is negated, so a positive pixelYTranslation moves the drawing down the
    	// screen.
    	mScaleMatrixBuffer = makeFloatBuffer(makeNormalisingMVPMatrix(pixelWidth, pixelHeight, -pixelYTranslation));
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        mDrawStart = System.nanoTime();

		GLES20.glClearColor(1f, 1f, 1f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_BLEND);
        // Has to run every frame because the default mode flips once the fade-in value reaches 1.
        setBlendMode();
    }

    /**
     * Both modes add colours. Premultiplied takes source colour as is, true alpha weights it by
     * source alpha. Alpha is blended the same way in both modes.
     */
    public void setBlendMode(BlendMode mode) {
        switch (mode) {
            case PREMULTIPLIED_ALPHA:
                GLES20.glBlendEquationSeparate(GLES20.GL_FUNC_ADD, GLES20.GL_FUNC_ADD);
                GLES20.glBlendFuncSeparate(
                        GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, // Colour
                        GLES20.GL_ONE, GLES20.GL_DST_ALPHA);          // Alpha
                break;
            case TRUE_ALPHA:
                GLES20.glBlendEquationSeparate(GLES20.GL_FUNC_ADD, GLES20.GL_FUNC_ADD);
                GLES20.glBlendFuncSeparate(
                        GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, // Colour
                        GLES20.GL_ONE, GLES20.GL_DST_ALPHA);                // Alpha
                break;
        }
    }

    public void setBlendMode() {
        setBlendMode(getDefaultBlendMode());
    }

    public BlendMode getDefaultBlendMode() {
        // True alpha is used while the fade-in is still below 1. Premultiplied alpha is used once
        // it is complete.
        return getTransitionInValue() < 1 ? BlendMode.TRUE_ALPHA : BlendMode.PREMULTIPLIED_ALPHA;
    }

    protected void setPixelYTranslation(int pixelYTranslation) {
    	this.pixelYTranslation = pixelYTranslation;
    	updateMVPMatrix();
    }

	protected void setWixelYTranslation(float wixels) {
		this.wixelYTranslation = wixels;
	}

	public int getPixelYTranslation() {
		return pixelYTranslation;
	}

	public float getWixelYTranslation() {
		return wixelYTranslation;
	}

	public float getViewportHeight() {
		return mViewportHeight;
	}

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Regenerate all the textures. Only necessary when we lose our OpenGL
        // context.
    	mTextureManager.invalidateCache();
    }
    
    /**
     * Subclasses must call this at the end of every frame. The first call starts the fade-in and
     * fires onFinishedDrawingFirstFrame once.
     */
    protected void onFinishedDrawingFrame() {
        if(!mRendering) {
			mRendering = true;
			// Replaces the constant-zero dynamic, so getTransitionInValue stays at 0 until the
			// first frame is done.
			mTransitionInDynamic = new LinearDynamic(0, 0, 1, 3);		
			onFinishedDrawingFirstFrame();
        }
        mDrawTime = System.nanoTime() - mDrawStart;
        // Sleep off the rest of a 20ms frame
        if (mDrawTime < 20000000L) {
        	mSleepTime = 20000000L - mDrawTime;
        	mSleepMillis = mSleepTime / (1000 * 1000);
        	try {
				Thread.sleep(mSleepMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
	}
    
	protected void onFinishedDrawingFirstFrame() {
		// Subclasses should override if needed
	}

	public float getTransitionInValue() {
		return mTransitionInDynamic.getValue();
	}

	public float getLastDrawTime() {
		return mDrawTime;
	}

}
