/*
 * Checks GameUtils' Android-facing helpers in a launched activity. It covers starting activities
 * for links, relaying ad results to the engine, and loading promoted games. It also covers copying
 * an asset into the document folder only once. Calls made on the spot are read from the log right
 * away; those the GL thread makes are awaited.
 */
package com.raltatra.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.json.JSONArray;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GameUtilsTest extends EngineTest {

    /**
     * Polls for about five seconds for the next activity started on the activity; returns null if
     * none came.
     */
    private Intent awaitStartedActivity() throws InterruptedException {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        for (int i = 0; i < 250 && intent == null; i++) {
            Thread.sleep(20);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    @Test
    public void openUrlViewsTheLinkAndFallsBackToTheWebForTheMarket() throws InterruptedException {
        // System command 4 opens its argument as a link with ACTION_VIEW.
        GameUtils.handleSystemCmd(4, "http://example.com/game");
        Intent view = awaitStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/game", view.getDataString());

        // No app takes market:// links; only the chooser resolves.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "Chooser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        GameUtils.openURL("market://details?id=com.example.game");
        Intent started = awaitStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent web = started.getParcelableExtra(Intent.EXTRA_INTENT);
        // The fallback rewrites the market details query into the store's web address with the
        // same id, wrapped in a chooser.
        assertEquals("http://play.google.com/store/apps/details?id=com.example.game", web.getDataString());
    }

    @Test
    public void adNotificationsAndStepReachTheEngine() throws InterruptedException {
        GameUtils.notifyInterstitialFailed();
        GameUtils.removeADS();
        GameUtils.notifyRewardFailed("no fill");
        GameUtils.notifyRewardVideoOver("coins", 5);
        GameUtils.setAdStepInfo(2, 3);
        // setAdStep is logged synchronously, so it is checked at once; the four system commands
        // arrive later on the GL thread.
        assertTrue(engineCalls().contains("GameUtils.setAdStep(2, 3)"));
        awaitEngineCall("GameUtils.callSystemCommand(ShowInterstitialADFailed, )");
        awaitEngineCall("GameUtils.callSystemCommand(RemoveAllADs, )");
        awaitEngineCall("GameUtils.callSystemCommand(WatchRewardVideoFailed, no fill)");
        // An empty argument leaves nothing after the comma, and the reward name and amount are
        // joined by ^, so "coins" and 5 become coins^5.
        awaitEngineCall("GameUtils.callSystemCommand(WatchRewardVideoOver, coins^5)");
    }

    @Test
    public void promotedGamesReplaceTheListAndStopAtAnEntryWithoutUrl() throws Exception {
        // org.json accepts the unquoted keys and single quotes used here.
        GameUtils.setPromotionGameList(new JSONArray(
                "[{GameID: 1, Priority: 5, URL: 'market://a'}, {GameID: 2, Priority: 3, URL: 'market://b'}]"));
        // Each list first clears the engine's promotions; the entry without URL stops the loop, so
        // GameID 5 after it is never added even though it has a URL.
        GameUtils.setPromotionGameList(new JSONArray(
                "[{GameID: 3, Priority: 1, URL: 'market://c'}, {GameID: 4, Priority: 2}, {GameID: 5, Priority: 2, URL: 'market://e'}]"));
        List<String> promotion = new ArrayList<String>();
        for (String call : engineCalls()) {
            if (call.contains("GamePromotion")) {
                promotion.add(call);
            }
        }
        assertEquals(Arrays.asList(
                "GameUtils.clearAllGamePromotion()",
                "GameUtils.addGamePromotion(1, 5, market://a)",
                "GameUtils.addGamePromotion(2, 3, market://b)",
                "GameUtils.clearAllGamePromotion()",
                "GameUtils.addGamePromotion(3, 1, market://c)"), promotion);
    }

    @Test
    public void assetIsCopiedIntoTheDocFolderOnce() throws Exception {
        // The file name is appended straight to getDocPath, so that path must end in a separator.
        File copy = new File(GameUtils.getDocPath() + "level.txt");
        GameUtils.copyAssetToDocPath("level.txt");
        assertEquals("level 1\n", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

        Files.write(copy.toPath(), "saved".getBytes("UTF-8"));
        // The copy is skipped when the file already exists, so the saved text survives.
        GameUtils.copyAssetToDocPath("level.txt");
        assertEquals("saved", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
    }
}
