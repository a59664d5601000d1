/*
 * Checks AudioEngine's player pool through Robolectric's media player shadows. A sound is played
 * from a byte buffer under a caller's id. It is then paused, resumed, seeked or stopped by that id
 * or all at once, and player state is read from each player's shadow. Each test starts from a
 * freshly launched activity.
 */
package com.raltatra.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

public class AudioEngineTest extends EngineTest {
    private static final byte[] SOUND = {1, 2, 3, 4};

    @Before
    public void soundsLastOneSecond() {
        // Every source reports a 1000 ms duration with no preparation delay, so a sound ends once
        // the main looper advances one second.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
    }

    private static State state(int player) {
        return shadowOf(AudioEngine.players[player]).getState();
    }

    @Test
    public void soundsAreControlledByIdAndAll() {
        // Ids 7 and 8 land on players 0 and 1, so free players are taken in array order.
        AudioEngine.playSoundFromBuffer(SOUND, 7, false);
        AudioEngine.playSoundFromBuffer(SOUND, 8, true);
        assertEquals(7, AudioEngine.players[0].getSoundId());
        assertEquals(8, AudioEngine.players[1].getSoundId());
        assertEquals(State.STARTED, state(0));

        AudioEngine.pauseSound(8);
        assertEquals(State.PAUSED, state(1));
        AudioEngine.resumeSound(8);
        assertEquals(State.STARTED, state(1));
        AudioEngine.seekToTime(8, 500);
        // The seek only shows in the position once the main looper has run its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, AudioEngine.players[1].getCurrentPosition());

        AudioEngine.stopSound(7);
        assertEquals(State.STOPPED, state(0));
        assertTrue(AudioEngine.players[0].getFree());

        AudioEngine.pauseAllSounds();
        assertEquals(State.PAUSED, state(1));
        AudioEngine.resumeAllSounds();
        assertEquals(State.STARTED, state(1));
        AudioEngine.stopAllSounds();
        assertTrue(AudioEngine.players[1].getFree());
    }

    @Test
    public void endOfASoundFreesItsPlayerAndTellsTheEngine() throws InterruptedException {
        AudioEngine.playSoundFromBuffer(SOUND, 9, false);
        assertFalse(AudioEngine.players[0].getFree());
        // One second of looper time reaches the end of the 1000 ms sound; onAudioOver comes from
        // another thread a moment later, so it is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AudioEngine.players[0].getFree());
        awaitEngineCall("AudioEngine.onAudioOver(9)");
    }

    @Test
    public void withEveryPlayerBusyTheNextSoundTakesTheFirst() {
        // With ids 0 up to players.length - 1 every player is busy, and sound 42 then takes player
        // 0.
        for (int id = 0; id < AudioEngine.players.length; id++) {
            AudioEngine.playSoundFromBuffer(SOUND, id, true);
        }
        AudioEngine.playSoundFromBuffer(SOUND, 42, false);
        assertEquals(42, AudioEngine.players[0].getSoundId());
        assertEquals(State.STARTED, state(0));
    }
}
