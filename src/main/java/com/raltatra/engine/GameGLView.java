/*
 * Renders the game through the native GL2JNILib calls and feeds them the view's surface, frame,
 * touch and pause events. The EGL config comes from the bit sizes the engine reports and always
 * asks for ES 2. The context factory makes the render context plus a second context that shares
 * its objects, bound to a 1x1 pbuffer. Renderer callbacks and the queued touch and state events
 * all run on the GL thread. setCurrentContext only works between createContext and destroyContext,
 * because it tests renderContext, which only those two set.
 */
package com.raltatra.engine;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GameGLView extends GLSurfaceView implements GLSurfaceView.Renderer {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    /**
     * Fixed at construction; it sets both the holder's pixel format and whether the config asks
     * for 8 alpha bits or none.
     */
    private final boolean translucent;
    private EGLDisplay display = null;
    private EGLContext renderContext = null;
    // shares with the render context, for the engine's second thread
    private EGLContext sharedContext = null;
    /**
     * A 1x1 pbuffer, so the shared context can be made current on a thread that has no window
     * surface of its own.
     */
    private EGLSurface sharedSurface = null;

    public GameGLView(Context context, boolean translucent) {
        super(context);
        this.translucent = translucent;
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        // Both chooser and factory must be installed before setRenderer, since GLSurfaceView
        // refuses these setters once a renderer is set.
        setEGLConfigChooser(new ConfigChooser());
        setEGLContextFactory(new ContextFactory());
        setRenderer(this);
    }

    private class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay eglDisplay) {
            // The attribute list below reads GL2JNILib's bit-size fields right after this call, so
            // their values at that moment decide the config.
            GL2JNILib.getViewSettings();
            int[] attribs = {
                    EGL10.EGL_RED_SIZE, GL2JNILib.s_redBits,
                    EGL10.EGL_GREEN_SIZE, GL2JNILib.s_greenBits,
                    EGL10.EGL_BLUE_SIZE, GL2JNILib.s_blueBits,
                    EGL10.EGL_ALPHA_SIZE, translucent ? 8 : 0,
                    EGL10.EGL_DEPTH_SIZE, GL2JNILib.s_depthBits,
                    EGL10.EGL_STENCIL_SIZE, GL2JNILib.s_stencilBits,
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Only one matching config is asked for; a failed call or a zero count throws, so the
            // view cannot start without a config that fits the engine's sizes.
            if (!egl.eglChooseConfig(eglDisplay, attribs, configs, 1, count) || count[0] <= 0) {
                throw new IllegalArgumentException("no EGL config matches the view settings");
            }
            return configs[0];
        }
    }

    private class ContextFactory implements GLSurfaceView.EGLContextFactory {
        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay eglDisplay, EGLConfig config) {
            // Both contexts get client version 2, matching the ES 2 renderable bit the config
            // demanded.
            int[] attribs = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            EGLContext context = egl.eglCreateContext(eglDisplay, config, EGL10.EGL_NO_CONTEXT, attribs);
            // Passing the render context as the share context lets objects made by the engine's
            // second thread be used by the renderer; the pbuffer uses the same config so the pair
            // is compatible.
            sharedContext = egl.eglCreateContext(eglDisplay, config, context, attribs);
            sharedSurface = egl.eglCreatePbufferSurface(eglDisplay, config,
                    new int[]{EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE});
            // renderContext is set last and is the flag setCurrentContext checks, so a caller sees
            // no context until the shared pair and pbuffer exist.
            display = eglDisplay;
            renderContext = context;
            return context;
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay eglDisplay, EGLContext context) {
            // Cleared first so setCurrentContext returns false from here on; the shared surface
            // and context are destroyed before the render context they share with.
            renderContext = null;
            egl.eglDestroySurface(eglDisplay, sharedSurface);
            egl.eglDestroyContext(eglDisplay, sharedContext);
            egl.eglDestroyContext(eglDisplay, context);
        }
    }

    /**
     * Any nonzero argument binds the shared context and pbuffer to the calling thread; 0 unbinds
     * whatever that thread had current. Returns false before the first createContext or after
     * destroyContext, otherwise eglMakeCurrent's result.
     */
    public boolean setCurrentContext(int context) {
        if (renderContext == null) {
            return false;
        }
        EGL10 egl = (EGL10) EGLContext.getEGL();
        if (context == 0) {
            return egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        }
        return egl.eglMakeCurrent(display, sharedSurface, sharedSurface, sharedContext);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GL2JNILib.initGL();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GL2JNILib.resize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GL2JNILib.step();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down, up and pointer up or down concern one pointer, the one at the action index, so
        // only it is sent. MOVE and CANCEL carry every pointer, so all are sent. E.g. a
        // pointer-down at index 1 of two pointers gives from=1, to=2, one entry; a move of two
        // pointers gives from=0, to=2.
        final int action = event.getActionMasked();
        int from = event.getActionIndex();
        int to = from + 1;
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL) {
            from = 0;
            to = event.getPointerCount();
        }
        // Ids and coordinates are copied now because the event may be reused once this method
        // returns, while the queued runnable runs later; coordinates are truncated to int.
        final int[] ids = new int[to - from];
        final int[] xs = new int[ids.length];
        final int[] ys = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = event.getPointerId(from + i);
            xs[i] = (int) event.getX(from + i);
            ys[i] = (int) event.getY(from + i);
        }
        // One touchEvent per pointer, in index order, all with the same masked action, on the GL
        // thread.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < ids.length; i++) {
                    GL2JNILib.touchEvent(action, ids[i], xs[i], ys[i]);
                }
            }
        });
        // Always true, so the view keeps getting the rest of every gesture it sees.
        return true;
    }

    /**
     * Lets other classes run work on the GL thread, where the engine's GL calls belong.
     */
    public void queueGLEvent(Runnable r) {
        queueEvent(r);
    }

    /**
     * Rendering is paused first, then stateChanged(false) is queued so the engine hears of it on
     * the GL thread.
     */
    public void pauseView() {
        onPause();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                GL2JNILib.stateChanged(false);
            }
        });
    }

    /**
     * onResume restarts the GL thread before stateChanged(true) is queued to it.
     */
    public void resumeView() {
        onResume();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                GL2JNILib.stateChanged(true);
            }
        });
    }
}
