/*
 * Drives the VOD screen under Robolectric. Each test opens VodActivity with an intent whose "uri"
 * extra names an item, gives the player its surface, and pumps the main looper until the screen
 * reports prepared. Key presses go straight to onKeyDown and then idle the looper so queued UI
 * work runs, while advance moves the looper clock to fire delayed hide and seek messages. The
 * tests then read the activity's fields (player position, seek bar, time texts and visibilities)
 * to check playback, pause, accumulated key seeks, drag seeks and an item that is not resolved.
 */
package com.mimenix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import backend.Backend;

import com.mimenix.player.IJKPlayView;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** J14: the VOD screen resolves, plays, pauses and seeks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VodTest {
    /**
     * The activity under test, set by open and read by key, advance checks and seekDone, so every
     * test must call open first.
     */
    private VodActivity vod;

    private VodActivity open(String id) throws Exception {
        // The backend must be up before the activity is set up, because what it answers for this
        // address decides whether the player gets a videoUri at all.
        Backend.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VodActivity.class)
                .putExtra("uri", "http://link.tvlive.example/vod/" + id);
        vod = Robolectric.buildActivity(VodActivity.class, intent).setup().get();
        Host.createSurface(vod.player);
        // Waits at most 5000 ms of real time for prepared, and open returns either way; the last
        // test relies on this to inspect an item that never prepares.
        Host.pump(() -> vod.prepared, 5000);
        return vod;
    }

    private void key(int code) {
        // The event goes to onKeyDown directly, skipping the window's dispatch and focus handling;
        // idle then runs what the handler posted without moving the clock.
        vod.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void advance(long millis) {
        // Moves the looper clock, so delayed messages due within millis run now instead of after
        // that much real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean seekDone() {
        // True once the activity clears seeking within 5000 ms of real time, with the looper
        // pumped meanwhile.
        return Host.pump(() -> !vod.seeking, 5000);
    }

    @Test
    public void resolvedItemPlaysWithDurationAndOkPausesAndResumes() throws Exception {
        open("motherland");
        IJKPlayView player = vod.player;
        assertEquals("http://link.tvlive.example/media/motherland.mp4", player.videoUri.toString());
        assertTrue(player.isPlaying());
        // A 95000 ms duration sets the seek bar's max and formats as 00:01:35, one minute 35
        // seconds.
        assertEquals(95000, vod.progressSeekbar.getMax());
        assertEquals("00:01:35", vod.totalTime.getText().toString());
        Host.pump(() -> vod.currentTime.getText().toString().equals("00:00:01"), 3000);
        assertEquals("00:00:01", vod.currentTime.getText().toString());
        // After 4000 more ms of looper time, the controls have hidden on their own.
        advance(4000);
        assertEquals(View.GONE, vod.seekbarParent.getVisibility());

        // DPAD_CENTER and ENTER both toggle pause: the first pauses and shows the pause image and
        // seek bar, and the second resumes and hides both.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, vod.pauseImg.getVisibility());
        assertEquals(View.VISIBLE, vod.seekbarParent.getVisibility());
        key(KeyEvent.KEYCODE_ENTER);
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, vod.pauseImg.getVisibility());
        assertEquals(View.GONE, vod.seekbarParent.getVisibility());
    }

    @Test
    public void seekKeysAccumulateClampAndApplyOnceTwoSecondsAfterTheLastPress() throws Exception {
        open("motherland");
        // Pausing first keeps the position read as start fixed while the seek keys are counted.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        int start = vod.player.getCurrentPosition();
        assertFalse(vod.player.isPlaying());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Each right press adds 5000 ms to seekPosition, so three presses give start + 15000.
        assertEquals(start + 15000, vod.seekPosition);
        assertEquals(View.VISIBLE, vod.chooseTimeTip.getVisibility());
        assertEquals(app.live.util.AppUtils.formatDuration(start + 15000), vod.chooseTimeTip.getText().toString());
        // At 1900 ms, message 4 is still queued and the player has not moved. The next 100 ms
        // makes 2000 ms since the last press, when the summed target is applied in one seek.
        advance(1900);
        assertTrue(vod.uiHandler.hasMessages(4));
        assertEquals(start, vod.player.getCurrentPosition());
        advance(100);
        assertTrue(seekDone());
        assertEquals(start + 15000, vod.player.getCurrentPosition(), 500);
        assertEquals(View.GONE, vod.seekbarParent.getVisibility());
        assertTrue(vod.player.isPlaying());

        // Five left presses ask for 25000 ms back from about start + 15000, which is below zero,
        // so seekPosition is clamped at 0.
        for (int i = 0; i < 5; i++) {
            key(KeyEvent.KEYCODE_DPAD_LEFT);
        }
        assertEquals(0, vod.seekPosition);
        advance(2000);
        assertTrue(seekDone());
        assertEquals(0, vod.player.getCurrentPosition(), 500);

        // Twenty-five right presses ask for 125000 ms, which is clamped to the 95000 ms duration.
        for (int i = 0; i < 25; i++) {
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertEquals(95000, vod.seekPosition);
    }

    @Test
    public void dragSeeksOnReleaseAndPhoneTapTogglesControls() throws Exception {
        open("earth");
        SeekBar bar = vod.progressSeekbar;
        // The bar's value is in milliseconds, so 3600000 is one hour and shows as 01:00:00. The
        // listener is called directly with fromUser true, as a drag would call it.
        bar.setProgress(3600000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3600000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(vod.seeking);
        assertEquals("01:00:00", vod.currentTime.getText().toString());
        // Releasing the bar is what applies the seek; during the drag only seeking and the text
        // changed.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(seekDone());
        assertEquals(3600000, vod.player.getCurrentPosition(), 500);

        // A tap on the player shows the controls, the pause image toggles playback, and a second
        // tap on the player hides the controls again.
        vod.player.performClick();
        assertEquals(View.VISIBLE, vod.seekbarParent.getVisibility());
        assertEquals(View.VISIBLE, vod.pauseImg.getVisibility());
        vod.pauseImg.performClick();
        assertFalse(vod.player.isPlaying());
        vod.pauseImg.performClick();
        assertTrue(vod.player.isPlaying());
        vod.player.performClick();
        assertEquals(View.GONE, vod.seekbarParent.getVisibility());
        assertEquals(View.GONE, vod.pauseImg.getVisibility());
    }

    @Test
    public void addressTheBackendDoesNotResolvePlaysNothing() throws Exception {
        // For an id that is not resolved, open's pump times out, videoUri stays null and prepared
        // stays false.
        open("unknown");
        assertNull(vod.player.videoUri);
        assertFalse(vod.prepared);
    }
}
