/*
 * Drives GameGLView's renderer and touch paths in the launched activity and checks the native
 * calls they log. Renderer callbacks are called directly and log at once. Touches go through
 * dispatchTouchEvent and reach the engine only after being queued to the GL thread.
 */
package com.raltatra.engine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;

import java.util.Arrays;

public class GameGLViewTest extends EngineTest {

    @Test
    public void rendererCallbacksReachTheEngine() {
        GameGLView view = activity.getGLView();
        // Called on the test thread with null GL and config, which the view passes over, so the
        // logged calls can be checked without waiting.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 640, 480);
        view.onDrawFrame(null);
        assertTrue(engineCalls().containsAll(Arrays.asList(
                "GL2JNILib.initGL()", "GL2JNILib.resize(640, 480)", "GL2JNILib.step()")));
        assertFalse(GL2JNILib.setCurrentContext(1));
    }

    @Test
    public void touchesReachTheEngineOnTheGlThread() throws InterruptedException {
        GameGLView view = activity.getGLView();
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 10;
        coords[0].y = 20;
        coords[1].x = 30;
        coords[1].y = 40;

        // Three events: ACTION_DOWN (0) with one pointer, a pointer-down (5) for index 1, and
        // ACTION_MOVE (2) with both. The expected calls are down for pointer 0, pointer-down for
        // pointer 1 alone, and move for both pointers.
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0)));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));

        // These calls are queued to the GL thread, so each one is awaited.
        awaitEngineCall("GL2JNILib.touchEvent(0, 0, 10, 20)");
        awaitEngineCall("GL2JNILib.touchEvent(5, 1, 30, 40)");
        awaitEngineCall("GL2JNILib.touchEvent(2, 0, 10, 20)");
        awaitEngineCall("GL2JNILib.touchEvent(2, 1, 30, 40)");
    }
}
