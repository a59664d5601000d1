/*
 * Plays sound data handed over as byte arrays through a fixed pool of ten media players. The pool
 * is shared by static methods, and finished sounds are reported back to native code. init builds
 * the singleton and fills the pool before initJNI, so every other static method assumes players
 * holds no null entries. playFromBuffer writes the bytes to a cache file, claims a free player,
 * keeps the open stream on it and starts playback. The sound id stored on the player is the key
 * that the seek, stop, pause and resume methods search by. The shared completion listener frees
 * non-looping players and posts onAudioOver to the GL thread.
 */
package com.raltatra.engine;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class AudioEngine {

    /**
     * Set only by init; pause and resume do nothing while it is still null.
     */
    public static AudioEngine instance = null;
    /**
     * Pool size. The loops below use it rather than players.length; both agree because the array
     * is sized from it once, at class load.
     */
    private static int maxPlayers = 10;

    /**
     * An inner class, so each player is created through an AudioEngine instance, as initPlayers
     * does.
     */
    public class PooledPlayer extends MediaPlayer {
        /**
         * Read by the completion listener: when true, a finished player is paused and stays
         * claimed instead of going back to the pool.
         */
        private boolean loopEnabled = false;
        /**
         * False from the moment getNextFreePlayer hands the player out until completion, a stop,
         * or a failed start sets it back; every id lookup skips free players.
         */
        private boolean free = true;
        /**
         * -1 means no id; the completion listener sends no native notice for it.
         */
        private int soundId = -1;

        public void setLoopEnabled(boolean enabled) {
            loopEnabled = enabled;
        }

        public boolean getLoopEnabled() {
            return loopEnabled;
        }

        public boolean getFree() {
            return free;
        }

        public void setFree(boolean f) {
            free = f;
        }

        public int getSoundId() {
            return soundId;
        }

        public void setSoundId(int i) {
            soundId = i;
        }

        /**
         * Whether the app meant this player to be sounding. resume restarts only claimed players
         * with this set, so a sound paused by pauseSound stays paused when the activity returns.
         */
        public boolean playing = false;
        /**
         * Stream over the deleted temp file, kept open because the player reads through its
         * descriptor; seekToPos reopens the data source from it. It is closed only when
         * playFromBuffer reuses the player.
         */
        public FileInputStream fileStream;
        /**
         * Byte length of the buffer last played, which seekToPos uses to work out how many bytes
         * follow an offset.
         */
        public long dataLength = -1;
    }

    /**
     * Starts with ten null slots, so init must run before any static method here.
     */
    public static PooledPlayer[] players = new PooledPlayer[maxPlayers];

    private static native void initJNI();

    private static native void releaseJNI();

    /**
     * Always invoked from a runnable posted to the GL thread.
     */
    private static native void onAudioOver(int soundId);

    public static void init() {
        instance = new AudioEngine();
        instance.initPlayers();
        initJNI();
    }

    public void initPlayers() {
        for (int i = 0; i < players.length; ++i) {
            players[i] = new PooledPlayer();
        }
    }

    /**
     * Attached to every player by playFromBuffer. It matches the finished player by identity
     * against the pool, so a MediaPlayer that is not in players is ignored.
     */
    public static MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            for (int i = 0; i < players.length; ++i) {
                if (players[i] == mediaPlayer) {
                    PooledPlayer pooledPlayer = (PooledPlayer) mediaPlayer;
                    // Looping sounds stay claimed and keep their id, so a later resumeSound or
                    // seek can still find them.
                    if (pooledPlayer.getLoopEnabled()) {
                        pooledPlayer.pause();
                        pooledPlayer.playing = false;
                    } else {
                        pooledPlayer.setFree(true);
                        pooledPlayer.playing = false;
                        if(pooledPlayer.getSoundId() != -1){
                            // Copied to a final local so the posted runnable reports this id even
                            // if the player is reused before the GL thread runs it.
                            final int soundId = pooledPlayer.getSoundId();
                            GameUtils.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    AudioEngine.onAudioOver(soundId);
                                }
                            });
                        }

                        Logger.verbose("AudioEngine", "===== play over " + i + " "  + pooledPlayer.getSoundId());
                    }
                }
            }
        }
    };

    /**
     * Scans in index order and claims the first free slot by clearing its flag before returning
     * it. When all ten are claimed, it falls back to slot 0 and resets it, which cuts off whatever
     * that player was playing. Slot 0 stays marked as not free, and its old id remains until
     * playFromBuffer overwrites it.
     */
    private PooledPlayer getNextFreePlayer() {
        Logger.verbose("AudioEngine", "getNextFreeMediaPlayer");
        PooledPlayer retPlayer;
        for (int i = 0; i < players.length; ++i) {
            retPlayer = players[i];
            if (retPlayer.getFree()) {
                retPlayer.setFree(false);
                return retPlayer;
            }
        }

        //should never get here, if run to here, please change the
        // maxPlayers, otherwise can not play so much sounds
        Logger.verbose("AudioEngine", "MediaPlayerBuf not enough");
        retPlayer = players[0];
        retPlayer.reset();
        return retPlayer;
    }

    /**
     * Order matters here. The bytes must be written and reopened before the temp file is deleted,
     * the player reset before its old stream is closed and a new source set, and prepare must
     * finish before start. Any exception frees the claimed player again, so the slot is not lost.
     */
    public void playFromBuffer(byte[] pData, int soundId, boolean loopEnabled)
    {
        Logger.verbose("AudioEngine", "playSoundFromBufferInternal "+ soundId);
        PooledPlayer retPlayer = null;
        try {
            File temp = File.createTempFile("temp", "mp3", MainActivity.getInstance().getCacheDir());
            FileOutputStream fos = new FileOutputStream(temp);

            fos.write(pData);
            fos.close();
            FileInputStream fis = new FileInputStream(temp);
            // The open stream still reads the data; the file goes now, as the app's process never exits.
            temp.delete();

            retPlayer = getNextFreePlayer();
            // Clears the previous source and state, even for a player that just finished.
            retPlayer.reset();
            // The previous clip's stream is closed only now, after reset has detached it from the
            // player.
            if (retPlayer.fileStream != null) retPlayer.fileStream.close();
            retPlayer.fileStream = fis;

            // Playing from the descriptor rather than a path lets the data be read after the file
            // name is gone.
            retPlayer.setDataSource(fis.getFD());
            retPlayer.setSoundId(soundId);
            retPlayer.setOnCompletionListener(completionListener);
            retPlayer.setLoopEnabled(loopEnabled);
            retPlayer.prepare();

            retPlayer.start();
            // Recorded after start, so a failed start leaves the previous length in place; for
            // example, a 48000-byte clip sets 48000 only once start returns.
            retPlayer.dataLength = pData.length;
            retPlayer.playing = true;

        } catch (Exception e) {
            Logger.error("AudioEngine", "playFromBuffer error " + e.toString());
            // retPlayer is still null when the failure came before a slot was claimed, such as
            // while writing the temp file.
            if (retPlayer != null) retPlayer.setFree(true);
        }
    }

    /**
     * Seeks the first claimed player with this id to the given time, in milliseconds as
     * MediaPlayer.seekTo takes it, and restarts it even if it was paused. Only the first match in
     * slot order is affected.
     */
    public static void seekToTime(int soundId, int time){
        Logger.debug("AudioEngine", "seekToTime,"+soundId+","+time);
        for(int i=0;i<maxPlayers;i++){
            if(!players[i].getFree() && players[i].getSoundId() == soundId){
                players[i].seekTo(time);
                players[i].start();
                players[i].playing = true;
                break;
            }
        }
    }

    /**
     * Restarts playback from a byte offset instead of a time. The player is reset and given the
     * same descriptor, starting at pos with length dataLength minus pos. Example: dataLength 48000
     * and pos 8000 play the last 40000 bytes. Any failure is only logged, and the player stays
     * claimed.
     */
    public static void seekToPos(int soundId, int pos){
        Logger.debug("AudioEngine", "seekToPos,"+soundId+","+pos);
        for(int i=0; i<maxPlayers; i++){
            PooledPlayer p = players[i];
            if(!p.getFree() && p.getSoundId() == soundId){
                try{
                    Logger.debug("AudioEngine", "seekToPos," + p.dataLength);
                    p.reset();
                    p.setDataSource(p.fileStream.getFD(), pos, p.dataLength - pos);
                    p.prepare();
                    p.start();
                    p.playing = true;
                }catch(Exception e){
                    Logger.error("AudioEngine", "seekToPos error " + e.toString() );
                }
                break;
            }
        }
    }

    public static void playSoundFromBuffer(byte[] pData, int soundId, boolean loopEnabled) {
        Logger.debug("AudioEngine", "playSoundFromBuffer,"+soundId+","+loopEnabled);
        instance.playFromBuffer(pData, soundId, loopEnabled);
    }
    /**
     * Stopped players go back to the pool but keep their stream and id until they are reused.
     */
    public static void stopAllSounds(){
        Logger.verbose("AudioEngine", "stopAllSounds ");
        for(int i=0; i<maxPlayers; i++){
            if(players[i].getFree())
                continue;
            players[i].stop();
            players[i].setFree(true);
            players[i].playing = false;
            Logger.verbose("AudioEngine", "stopSound ok "+i);
        }
    }

    /**
     * Clears playing, so a later activity resume does not restart these sounds; only
     * resumeAllSounds or resumeSound brings them back.
     */
    public static void pauseAllSounds(){
        Logger.verbose("AudioEngine", "pauseAllSounds ");
        for(int i=0; i<maxPlayers; i++){
            if(players[i].getFree())
                continue;
            players[i].pause();
            players[i].playing = false;
        }
    }

    public static void resumeAllSounds(){
        Logger.verbose("AudioEngine", "resumeAllSounds ");
        for(int i=0; i<maxPlayers; i++){
            if(players[i].getFree())
                continue;
            players[i].start();
            players[i].playing = true;
        }
    }

    /**
     * Stops only the first claimed player with this id and returns it to the pool.
     */
    public static void stopSound(int soundId){
        for(int i=0; i<maxPlayers; i++){
            if(players[i].getFree())
                continue;
            if(players[i].getSoundId() == soundId){
                players[i].stop();
                players[i].setFree(true);
                players[i].playing = false;
                Logger.verbose("AudioEngine", "stopSound ok "+i);
                break;
            }
        }

    }

    public static void pauseSound(int soundId){
        for(int i=0; i<maxPlayers; i++){
            if(!players[i].getFree() && players[i].getSoundId() == soundId){
                players[i].pause();
                players[i].playing = false;
                break;
            }
        }
    }
    public static void resumeSound(int soundId){
        for(int i=0; i<maxPlayers; i++){
            if(!players[i].getFree() && players[i].getSoundId() == soundId){
                players[i].start();
                players[i].playing = true;
                break;
            }
        }
    }


    /**
     * Lifecycle pause. It pauses every player in the pool, claimed or not, and leaves playing
     * untouched so resume knows which ones to restart.
     */
    public static void pause(){
        if(instance!=null){
            for(int i=0; i<maxPlayers; i++){
                players[i].pause();
            }
        }
    }

    /**
     * Restarts only claimed players still marked playing, that is, those the app had not paused
     * itself.
     */
    public static void resume(){
        if(instance!=null){
            for(int i=0; i<maxPlayers; i++){
                PooledPlayer p = players[i];
                if(p!=null){
                    if(!p.getFree() && p.playing){
                        p.start();
                    }
                }
            }
        }
    }

    /**
     * Native release is queued on the GL thread, while the players are released at once on the
     * caller's thread; after this, no player in the pool can be used again.
     */
    public static void purge(){
        MainActivity.getInstance().getGLView().queueGLEvent(new Runnable() {
            @Override
            public void run() {
                releaseJNI();
            }
        });
        if(instance!=null){
            for(int i=0; i<maxPlayers; i++){
                players[i].release();
            }
        }
    }
}
