package com.raltatra.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

public class MainActivityTest extends EngineTest {

    @Test
    public void startBuildsTheLayoutAndStartsTheEngine() {
        String docPath = GameUtils.getDocPath();
        assertTrue(new File(docPath).isDirectory());
        assertTrue(engineCalls().contains("GameUtils.initJNI()"));
        assertTrue(engineCalls().contains("AudioEngine.initJNI()"));
        assertTrue(engineCalls().contains("MainActivity.setAssetManager(AssetManager, " + docPath + ", en)"));
        assertEquals(activity.getRootLayout(), activity.getGLView().getParent());
    }
}
