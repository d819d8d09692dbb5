/*
 * Splits work between the UI thread, which receives the SurfaceTextureListener callbacks and the
 * pause calls, and one RenderThread per available surface texture, which owns every EGL object.
 * The two share only the size, pause and finish flags, read and written under the thread's monitor
 * through setSize, setPaused and finish. A pause requested before any surface exists is kept in
 * mPaused and handed to the next thread. setRenderer must come first, since each thread captures
 * the renderer when it is built.
 */
package com.dalralix.thewalk.ui.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView that draws with OpenGL ES 2.0 on a render thread of its own, which runs while its
 * surface texture is available: onSurfaceCreated for each new GL context, onSurfaceChanged on
 * each size change, then onDrawFrame and a buffer swap in a loop. The renderer paces its frames.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Log tag for EGL setup, interrupt and buffer-swap failures.
     */
    private static final String TAG = "GLTextureView";

    /**
     * EGL10 does not name these two: the context attribute key for the client API version, and the
     * renderable-type bit for ES 2.0.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    /**
     * Each method is called on the render thread only, while its context and surface are current.
     */
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);
    }

    private Renderer mRenderer;
    private RenderThread mRenderThread;
    /**
     * Kept on the view so that a pause arriving while no thread exists still applies to the thread
     * made later.
     */
    private boolean mPaused;

    public GLTextureView(Context context) {
        super(context);
        // Lets what lies behind the view show through where frames leave alpha below 1; the chosen
        // config has 8 alpha bits.
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    /**
     * Must be called before the surface texture becomes available.
     */
    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
    }

    /**
     * Resumes drawing after onPause.
     */
    public void onResume() {
        mPaused = false;
        // No thread exists before the surface is available or after it is destroyed, and then
        // mPaused alone carries the state.
        if (mRenderThread != null) {
            mRenderThread.setPaused(false);
        }
    }

    /**
     * Stops drawing, keeping the GL context, until onResume.
     */
    public void onPause() {
        mPaused = true;
        if (mRenderThread != null) {
            mRenderThread.setPaused(true);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Each available surface texture gets a fresh thread with fresh EGL objects, so
        // onSurfaceCreated runs again.
        mRenderThread = new RenderThread(surface, mRenderer, width, height, mPaused);
        mRenderThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Only records the size; the render thread calls onSurfaceChanged before its next frame.
        mRenderThread.setSize(width, height);
    }

    /**
     * Ends the render thread and waits for it, so its EGL surface is gone before the surface
     * texture is released.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mRenderThread.finish();
        mRenderThread = null;
        // Returning true lets TextureView release the surface texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * The guarded fields are the only state the UI thread writes; the EGL fields are touched only
     * by run and the methods it calls.
     */
    private static class RenderThread extends Thread {
        private final SurfaceTexture mSurfaceTexture;
        private final Renderer mRenderer;

        // Guarded by this
        private int mWidth;
        private int mHeight;
        private boolean mSizeChanged;
        private boolean mPaused;
        /**
         * Once set it stays set, and drawFrames returns false at its next check, even while
         * paused.
         */
        private boolean mFinished;

        /**
         * Set by startEgl and cleared by finishEgl.
         */
        private EGL10 mEgl;
        private EGLDisplay mEglDisplay;
        private EGLConfig mEglConfig;
        private EGLContext mEglContext;
        private EGLSurface mEglSurface;

        RenderThread(SurfaceTexture surfaceTexture, Renderer renderer, int width, int height, boolean paused) {
            super("GLTextureView render thread");
            mSurfaceTexture = surfaceTexture;
            mRenderer = renderer;
            mWidth = width;
            mHeight = height;
            mPaused = paused;
        }

        /**
         * No notifyAll is needed: mSizeChanged stays set until read, so a paused thread applies
         * the size once resumed.
         */
        synchronized void setSize(int width, int height) {
            mWidth = width;
            mHeight = height;
            mSizeChanged = true;
        }

        /**
         * notifyAll wakes drawFrames from its wait so that unpausing takes effect at once.
         */
        synchronized void setPaused(boolean paused) {
            mPaused = paused;
            notifyAll();
        }

        /**
         * Runs on the UI thread: the flag is set under the lock so a waiting or drawing thread
         * sees it at its next check, then the caller blocks until run returns.
         */
        void finish() {
            synchronized (this) {
                mFinished = true;
                notifyAll();
            }
            try {
                join();
            } catch (InterruptedException e) {
                // join was cut short, so the interrupt status is restored for the caller.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            try {
                boolean contextLost;
                // Each pass builds a new context and surface; after a lost context the renderer
                // gets onSurfaceCreated again, since objects made in the old context are gone.
                do {
                    try {
                        startEgl();
                    } catch (RuntimeException | LinkageError e) {
                        // A LinkageError comes where the platform has no EGL library at all
                        Log.e(TAG, "EGL setup failed, nothing will be drawn", e);
                        // The finally block still releases whatever startEgl made before it threw.
                        return;
                    }
                    contextLost = drawFrames();
                    // Called here and again in finally; the second call finds mEglDisplay null and
                    // returns.
                    finishEgl();
                } while (contextLost);
            } catch (InterruptedException e) {
                Log.w(TAG, "Render thread interrupted");
            } finally {
                finishEgl();
            }
        }

        /**
         * Draws with the current context until the view ends the thread, returning false, or the
         * context is lost, returning true.
         */
        private boolean drawFrames() throws InterruptedException {
            GL10 gl = (GL10) mEglContext.getGL();
            mRenderer.onSurfaceCreated(gl, mEglConfig);
            // Forces onSurfaceChanged before the first frame of every context, even with no size
            // change.
            synchronized (this) {
                mSizeChanged = true;
            }
            while (true) {
                int width;
                int height;
                boolean sizeChanged;
                synchronized (this) {
                    // Looping guards against spurious wakeups; finish also ends a pause.
                    while (mPaused && !mFinished) {
                        wait();
                    }
                    if (mFinished) {
                        return false;
                    }
                    // Copied under the lock so the renderer runs outside it and setSize, setPaused
                    // or finish never wait on a frame.
                    width = mWidth;
                    height = mHeight;
                    sizeChanged = mSizeChanged;
                    mSizeChanged = false;
                }
                // For example, setSize(800, 600) then setSize(1080, 1920) between two frames gives
                // one onSurfaceChanged with 1080 by 1920.
                if (sizeChanged) {
                    mRenderer.onSurfaceChanged(gl, width, height);
                }
                mRenderer.onDrawFrame(gl);
                if (!mEgl.eglSwapBuffers(mEglDisplay, mEglSurface)) {
                    int error = mEgl.eglGetError();
                    // A lost context is rebuilt by run's loop rather than ending drawing.
                    if (error == EGL11.EGL_CONTEXT_LOST) {
                        return true;
                    }
                    // Any other failure ends the loop; run then releases EGL and the thread ends.
                    Log.e(TAG, "eglSwapBuffers failed: " + error + ", drawing stops");
                    return false;
                }
            }
        }

        /**
         * Makes an ES 2.0 context with an RGBA8888 config and a window surface on the surface
         * texture, and makes them current; throws if EGL can't.
         */
        private void startEgl() {
            mEgl = (EGL10) EGLContext.getEGL();
            mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (mEglDisplay == EGL10.EGL_NO_DISPLAY) {
                throw new RuntimeException("eglGetDisplay failed");
            }
            // The array receives the EGL major and minor version, which are not read.
            if (!mEgl.eglInitialize(mEglDisplay, new int[2])) {
                throw new RuntimeException("eglInitialize failed: " + mEgl.eglGetError());
            }

            // Key and value pairs ended by EGL_NONE; the colour sizes are minimums, so a matching
            // config may have more bits.
            int[] configAttributes = {
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_NONE
            };
            // Asks for one config; configCount says whether any matched.
            EGLConfig[] configs = new EGLConfig[1];
            int[] configCount = new int[1];
            if (!mEgl.eglChooseConfig(mEglDisplay, configAttributes, configs, 1, configCount) || configCount[0] == 0) {
                throw new RuntimeException("eglChooseConfig found no RGBA8888 ES 2.0 config: " + mEgl.eglGetError());
            }
            mEglConfig = configs[0];

            // Without this attribute EGL makes an ES 1.x context, which cannot run shaders.
            int[] contextAttributes = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            // EGL_NO_CONTEXT means nothing is shared, so textures and programs live in this
            // context alone.
            mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, contextAttributes);
            if (mEglContext == null || mEglContext == EGL10.EGL_NO_CONTEXT) {
                throw new RuntimeException("eglCreateContext failed: " + mEgl.eglGetError());
            }

            mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, mSurfaceTexture, null);
            if (mEglSurface == null || mEglSurface == EGL10.EGL_NO_SURFACE) {
                throw new RuntimeException("eglCreateWindowSurface failed: " + mEgl.eglGetError());
            }

            // Binds the context and surface to this thread; every GL call in drawFrames depends on
            // it.
            if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
                throw new RuntimeException("eglMakeCurrent failed: " + mEgl.eglGetError());
            }
        }

        /**
         * Releases whatever startEgl made; does nothing when there is nothing to release.
         */
        private void finishEgl() {
            if (mEglDisplay == null || mEglDisplay == EGL10.EGL_NO_DISPLAY) {
                return;
            }
            // Unbinds first, so the surface and context are destroyed while no longer current.
            mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            if (mEglSurface != null && mEglSurface != EGL10.EGL_NO_SURFACE) {
                mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
            }
            if (mEglContext != null && mEglContext != EGL10.EGL_NO_CONTEXT) {
                mEgl.eglDestroyContext(mEglDisplay, mEglContext);
            }
            mEgl.eglTerminate(mEglDisplay);
            // Clearing these makes a repeated call return early and keeps a rebuild from seeing
            // old handles.
            mEglSurface = null;
            mEglContext = null;
            mEglDisplay = null;
        }
    }
}
