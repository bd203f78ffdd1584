/*
 * Runs the whole app as a user would, printing what each screen shows instead of asserting. start
 * turns off touch mode, brings up the backend and bound services, and calls run once, or twice
 * with -Dsecond=true on the same backend and services. run opens the welcome screen, answers its
 * permission request, and pumps until it starts the live screen, shows a tip, or shows a dialog.
 * It then either follows an upgrade dialog through a simulated download or opens the live screen
 * and prints it. Each -Dkeys entry then goes to press, which sends the input, prints the screen,
 * and switches to a VOD screen when one starts.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.MenuAdapter;
import app.adapter.ProvinceAdapter;
import app.adapter.SettingsMenuDialog;
import app.live.util.LiveViewController;
import app.update.UpgradeDialog;
import backend.Backend;

import com.hailuolive.R;
import com.mimenix.WelcomeActivity;
import com.mimenix.live.LiveActivity;
import com.mimenix.live.VodActivity;
import com.mimenix.player.IJKPlayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: the backend replacement, then the app from its launcher, with the host playing only
 * Android's part. Prints what the screens show. -Dsecond=true starts the app a second time after
 * the first run stops, to show what it restores.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // With touch mode off, views keep focus as on a device driven by keys, which the arrow and
        // OK steps in press depend on.
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false);
        Backend.start();
        Host.createBoundServices();
        run(1);
        // Boolean.getBoolean reads the system property second. The second run reuses the first
        // run's backend and services, so whatever the app saved is there to restore.
        if (Boolean.getBoolean("second")) {
            run(2);
        }
        Host.destroyServices();
    }

    private void run(int number) throws Exception {
        System.out.println("======== start " + number + " ========");
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity activity = welcome.get();
        // Null when the screen made no request during setup, and then no answer is sent.
        String[] asked = shadowOf(activity).getLastRequestedPermission() == null ? null
                : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (asked != null) {
            System.out.println("permission asked: " + String.join(", ", asked) + " -> granted by the host");
            Host.answerPermission(activity, true);
        }
        System.out.println("-- welcome screen --");
        System.out.println("MACs found: " + activity.macList);
        print("version", ((TextView) activity.findViewById(R.id.welcome_versionTxt)).getText());
        print("background", activity.welcomeBitmap == null ? "R.drawable.welcome (placeholder)" : "saved welcome image " + activity.welcomeImagePath);
        // The MAC file is read from external storage and printed as text, or as (none) when
        // absent.
        File saved = new File(Environment.getExternalStorageDirectory(), "beike-mac");
        print("saved MAC file", saved.exists() ? new String(Files.readAllBytes(saved.toPath())) : "(none)");

        final Intent[] live = new Intent[1];
        // Waits for the first of three outcomes: a live screen intent, which is consumed and kept
        // in live[0], a tip text, or a showing dialog. After 15000 ms it moves on with whatever is
        // shown.
        Host.pump(() -> (live[0] = Host.nextStarted(activity, LiveActivity.class)) != null
                || activity.tipView.getText().length() > 0 || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()), 15000);
        print("tip", activity.tipView.getText());
        print("server domain", com.mimenix.LiveApplication.serverDomain);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An upgrade dialog ends the run: the OK click starts the download, runDownload completes
        // it in 4 steps, and the progress, install intent and dialog state are printed without
        // opening the live screen.
        if (dialog instanceof UpgradeDialog && dialog.isShowing()) {
            UpgradeDialog upgrade = (UpgradeDialog) dialog;
            System.out.println("-- upgrade dialog --");
            print("apk address", upgrade.downloadUrl);
            View ok = upgrade.findViewById(R.id.upgrage_ok);
            print("button focused", ok.isFocused() + " (" + ((TextView) ok).getText() + ")");
            ok.performClick();
            print("download enqueued, progress shown", upgrade.progressBar.getVisibility() == View.VISIBLE);
            Host.runDownload(4);
            print("progress", upgrade.progressBar.progressText);
            print("install started", shadowOf(activity).getNextStartedActivity());
            print("dialog still showing", upgrade.isShowing());
            return;
        }
        if (live[0] == null) {
            System.out.println("the live screen did not open");
            return;
        }
        ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class, live[0]).setup();
        LiveActivity liveActivity = controller.get();
        LiveViewController views = liveActivity.viewHolder;
        // As in Host.openLive, the surface is created after setup and the pump waits for playback
        // or a tip.
        Host.createSurface((IJKPlayView) liveActivity.findViewById(R.id.ijk_videoView));
        IJKPlayView player = (IJKPlayView) views.player;
        Host.pump(() -> player.isPlaying() || views.playerTipText.getVisibility() == View.VISIBLE, 15000);

        System.out.println("-- live screen --");
        print("title", views.siteMessageText.getText());
        print("device", views.deviceIdText.getText());
        for (String group : liveActivity.groupNames) {
            StringBuilder sb = new StringBuilder();
            // Each channel prints its position and name, with * for favourites and (vod) for
            // channels that are not live.
            for (app.model.ChannelInfo c : liveActivity.curGrouplist.get(group)) {
                sb.append(sb.length() == 0 ? "" : ", ").append(c.position).append(' ').append(c.getChannelName())
                        .append(c.isFavorite ? " *" : "").append(c.isLive ? "" : " (vod)");
            }
            print("group " + group, sb.length() == 0 ? "(no channels)" : sb);
        }
        // myGroupIndex and curChannelName show which group and channel the screen came back to.
        print("restored group", liveActivity.groupNames.get(liveActivity.myGroupIndex));
        print("restored channel", liveActivity.curChannelName);
        ListView list = views.channelList;
        print("channel list rows", list.getAdapter() == null ? 0 : list.getAdapter().getCount());
        print("channel overlay", views.channelNoText.getText() + " " + views.channelNameText.getText()
                + (views.cornerLayout.getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)"));
        print("player opened", player.videoUri);
        print("player playing", player.isPlaying());
        if (views.playerTipText.getVisibility() == View.VISIBLE) {
            print("player tip", views.playerTipText.getText());
        }
        Activity screen = liveActivity;
        // -Dkeys is comma separated and blank entries are skipped. Each step gets the screen
        // returned by the previous one, so steps after a VOD screen opens go to that screen.
        for (String step : System.getProperty("keys", "").split(",")) {
            if (!step.isBlank()) {
                screen = press(screen, step.trim());
            }
        }
        // Pause, stop and destroy run the full lifecycle on both screens before a possible second
        // run.
        controller.pause().stop().destroy();
        welcome.pause().stop().destroy();
    }

    /**
     * The user's input, one step of -Dkeys: a key name (OK, BACK, MENU, DPAD_UP, CHANNEL_DOWN...,
     * to the dialog when one shows), tap, hold (long press), fling-up/down/left/right, wait-MS.
     * Prints the screen after it; follows a VOD screen that the step opens.
     */
    private Activity press(Activity screen, String step) {
        // One uptime stamp is the down time of every event in the step, and each event's time is
        // offset from it.
        long t = android.os.SystemClock.uptimeMillis();
        // Read before the input, so keys go to the dialog that was showing when the step began.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (step.startsWith("wait-")) {
            // A condition that is never true makes pump simply run the looper alongside real time;
            // wait-1500 waits 1.5 seconds.
            Host.pump(() -> false, Long.parseLong(step.substring(5)));
        } else if (step.equals("tap") || step.equals("hold")) {
            // The finger stays down for 50 ms of looper time for tap and 800 ms for hold. That
            // pause is what lets a long press fire, since the up event's time is t + 50 either
            // way.
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
            Host.pump(() -> false, step.equals("hold") ? 800 : 50);
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, 300, 0));
        } else if (step.startsWith("fling-")) {
            // A fling covers 300 px on one axis in three events 20 ms apart, with a midpoint move;
            // fling-left gives dx -300 and dy 0, ending at 100,400.
            int dx = step.endsWith("right") ? 300 : step.endsWith("left") ? -300 : 0;
            int dy = step.endsWith("down") ? 300 : step.endsWith("up") ? -300 : 0;
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 400, 0));
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400 + dx / 2, 400 + dy / 2, 0));
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 400 + dx, 400 + dy, 0));
        } else {
            // OK maps to DPAD_CENTER and other names are read as KEYCODE_ suffixes, so DPAD_UP
            // becomes KEYCODE_DPAD_UP; an unknown name gives KEYCODE_UNKNOWN.
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + (step.equals("OK") ? "DPAD_CENTER" : step));
            android.view.Window window = dialog != null && dialog.isShowing() ? dialog.getWindow() : screen.getWindow();
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent event = new KeyEvent(t, t, action, code, 0);
                // Sending through the window's callback, the activity or the dialog, lets its key
                // handlers and focused views see both the down and the up.
                boolean handled = window.getCallback().dispatchKeyEvent(event);
                // unhandled arrows move the focus, as the window's view root does
                View focused = window.getDecorView().findFocus();
                int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT
                        ? View.FOCUS_RIGHT : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
                // Focus moves only on an unhandled down of an arrow key, and only when focusSearch
                // finds a neighbour in that direction.
                if (!handled && action == KeyEvent.ACTION_DOWN && direction != 0 && focused != null
                        && focused.focusSearch(direction) != null) {
                    focused.focusSearch(direction).requestFocus(direction);
                }
            }
        }
        // 700 ms of looper time lets the step's delayed UI changes land before the screen is
        // printed.
        Host.pump(() -> false, 700);
        System.out.println("[" + step + "]");
        // A VOD intent is consumed and its screen is built, given a surface and waited on as
        // VodTest.open does; later steps go to it.
        Intent vod = Host.nextStarted(screen, VodActivity.class);
        if (vod != null) {
            screen = Robolectric.buildActivity(VodActivity.class, vod).setup().get();
            Host.createSurface(((VodActivity) screen).player);
            VodActivity opened = (VodActivity) screen;
            Host.pump(() -> opened.prepared, 5000);
            print("  VOD screen opened with", vod.getStringExtra("uri"));
        }
        if (screen instanceof VodActivity) {
            VodActivity v = (VodActivity) screen;
            print("  VOD", "playing " + v.player.isPlaying() + ", " + v.currentTime.getText() + " / " + v.totalTime.getText()
                    + ", seek bar " + shown(v.seekbarParent) + ", pause image " + shown(v.pauseImg)
                    + ", seek tip " + shown(v.chooseTimeTip) + " " + v.chooseTimeTip.getText()
                    + ", address " + v.player.videoUri);
            return screen;
        }
        LiveActivity live = (LiveActivity) screen;
        LiveViewController views = live.viewHolder;
        // Prints the selected group, the channels with * for favourites and < for the adapter's
        // selected name, and which list holds focus.
        if (views.isChannelListShowing()) {
            StringBuilder rows = new StringBuilder();
            // The null check on curChannelList makes the loop print no rows instead of failing.
            for (int i = 0; live.curChannelList != null && i < live.curChannelList.size(); i++) {
                app.model.ChannelInfo c = live.curChannelList.get(i);
                rows.append(i == 0 ? "" : ", ").append(c.getChannelName()).append(c.isFavorite ? " *" : "")
                        .append(c.getChannelName().equals(live.channelAdapter == null ? null : live.channelAdapter.selectedChannelName) ? " <" : "");
            }
            print("  list", "group " + (live.groupAdapter == null ? "-" : live.groupNames.get(live.groupAdapter.selectedPosition))
                    + " | " + (views.noDataView.getVisibility() == View.VISIBLE ? "no data" : rows)
                    + " | focus " + (views.groupList.hasFocus() ? "groups" : views.channelList.hasFocus() ? "channels" : "-"));
        } else {
            print("  list", "hidden");
        }
        print("  overlay", shown(views.cornerLayout) + " " + views.channelNoText.getText() + " " + views.channelNameText.getText());
        // views.player is one of the two player views, and only IJKPlayView reports playing here.
        print("  player", (views.player.getClass().getSimpleName()) + " "
                + (views.player instanceof IJKPlayView ? ((IJKPlayView) views.player).videoUri + " playing " + ((IJKPlayView) views.player).isPlaying()
                : ((com.mimenix.player.MediaPlayView) views.player).videoUri));
        TextView error = live.findViewById(R.id.error_player_tip);
        print("  tips", "player " + shown(views.playerTipText) + " " + views.playerTipText.getText()
                + ", error " + shown(error) + " " + error.getText() + ", toast " + ShadowToast.getTextOfLatestToast()
                + (live.isFinishing() ? ", finishing" : ""));
        dialog = ShadowDialog.getLatestDialog();
        // The visible settings panel is found by checking playback, then province, then info, and
        // printed with its checked row or info text.
        if (dialog instanceof SettingsMenuDialog && dialog.isShowing()) {
            SettingsMenuDialog menu = (SettingsMenuDialog) dialog;
            String panel = menu.playbackMenu.getVisibility() == View.VISIBLE ? "direction, checked row " + ((MenuAdapter) menu.playbackMenu.getAdapter()).selectedIndex
                    : menu.provinceMenu.getVisibility() == View.VISIBLE ? "province, checked row " + ((ProvinceAdapter) menu.provinceMenu.getAdapter()).selectedIndex
                    : menu.infoPanel.getVisibility() == View.VISIBLE ? "info: " + menu.infoText.getText() : "none";
            print("  settings dialog", "panel " + panel + " | focus " + (menu.leftMenu.hasFocus() ? "menu" : "panel"));
        }
        return screen;
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    private static void print(String what, Object value) {
        System.out.println(what + ": " + value);
    }
}
