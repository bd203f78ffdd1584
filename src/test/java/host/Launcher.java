package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.live.util.LiveViewController;
import app.update.UpgradeDialog;
import backend.Backend;

import com.hailuolive.R;
import com.mimenix.WelcomeActivity;
import com.mimenix.live.LiveActivity;
import com.mimenix.player.IJKPlayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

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
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false);
        Backend.start();
        Host.createBoundServices();
        run(1);
        if (Boolean.getBoolean("second")) {
            run(2);
        }
        Host.destroyServices();
    }

    private void run(int number) throws Exception {
        System.out.println("======== start " + number + " ========");
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity activity = welcome.get();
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
        File saved = new File(Environment.getExternalStorageDirectory(), "beike-mac");
        print("saved MAC file", saved.exists() ? new String(Files.readAllBytes(saved.toPath())) : "(none)");

        final Intent[] live = new Intent[1];
        Host.pump(() -> (live[0] = Host.nextStarted(activity, LiveActivity.class)) != null
                || activity.tipView.getText().length() > 0 || ShadowDialog.getLatestDialog() != null, 15000);
        print("tip", activity.tipView.getText());
        print("server domain", com.mimenix.LiveApplication.serverDomain);
        Dialog dialog = ShadowDialog.getLatestDialog();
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
        Host.createSurface((IJKPlayView) liveActivity.findViewById(R.id.ijk_videoView));
        IJKPlayView player = (IJKPlayView) views.player;
        Host.pump(() -> player.isPlaying() || views.playerTipText.getVisibility() == View.VISIBLE, 15000);

        System.out.println("-- live screen --");
        print("title", views.siteMessageText.getText());
        print("device", views.deviceIdText.getText());
        for (String group : liveActivity.groupNames) {
            StringBuilder sb = new StringBuilder();
            for (app.model.ChannelInfo c : liveActivity.curGrouplist.get(group)) {
                sb.append(sb.length() == 0 ? "" : ", ").append(c.position).append(' ').append(c.getChannelName())
                        .append(c.locked ? " *" : "").append(c.isLive ? "" : " (vod)");
            }
            print("group " + group, sb.length() == 0 ? "(no channels)" : sb);
        }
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
        controller.pause().stop().destroy();
        welcome.pause().stop().destroy();
    }

    private static void print(String what, Object value) {
        System.out.println(what + ": " + value);
    }
}
