/*
 * Exercises the two SurfaceView players, IJKPlayView and MediaPlayView, outside any screen,
 * through the PlayerControl interface they share. open puts a view into a bare activity, plays the
 * surface creation, hands it the media address and idles the looper. Each view owns a worker
 * handler and thread that runs its releases. The tests block that worker with a latch to order a
 * surface loss and return before the release runs, check that a start asked before prepare still
 * plays, and check that destroying the activity ends the thread.
 */
package com.mimenix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.player.PlayerControl;

import backend.Backend;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The two player views under the live and VOD screens: open, start, release, surface changes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerViewTest {
    private static final String MEDIA = "http://link.tvlive.example/media/hunan.ts";

    /**
     * One resumed activity per test instance; JUnit builds a new instance for each test, so views
     * never share an activity.
     */
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    private final Activity activity = controller.get();

    private <T extends SurfaceView> T open(T view) {
        activity.setContentView(view);
        // The order is surface first, then the address, then idle, so that what the view posted to
        // the main looper has run before the test looks.
        Host.createSurface(view);
        ((PlayerControl) view).setVideoPath(MEDIA);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** The window system takes the surface away and gives it back before the release thread runs. */
    private void recreateSurfaceWhileReleaseWaits(SurfaceView view, Handler worker) throws InterruptedException {
        // hold keeps the worker busy, so the release that surfaceDestroyed posts to it cannot run
        // until the surface has been created again.
        CountDownLatch hold = new CountDownLatch(1);
        worker.post(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        Host.createSurface(view);
        hold.countDown();
        // Posted after the release, this task runs only after everything queued before it, so its
        // countdown proves the release has run.
        CountDownLatch drained = new CountDownLatch(1);
        worker.post(drained::countDown);
        assertTrue(drained.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void aSurfaceBackBeforeTheReleaseThreadRunsKeepsTheNewPlayerAndReleasesTheOld() throws Exception {
        Backend.start();
        // Every system MediaPlayer reports a 60000 ms duration and a 100 ms preparation delay, so
        // preparing completes under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        IJKPlayView ijk = open(new IJKPlayView(activity));
        recreateSurfaceWhileReleaseWaits(ijk, ijk.handler);
        // The late release must not clear the player made for the new surface.
        assertNotNull(ijk.mediaPlayer);

        MediaPlayView system = open(new MediaPlayView(activity));
        android.media.MediaPlayer old = system.mediaPlayer;
        recreateSurfaceWhileReleaseWaits(system, system.handler);
        assertNotNull(system.mediaPlayer);
        // END is the shadow's state after release, so the old system player was released and not
        // kept.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
    }

    @Test
    public void startAskedBeforePreparedPlaysOncePrepared() throws Exception {
        Backend.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        for (SurfaceView view : new SurfaceView[] {new IJKPlayView(activity), new MediaPlayView(activity)}) {
            activity.setContentView(view);
            Host.createSurface(view);
            ((PlayerControl) view).setVideoPath(MEDIA);
            ((PlayerControl) view).start();
            // For MediaPlayView the player field is null-checked because the pump calls this
            // condition repeatedly, including possibly before the player exists.
            assertTrue(Host.pump(() -> view instanceof IJKPlayView ? ((IJKPlayView) view).isPlaying()
                    : ((MediaPlayView) view).mediaPlayer != null && ((MediaPlayView) view).mediaPlayer.isPlaying(), 5000));
        }
    }

    @Test
    public void aViewThatLeavesTheScreenEndsItsReleaseThread() throws Exception {
        IJKPlayView ijk = new IJKPlayView(activity);
        activity.setContentView(ijk);
        // Destroying the activity detaches the view. join waits up to 5 seconds, after which the
        // thread must have ended.
        controller.pause().stop().destroy();
        ijk.handlerThread.join(5000);
        assertFalse(ijk.handlerThread.isAlive());
    }
}
