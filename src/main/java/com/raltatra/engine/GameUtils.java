/*
 * Static helpers that carry calls between native game code and the Android side. Calls bound for
 * native code are wrapped in runnables and queued on the GL view through runOnGLThread, so they
 * need the activity instance and its GL view to exist. Calls from native code arrive in
 * handleSystemCmd, which moves activity work to the UI thread. The rest builds the per-app
 * document directory, copies assets into it, feeds promotion lists and ad results to native code,
 * and opens links.
 */
package com.raltatra.engine;

import android.content.Intent;
import android.net.Uri;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameUtils {

    public static void init() {

        initJNI();
    }
    /**
     * Ends the whole process at once; nothing after this call runs.
     */
    public static void killSelf() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Every native notice goes through here. It throws if the activity or GL view is gone, which
     * is why onBackKeyPressed wraps it.
     */
    public static void runOnGLThread(final Runnable r) {
        MainActivity.getInstance().getGLView().queueGLEvent(r);
    }

    //-------------------------------------------------------------------
    // Native JNI
    //-------------------------------------------------------------------
    private static native void initJNI();
    private static native void releaseJNI();
    private static native boolean callOnBackKeyPressed();
    private static native void setAdStep(int step, int type);
    private static native void clearAllGamePromotion();
    private static native void addGamePromotion(int idx, int level, String URL);
    private static native void callOnResume();
    private static native void callOnPause();
    private static native void callOnBuyProductSucceed(String productId);
    private static native void callSystemCommand(String commandID, String parameters);

    /**
     * Dispatches by command number. 1 and 2 call the activity's two command hooks, 3 starts a
     * purchase for the product id in arg, 4 opens arg as a link, and 99 logs an analytics event;
     * any other number does nothing. Commands 1 to 4 are posted to the UI thread, and for 4
     * openURL then queues the launch on the GL thread.
     */
    public static void handleSystemCmd(int cmd, final String arg){
        Logger.debug("GameUtils", "handleSystemCmd "+cmd+arg);
        if(cmd==1){
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.getInstance().onSystemCommandOne();
                }
            });

        }else if(cmd==2){
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.getInstance().onSystemCommandTwo();
                }
            });
        }else if(cmd==3){
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.getInstance().buyIAPProduct(arg);
                }
            });
        }else if(cmd==4){
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GameUtils.openURL(arg);
                }
            });
        }
        else if(cmd==99){
            // tracking event, format: event^param^value
            Logger.debug("Track", "handle99 "+arg);
            // split takes a regular expression, so the caret is escaped. Example: "level^id^3"
            // gives event "level", param "id" and value "3"; an arg with fewer than two carets
            // throws at the index reads below.
            String[] parts = arg.split("\\^");
            Logger.debug("Track", "size "+parts.toString());
            String event = parts[0];
            String param = parts[1];
            String value = parts[2];
            Logger.debug("Track", "track level:"+arg+"      "+event+" "+param+" "+value);
            Map<String, String> eParams = new HashMap<String, String>();
            eParams.put(param , value);
            // Each call logs one event with a single parameter.
            FlurryAgent.logEvent(event, eParams );
        }

    }

    /**
     * Builds the files directory plus "/raltatra/Doc/", the subclass-supplied subdirectory and a
     * trailing slash, so callers can append a file name directly. Missing directories are created.
     * The path is returned even if mkdirs fails, so a failure shows up only when the path is used.
     */
    public static String getDocPath() {
        String path = MainActivity.getInstance().getFilesDir() + "/raltatra/Doc/" + MainActivity.getInstance().getDocSubDir() + "/";
        try {
            File fileDir = new File(path);

            if (fileDir.exists()) {
                Logger.debug("IO", "dir exsit:" + fileDir.toString());
            } else {
                fileDir.mkdirs();

            }
        } catch (Exception e) {
            Logger.error("IO", "construct doc dir failed" + e.toString());
        }
        return path;
    }

    /**
     * Copies in 64 KB chunks until read returns -1. An exception is logged and ends the copy.
     * Neither stream is closed here; the caller closes both.
     */
    private static void copyStream(InputStream is, OutputStream os)
    {
        try {
            byte[] buf = new byte[65536];
            int ch = 0;
            while( (ch = is.read(buf)) > -1){
                os.write(buf, 0, ch);
            }
        } catch (Exception e) {
            Logger.error("IO", "copyFile failed");
        }
    }

    /**
     * Copies an asset to the same relative path under the doc directory, but only when no file is
     * there yet, so an existing copy is never refreshed. Subdirectories in the relative path must
     * already exist, since only the doc root is created.
     */
    public static void copyAssetToDocPath(String assetFileNamePath) {
        String targetPath = GameUtils.getDocPath() + assetFileNamePath;
        File file = new File(targetPath);
        if (file.exists()) {
            Logger.error("IO", "copyAssertFileToDocPath is exist: " + targetPath);
        } else {
            try {
                file.createNewFile();
                InputStream is = MainActivity.getInstance().getAssets().open(assetFileNamePath);
                OutputStream os = new FileOutputStream(file, false);
                copyStream(is, os);
                is.close();
                os.flush();
                os.close();
            } catch (Exception e) {
                Logger.error("IO", "copyAssertFileToDocPath failed 0 " + e.toString());
            }
        }
    }


    /**
     * Lifecycle notices are queued rather than called directly, because native game code runs on
     * the GL thread.
     */
    public static void onResume() {
        MainActivity.getInstance().getGLView().queueGLEvent(new Runnable() {
            @Override
            public void run() {
                callOnResume();
            }
        });

    }
    public static void onPause() {
        MainActivity.getInstance().getGLView().queueGLEvent(new Runnable() {
            @Override
            public void run() {
                callOnPause();
            }
        });

    }
    /**
     * productId is captured as final so the queued runnable can pass it to native code.
     */
    public static void OnBuyProductSucceed(final String productId) {
        Logger.debug("IAB", "OnBuyProductSucceed "+productId);
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("IAB", "run callOnBuyProductSucceed "+productId);
                callOnBuyProductSucceed(productId);
            }
        });
    }
    public static void notifyInterstitialFailed(){
        Logger.debug("AD", "onShowInterstitialADFailed ");
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("AD", "run callSystemCommand ShowInterstitialADFailed ");
                callSystemCommand("ShowInterstitialADFailed", "");
            }
        });
    }

    public static void removeADS(){
        Logger.debug("AD", "removeADS ");
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("AD", "run callSystemCommand RemoveAllADs ");
                callSystemCommand("RemoveAllADs", "");
            }
        });
    }

    public static void notifyRewardFailed(final String reason){
        Logger.debug("AD", "onWatchRewardFalied "+reason);
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("AD", "run callSystemCommand WatchRewardVideoFailed "+reason);
                callSystemCommand("WatchRewardVideoFailed", reason);
            }
        });
    }
    /**
     * Native code receives one string that joins reason and amount with a caret; for example,
     * reason "coins" and amount 50 give "coins^50".
     */
    public static void notifyRewardVideoOver(final String reason, final int amount){
        Logger.debug("AD", "onWatchRewardVideoOver "+reason+" "+ Integer.toString(amount));
        final String result = reason + "^" + Integer.toString(amount);
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("AD", "run callSystemCommand WatchRewardVideoOver "+result);
                callSystemCommand("WatchRewardVideoOver", result);
            }
        });
    }

    /**
     * Only queued, so releaseJNI runs when the GL thread next drains its events.
     */
    public static void purge(){
        MainActivity.getInstance().getGLView().queueGLEvent(new Runnable() {
            @Override
            public void run() {
                releaseJNI();
            }
        });
    }

    /**
     * Queueing failures, such as a missing GL view, are logged, so the back key never throws out
     * of the activity.
     */
    public static void onBackKeyPressed(){
        try {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    callOnBackKeyPressed();
                }
            });
        }catch (Exception e){
            Logger.debug("GameUtil", "onBackKeyPress exception");
        }
    }

    /**
     * Unlike the other notices, this calls native code directly on the caller's thread.
     */
    public static void setAdStepInfo(int step, int type) {
        Logger.debug("GameUtil", "setAdStepInfo "+step+","+type);
        setAdStep(step,type);
    }

    /**
     * Clears the native promotion list first, then adds each entry's GameID, Priority and URL in
     * array order. A missing key or a bad entry ends the loop, and entries added before it stay in
     * place.
     */
    public static void setPromotionGameList(JSONArray list){
        Logger.debug("GameUtil", "setPromotionGameList "+ list.length());
        try{
            clearAllGamePromotion();
            for(int i = 0; i < list.length(); i++)
            {
                JSONObject obj = list.getJSONObject(i);
                addGamePromotion(obj.getInt("GameID"), obj.getInt("Priority"), obj.getString("URL"));
            }
        }catch(Exception e){
            Logger.debug("GameUtil", "setPromotionGameList exception");
        }

    }

    /**
     * The intent is started from the GL thread. If viewing the link fails and the link contains
     * the store scheme, the text after the store details prefix is moved onto the web store
     * address and offered through a chooser titled by getChooserTitle; any other failure is only
     * logged.
     */
    public static void openURL(final String url){
        Logger.debug("GameUtils", "openURL: " + url);
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    MainActivity.getInstance().startActivity(intent);
                } catch (Exception e) {
                    if( url.indexOf("market://") != -1 )
                    {
                        //try web
                        String httpUrl = "http://play.google.com/store/apps/details?";

                        String marketUrl = "market://details?";
                        // Cuts the link at the length of the details prefix, measured from the
                        // start, so the link is assumed to begin with that prefix and not just
                        // contain it.
                        httpUrl += url.substring(marketUrl.length());

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(httpUrl));
                        MainActivity.getInstance().startActivity(Intent.createChooser(intent, MainActivity.getInstance().getChooserTitle()));
                    }
                    else
                    {
                        Logger.error("OpenURL", "OpenURL error:" + url);
                    }
                }
            }
        });
    }

}
