/*
 * Plays Android's part for the tests, with each static helper standing in for the system in one
 * role through Robolectric shadows. pump is the shared wait: it advances the main looper in 10 ms
 * steps while real time passes, so work on other threads keeps up. signIn chains the backend, the
 * bound services, the welcome screen and the permission answer, then pumps until a live screen
 * intent appears. services holds the created controllers between createBoundServices and
 * destroyServices.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.forcetech.service.P2PService;
import com.forcetech.service.P2pA_Service;
import com.forcetech.service.P8PService;
import com.mimenix.WelcomeActivity;
import com.mimenix.live.LiveActivity;
import com.mimenix.player.IJKPlayView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run, which Android itself plays on a device: permission answers, the bound
 * services, video surfaces, the system MediaPlayer's media info, and time on the main looper.
 */
public final class Host {
    /**
     * Static, so the created services outlive a single test until destroyServices runs.
     */
    private static final List<ServiceController<?>> services = new ArrayList<>();

    private Host() {
    }

    /** Runs the main looper, its clock in step with real time, until the condition holds or the deadline passes. */
    public static boolean pump(BooleanSupplier condition, long millis) {
        // The deadline is wall-clock time, not looper time, so a condition that waits on another
        // thread gets real time to become true.
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            // The condition is tested before the deadline, so one already true returns true even
            // with millis 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                // Sleeping 10 ms keeps looper time roughly level with real time; an interrupt ends
                // the wait as false.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The system's answer to the storage permission request of the activity. */
    public static void answerPermission(Activity activity, boolean grant) {
        String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        Application app = RuntimeEnvironment.getApplication();
        if (grant) {
            // The shadow grant or denial is set before the callback, so a permission check made
            // from onRequestPermissionsResult agrees with the result passed.
            shadowOf(app).grantPermissions(perm);
        } else {
            shadowOf(app).denyPermissions(perm);
        }
        // Request code 0 is always passed, whatever code the activity used.
        activity.onRequestPermissionsResult(0, new String[] {perm},
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** Creates the services that LiveApplication binds, as Android does for BIND_AUTO_CREATE. */
    public static void createBoundServices() {
        // Destroying first means repeated calls leave a single set of services.
        destroyServices();
        services.add(Robolectric.buildService(P2PService.class).create());
        services.add(Robolectric.buildService(P2pA_Service.class).create());
        services.add(Robolectric.buildService(P8PService.class).create());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
    }

    public static void destroyServices() {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        services.clear();
    }

    /** The window system creating the surface of a video view. */
    public static void createSurface(SurfaceView view) {
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Only callbacks already registered on the fake holder get surfaceCreated, so this must
        // run after the view has been set up.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /**
     * Starts the app from its launcher with the storage permission granted and follows it until
     * it starts the live screen; returns that intent (null if it did not).
     */
    public static Intent signIn() throws Exception {
        backend.Backend.start();
        createBoundServices();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        answerPermission(welcome, true);
        Intent[] live = new Intent[1];
        // The array lets the lambda keep what it found. nextStarted consumes the intent, and null
        // is returned if no live screen started within 15000 ms.
        pump(() -> (live[0] = nextStarted(welcome, LiveActivity.class)) != null, 15000);
        return live[0];
    }

    /** Opens the live screen with its video surface and waits until the player plays or shows a tip. */
    public static ActivityController<LiveActivity> openLive(Intent intent) {
        ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class, intent).setup();
        LiveActivity live = controller.get();
        // The surface follows setup. The pump waits up to 15000 ms for either playback or a
        // visible tip, and the controller is returned either way.
        createSurface((SurfaceView) live.findViewById(com.hailuolive.R.id.ijk_videoView));
        pump(() -> ((IJKPlayView) live.viewHolder.player).isPlaying()
                || live.viewHolder.playerTipText.getVisibility() == android.view.View.VISIBLE, 15000);
        return controller;
    }

    /**
     * The system's download service: fetches the newest enqueued download into its destination in
     * steps, reporting each step's bytes to the downloads provider's observers. Returns its id.
     */
    public static long runDownload(int steps) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        long id = -1;
        // The newest request is the highest id that has one. Ids are scanned from 0 to the request
        // count plus 100, so gaps are passed over; with no request, id stays -1.
        for (long i = 0; i <= downloads.getRequestCount() + 100; i++) {
            id = downloads.getRequest(i) != null ? i : id;
        }
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        byte[] bytes;
        // The whole body is read first so the total size is known before any step is reported.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            bytes = in.readAllBytes();
        }
        File file = new File(request.getDestination().getPath());
        file.getParentFile().mkdirs();
        request.setTotalSize(bytes.length);
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int step = 1; step <= steps; step++) {
                // The cut points are length*step/steps. For 10 bytes in 4 steps the ends are 2, 5,
                // 7 and 10, so every byte is written once and the last step ends at the full
                // length.
                int from = bytes.length * (step - 1) / steps;
                int to = bytes.length * step / steps;
                out.write(bytes, from, to - from);
                request.setBytesSoFar(to);
                // Only the final step reports success; earlier steps report running.
                request.setStatus(step == steps ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_RUNNING);
                app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/" + id), null);
            }
        }
        return id;
    }

    /** The next activity the app started, if it is of the given class. */
    public static Intent nextStarted(Activity from, Class<?> type) {
        // peek leaves an intent of another class in the queue for a later call, and only a match
        // is consumed.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        if (intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(type.getName())) {
            return shadowOf(from).getNextStartedActivity();
        }
        return null;
    }

}
