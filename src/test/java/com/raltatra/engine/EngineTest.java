/*
 * A base for Robolectric tests of the engine's Android side. Before each test, Game is launched
 * through the full activity start, and the calls that reach the native side are read back as
 * messages logged under the tag Cocos. Subclasses assert on those exact strings, or wait for ones
 * the GL thread sends later.
 */
package com.raltatra.engine;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.raltatra.engine.util.Purchase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Launches a game's MainActivity as Android does and reads what reached the engine stand-in (log tag Cocos). */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTest {
    protected ActivityController<Game> controller;
    protected Game activity;

    /** A game's activity, as a game fills MainActivity's hooks; it notes which hooks ran, and on which thread. */
    public static class Game extends MainActivity {
        final List<String> hooks = new ArrayList<String>();

        private void record(String hook) {
            // Records the hook with its thread: the main looper being current means the UI thread.
            hooks.add(hook + (Looper.myLooper() == Looper.getMainLooper() ? " on UI thread" : " elsewhere"));
        }

        @Override
        public void onSystemCommandOne() {
            record("one");
        }

        @Override
        public void onSystemCommandTwo() {
            record("two");
        }

        @Override
        public void onPurchaseSucceeded(Purchase pur) {
            record("bought " + pur.getSku());
        }
    }

    @Before
    public void launch() {
        // setup() runs create, start, resume and makes the window visible, so the GL view and
        // engine start-up have happened before any test body.
        controller = Robolectric.buildActivity(Game.class).setup();
        activity = controller.get();
    }

    protected static List<String> engineCalls() {
        List<String> calls = new ArrayList<String>();
        // Messages come in log order and include every call since the test began, start-up
        // included.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Waits for a call that the GL thread makes a moment later. */
    protected static void awaitEngineCall(String call) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about five seconds, then asserts once more so a failure
        // lists every call seen.
        for (int i = 0; i < 250 && !engineCalls().contains(call); i++) {
            Thread.sleep(20);
        }
        assertTrue(call + " not in " + engineCalls(), engineCalls().contains(call));
    }
}
