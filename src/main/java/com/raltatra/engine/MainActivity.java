/*
 * Single activity that hosts the engine. Its static block loads the native library. onCreate
 * publishes the instance, builds the root layout, starts the utilities, audio pool and GL view,
 * hands native code the asset manager, document path and language code, and starts in-app billing.
 * Lifecycle callbacks fan out to AudioEngine, GameUtils and the GL view, and onDestroy releases
 * them and kills the process. The hooks for the billing key, document subdirectory, chooser title,
 * system commands and billing results only log or return placeholder text here.
 */
package com.raltatra.engine;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.raltatra.engine.util.BillingHelper;
import com.raltatra.engine.util.BillingResult;
import com.raltatra.engine.util.Inventory;
import com.raltatra.engine.util.Purchase;

import java.lang.reflect.Field;
import java.util.Locale;

public class MainActivity extends Activity {
    static {
        // Loaded in the static block, so the native methods called from onCreate are bound before
        // it runs.
        System.loadLibrary("Cocos");
    }
    /**
     * Read by every helper through getInstance. It is set first in onCreate and cleared in
     * releaseResources; after that, getInstance returns null.
     */
    public static MainActivity instance = null;

    public BillingHelper billingHelper = null;
    public GameGLView glView = null;
    public CustomRelativeLayout rootLayout = null;
    public static Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    private static native void setAssetManager(AssetManager assetMgr, String docPath, String language);


    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Only logs. The null check drops results that arrive after onDestroy has disposed billing.
     */
    BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            Logger.debug("IAB", "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (billingHelper == null)
                return;

            if (result.isSuccess()) {
                Logger.debug("IAB", "Consume success");

            } else {
                Logger.error("IAB", "Error while consuming: " + result);
            }

        }
    };
    //query inventory
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inv) {

            if (result.isFailure()) {
                Logger.error("IAB", "Error query inventory: " + result);
            } else {
                Logger.debug("IAB", "query inventory success");
                MainActivity.this.onInventoryReceived(inv);
            }
        }
    };
    /**
     * Checks run in order: billing still alive, then a successful result, then verifyPurchase.
     * Only a purchase that passes all three reaches onPurchaseSucceeded; consuming it is left to
     * consumePurchase.
     */
    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, final Purchase purchase) {
            Logger.debug("IAB", "Purchase finished: " + result + ", purchase: " + purchase);
            if (billingHelper == null)
                return;

            if (result.isFailure()) {
                Logger.error("IAB", "Error purchasing: " + result);
                return;
            }
            if (!verifyPurchase(purchase)) {
                Logger.error("IAB", "Error purchasing. Authenticity verification failed.");
                return;
            }

            Logger.debug("IAB", "Purchase successful.");
            MainActivity.this.onPurchaseSucceeded(purchase);
        }
    };

    public void buyIAPProduct(String sku) {
        Logger.debug("IAB", "buyIAPProduct " + sku);
        if (this.billingHelper != null)
        {

            try{
                // The request code and empty payload are passed as they are; exceptions from
                // starting the flow are logged.
                billingHelper.launchPurchaseFlow(this, sku, 101, purchaseListener, "");
            }
            catch(Exception e){
                Logger.error("IAB", "launchPurchaseFlow exception.");
            }

        }
    }
    public String getIABPublicKey() {
        Logger.error("IAB", "MainActivity.getIABPublicKey, should override in CustomMainActivity");
        return "";
    }

    /**
     * Setup is asynchronous. After it succeeds, the inventory query is posted 5000 ms later on a
     * Handler bound to the thread that runs the setup callback, and its result reaches
     * onInventoryReceived.
     */
    public void startIAB() {
        Logger.debug("IAB", "startIAB ");
        this.billingHelper = new BillingHelper(this, getIABPublicKey());
        this.billingHelper.enableDebugLogging(true);
        this.billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    Logger.debug("IAB", "Problem setting up In-app Billing:" + result.getMessage());
                } else {
                    Logger.debug("IAB", "set up In-app Billing success:" + result.getMessage());

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                billingHelper.queryInventoryAsync(inventoryListener);
                            }
                            catch (Exception e)
                            {
                                Logger.error("IAB", "queryInventoryAsync exception");
                            }
                        }
                    };
                    new Handler().postDelayed(runnable, 5000);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and engine setup, because every helper those steps reach calls
        // getInstance.
        MainActivity.instance = this;
        super.onCreate(savedInstanceState);
        // Must exist before initAssetManager, since createView adds the GL view to it and
        // initEngine sets its background.
        rootLayout = new CustomRelativeLayout(this);
        setContentView(rootLayout);
        initAssetManager();
        startIAB();
    }

    @Override
    public void onBackPressed() {
        GameUtils.onBackKeyPressed();
    }

    public GameGLView getGLView() {
        return glView;
    }

    public String getDocSubDir() {
        return "should override in CustomMainActivity";
    }
    public String getChooserTitle() {
        return "should override in CustomMainActivity";
    }

    public void onSystemCommandOne(){

    }

    public void onSystemCommandTwo(){

    }
    public void onInventoryReceived(Inventory inv){
        Logger.error("IAB", "MainActivity:onGetIABInventory should override this function");
    }

    public void onPurchaseSucceeded(Purchase pur){
        Logger.error("IAB", "MainActivity:onBuyIABProductSuccess should override this function");
    }


    /**
     * Maps the default locale's language to a game code by substring match, checked in order, with
     * "en" as the fallback. Chinese is split by country: "zh" with country "CN" gives "cn", and
     * any other "zh" gives "tc".
     */
    public String getLanguageCode() {
        String id = "en";

        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if (language.indexOf("en") != -1) {
            id = "en";
        } else if (language.indexOf("fr") != -1) {
            id = "fr";
        } else if (language.indexOf("ko") != -1) {
            id = "ko";
        } else if (language.indexOf("zh") != -1 && locale.getCountry().equals("CN")) {
            id = "cn";
        } else if (language.indexOf("zh") != -1) {
            id = "tc";
        } else if (language.indexOf("ru") != -1) {
            id = "ru";
        } else if (language.indexOf("it") != -1) {
            id = "it";
        } else if (language.indexOf("es") != -1) {
            id = "es";
        } else if (language.indexOf("pt") != -1) {
            id = "pt";
        }
        else if(language.indexOf("ja") != -1) {
            id = "ja";
        }
        else if(language.indexOf("de") != -1) {
            id = "de";
        }
        return id;
    }

    /**
     * initEngine runs before the native asset call, so native setup is done when it receives the
     * asset manager, the created document path and the language code.
     */
    public void initAssetManager() {

        initEngine();

        setAssetManager(this.getAssets(), GameUtils.getDocPath(), getLanguageCode());
        Logger.debug("IO", "setAssetManager over");
    }

    /**
     * Order: native utilities, then the audio pool, then the GL view, before the window and layout
     * settings.
     */
    private void initEngine() {
        GameUtils.init();
        AudioEngine.init();
        GL2JNILib.createView();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        enableHardwareAcceleration();
        rootLayout.setBackgroundColor(Color.BLACK);
        System.gc();
    }

    /**
     * The flag value is read by reflection and applied only when the lookup succeeded; -1 marks a
     * failed lookup.
     */
    private void enableHardwareAcceleration() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int hardwareAccelerated = -1;
            try {
                Field field = WindowManager.LayoutParams.class.getField("FLAG_HARDWARE_ACCELERATED");
                hardwareAccelerated = field.getInt(null);
            } catch (Exception e) {
                Logger.error("MainActivity", "enableHardwareAcceleration exception");
            }
            if ( hardwareAccelerated != -1 ) {
                this.getWindow().setFlags(hardwareAccelerated, hardwareAccelerated);
            }
        }
    }
    public CustomRelativeLayout getRootLayout(){
        return rootLayout;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * glView is set during onCreate, so every start queues the native resume; the check skips it
     * only after releaseResources has cleared the view.
     */
    @Override
    public void onStart() {
        if(glView!=null){
            GameUtils.onResume();
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        Logger.debug("TFF", "onResume");
        resumeGame();
        super.onResume();
    }

    /**
     * resumeGame can run twice in a row, from onResume and then from focus; AudioEngine.resume
     * only restarts players still marked playing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(glView!=null&&hasFocus){
            resumeGame();
        }
    }


    private void resumeGame() {
        AudioEngine.resume();
        if (glView != null) {
            glView.resumeView();
        }
    }


    /**
     * Audio and view pauses sit in separate try blocks, so a failure in one still lets the other
     * run and super.onPause is always reached.
     */
    @Override
    protected void onPause() {
        Logger.debug("TFF", "onPause");
        if (glView != null) {
            try
            {
                AudioEngine.pause();
            }
            catch (Exception e)
            {
                Logger.error("MainActivity", "pause exception");
            }

            try{
                glView.pauseView();
            }
            catch (Exception e){
                Logger.error("MainActivity", "m_glView.onPause exception");
            }
        }

        super.onPause();
    }
    /**
     * The native pause is queued at onStop, pairing with the native resume queued in onStart.
     */
    @Override
    public void onStop() {
        try{
            GameUtils.onPause();
        }
        catch(Exception e) {
            Logger.error("MainActivity", "onStop exception");
        }

        super.onStop();
    }

    /**
     * Releases engine resources, disposes billing, then kills the process. Nothing after killSelf
     * runs, so its handler only covers a failed kill.
     */
    @Override
    protected void onDestroy() {

        releaseResources();
        super.onDestroy();

        if (billingHelper != null) {
            try {
                billingHelper.dispose();

            } catch (Exception e) {
                Logger.error("IAB", "dispose exception.");
            }
            billingHelper = null;
        }
        try{
        GameUtils.killSelf();
        }
        catch(Exception e)
        {
            Logger.error("MainActivity", "killSelf exception");
        }
    }
    /**
     * 释放资源
     */
    private void releaseResources() {
        try {
            AudioEngine.purge();
        }
        catch (Exception e)
        {
            Logger.error("MainActivity", "AudioEngine.purge exception");
        }

        try {
            GameUtils.purge();
        }
        catch (Exception e)
        {
            Logger.error("MainActivity", "GameUtils.purge exception");
        }

        // The purge runnables were queued above while the view still existed. From here on,
        // getInstance and getGLView return null for any helper.
        instance = null;
        glView = null;
        rootLayout = null;

        try{
            // Takes the first child of the window's decor view and drops its drawing cache and
            // children.
            ViewGroup viewG = (ViewGroup) ((ViewGroup) this.getWindow().getDecorView()).getChildAt(0);
            viewG.destroyDrawingCache();
            viewG.removeAllViews();
        }
        catch (Exception e)
        {
            Logger.error("MainActivity", "releaseData rootView exception");
        }

        System.gc();
    }

    /**
     * The consume result arrives in consumeListener, which only logs it.
     */
    public void consumePurchase(Purchase purchase) {
        Logger.debug("IAB", "consumePurchaseProduct " + purchase.getSku());
        if (this.billingHelper != null) {
            try {
                billingHelper.consumeAsync(purchase, consumeListener);
            } catch (Exception e) {
                Logger.error("IAB", "consumeAsync exception.");
            }
        }
    }

    // Every purchase is accepted as authentic.
    boolean verifyPurchase(Purchase p){
        return true;
    }
}
