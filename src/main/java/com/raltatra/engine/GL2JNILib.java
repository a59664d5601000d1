/*
 * Static bridge between native rendering code and the GL view. createView builds the view and adds
 * it to the activity's root layout. setViewSettings stores the buffer bit depths, which start at
 * 16 for depth and stencil and 0 for colour. The native methods carry frame steps, touches,
 * resizes and foreground changes into the engine.
 */
package com.raltatra.engine;

public class GL2JNILib {

    public static int s_depthBits = 16;
    public static int s_stencilBits = 16;
    public static int s_redBits = 0;
    public static int s_greenBits = 0;
    public static int s_blueBits = 0;


    public static void createView(){
        // Stored on the activity before being added, so getGLView returns it for anything queued
        // from then on.
        MainActivity.getInstance().glView = new GameGLView(MainActivity.getInstance(), false);
        MainActivity.getInstance().getRootLayout().addView(MainActivity.getInstance().glView);
    }

    public static void setViewSettings(int depthBits, int stencilBits, int redBits, int greenBits, int blueBits)
    {
        s_depthBits = depthBits;
        s_stencilBits = stencilBits;

        s_redBits = redBits;
        s_greenBits = greenBits;
        s_blueBits = blueBits;
    }

    public static boolean setCurrentContext(int context) {
        return MainActivity.getInstance().getGLView().setCurrentContext(context);
    }
    public static native void initGL();
    public static native void step();
    public static native void touchEvent(int action, int id, int touchX, int touchY);
    public static native void resize(int width, int height);
    public static native void getViewSettings();
    public static native void stateChanged(boolean isForeground);
}
