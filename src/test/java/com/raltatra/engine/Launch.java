/*
 * Runs the whole activity life in Robolectric without assertions and prints every log line to
 * standard output. The main looper is idled six seconds so delayed start-up work runs. After
 * teardown the test sleeps half a second so calls queued to the GL thread can still print.
 */
package com.raltatra.engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** The start: Android's part, run by Robolectric; the log shows what reaches the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        controller.pause().stop().destroy();
        Thread.sleep(500);
    }
}
