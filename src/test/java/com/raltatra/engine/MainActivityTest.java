/*
 * Checks MainActivity's side of the engine: the start-up calls and layout, the teardown calls, and
 * the language code. It also checks that back key and system commands reach the engine or the
 * game's hooks. The purchase cases use the billing helper, where only skus marked paid can be
 * bought.
 */
package com.raltatra.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;

import com.raltatra.engine.util.BillingHelper;
import com.raltatra.engine.util.Purchase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class MainActivityTest extends EngineTest {

    @Test
    public void startBuildsTheLayoutAndStartsTheEngine() {
        // Start-up must have made the document folder and passed its path, with language code en,
        // to setAssetManager.
        String docPath = GameUtils.getDocPath();
        assertTrue(new File(docPath).isDirectory());
        assertTrue(engineCalls().contains("GameUtils.initJNI()"));
        assertTrue(engineCalls().contains("AudioEngine.initJNI()"));
        assertTrue(engineCalls().contains("MainActivity.setAssetManager(AssetManager, " + docPath + ", en)"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The root layout must be the content frame's first child and the GL view's parent.
        assertEquals(activity.getRootLayout(), content.getChildAt(0));
        assertEquals(activity.getRootLayout(), activity.getGLView().getParent());
    }

    @Test
    public void pauseStopAndDestroyReachTheEngine() throws InterruptedException {
        // stateChanged(false) comes through the GL thread when paused; destroy must release both
        // native parts, clear the billing helper and instance, and kill the process, which the
        // shadow records.
        controller.pause().stop().destroy();
        awaitEngineCall("GL2JNILib.stateChanged(false)");
        awaitEngineCall("GameUtils.callOnPause()");
        awaitEngineCall("AudioEngine.releaseJNI()");
        awaitEngineCall("GameUtils.releaseJNI()");
        assertNull(activity.billingHelper);
        assertNull(MainActivity.getInstance());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void languageCodeFollowsTheLocale() {
        // getLanguageCode reads the default locale on each call, so the test sets it per case and
        // restores it afterwards.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRENCH);
            assertEquals("fr", activity.getLanguageCode());
            Locale.setDefault(Locale.CHINESE);
            // Plain Chinese gives tc, Chinese with the China country gives cn, and a language
            // without a mapping, such as Swedish, falls back to en.
            assertEquals("tc", activity.getLanguageCode());
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            assertEquals("cn", activity.getLanguageCode());
            Locale.setDefault(new Locale("sv"));
            assertEquals("en", activity.getLanguageCode());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void backKeyReachesTheEngine() throws InterruptedException {
        activity.onBackPressed();
        awaitEngineCall("GameUtils.callOnBackKeyPressed()");
    }

    @Test
    public void systemCommandsRunTheirHooksOnTheUiThread() throws InterruptedException {
        // Commands are sent from another thread; hooks run only once the main looper idles, and
        // they must run on the UI thread.
        Thread engine = new Thread(new Runnable() {
            @Override
            public void run() {
                GameUtils.handleSystemCmd(1, "");
                GameUtils.handleSystemCmd(2, "");
                GameUtils.handleSystemCmd(99, "level_done^level^3");
            }
        });
        engine.start();
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("one on UI thread", "two on UI thread"), activity.hooks);
        // Command 99 splits its argument on ^; the third Track entry must end with the fields
        // joined by spaces.
        assertTrue(ShadowLog.getLogsForTag("Track").get(2).msg.endsWith("level_done level 3"));
    }

    @Test
    public void purchaseAnswersUnpaidUntilPaidThenConsumes() throws InterruptedException {
        // Five seconds of looper time lets the delayed billing setup and inventory query finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(ShadowLog.getLogsForTag("IAB").toString().contains("query inventory success"));

        GameUtils.handleSystemCmd(3, "gems");
        // An unpaid sku's purchase fails, so no hook runs.
        assertEquals(Collections.emptyList(), activity.hooks);

        BillingHelper.markPaid("gems");
        GameUtils.handleSystemCmd(3, "gems");
        // After markPaid the same command reaches onPurchaseSucceeded on the UI thread.
        assertEquals(Arrays.asList("bought gems on UI thread"), activity.hooks);

        activity.consumePurchase(new Purchase("gems"));
        assertTrue(ShadowLog.getLogsForTag("IAB").toString().contains("Consume success"));
        GameUtils.OnBuyProductSucceed("gems");
        // The success report reaches the engine later, so it is awaited.
        awaitEngineCall("GameUtils.callOnBuyProductSucceed(gems)");
    }
}
