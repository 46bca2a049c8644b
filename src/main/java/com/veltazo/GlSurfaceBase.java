package com.veltazo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

/**
 * An OpenGL ES 1.x surface that renders on the UI thread, so drawing, touch handling and the
 * view state never run concurrently. Frames are drawn on request only: requestFrame and its
 * other spellings may be called from any thread and collapse into one pending frame.
 *
 * Order of the hooks: onGlSurfaceCreated when the context exists, onGlSurfaceChanged on each size
 * change, drawFrame per frame, releaseResources before the context goes away. gl is null while
 * there is no surface.
 */
public abstract class GlSurfaceBase extends SurfaceView implements SurfaceHolder.Callback {

    protected GL11 gl;
    /**
     * The same context under the name MapMarkerView uses.
     */
    protected GL11 renderContext;

    public boolean disableDither = false;

    private EGL10 egl;
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;

    private final Handler frameHandler = new Handler(Looper.getMainLooper());
    private final Object frameLock = new Object();
    private boolean framePending;
    private boolean paused;
    private boolean surfaceReady;

    private final Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (frameLock) {
                framePending = false;
            }
            renderFrame();
        }
    };

    public GlSurfaceBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Returns false when the surface cannot be drawn on; no frames are drawn then.
     */
    public abstract boolean onGlSurfaceCreated(GL11 gl);

    public abstract void onGlSurfaceChanged(int w, int h);

    protected abstract void drawFrame(GL11 gl);

    /**
     * Drops everything tied to the GL context, which is about to be destroyed.
     */
    protected abstract void releaseResources();

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        egl = (EGL10) EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(eglDisplay, new int[2]);

        int[] attributes = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        egl.eglChooseConfig(eglDisplay, attributes, configs, 1, configCount);

        // No attribute list gives an OpenGL ES 1.x context.
        eglContext = egl.eglCreateContext(eglDisplay, configs[0], EGL10.EGL_NO_CONTEXT, null);
        eglSurface = egl.eglCreateWindowSurface(eglDisplay, configs[0], holder, null);

        beginGl();
        attachGl((GL11) eglContext.getGL());
        endGl();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (gl == null)
            return;
        beginGl();
        onGlSurfaceChanged(width, height);
        endGl();
        requestFrame();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        frameHandler.removeCallbacks(frameRunnable);
        synchronized (frameLock) {
            framePending = false;
        }
        if (gl != null) {
            beginGl();
            releaseResources();
            endGl();
        }
        gl = null;
        renderContext = null;
        surfaceReady = false;

        if (egl != null) {
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(eglDisplay, eglSurface);
            egl.eglDestroyContext(eglDisplay, eglContext);
            eglSurface = null;
            eglContext = null;
        }
    }

    /**
     * Takes gl as the context of this surface and announces it through onGlSurfaceCreated.
     * surfaceCreated calls it with the EGL context; a caller without a window surface (a test, for
     * instance) may hand in any GL11, and frames are then drawn without a buffer swap.
     */
    public void attachGl(GL11 context) {
        gl = context;
        renderContext = context;
        surfaceReady = onGlSurfaceCreated(context);
    }

    /**
     * Makes this surface's context current on the calling thread, for direct GL calls outside
     * drawFrame.
     */
    protected void beginGl() {
        if (egl != null && eglSurface != null)
            egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
    }

    /**
     * Ends a beginGl block. The context stays current on the UI thread until the next beginGl of
     * any surface replaces it.
     */
    protected void endGl() {
    }

    /**
     * Makes the context current for a frame drawn and read back outside the frame loop.
     */
    protected void prepareCapture() {
        beginGl();
    }

    /**
     * Draws one frame now and shows it. Does nothing without a surface or while paused.
     */
    public void renderFrame() {
        if (gl == null || !surfaceReady || paused)
            return;
        beginGl();
        drawFrame(gl);
        if (egl != null && eglSurface != null)
            egl.eglSwapBuffers(eglDisplay, eglSurface);
        endGl();
    }

    public void requestFrame() {
        synchronized (frameLock) {
            if (framePending)
                return;
            framePending = true;
        }
        frameHandler.post(frameRunnable);
    }

    public void redraw() {
        requestFrame();
    }

    public void requestRedraw() {
        requestFrame();
    }

    public void requestRender() {
        requestFrame();
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        requestFrame();
    }
}
