/*
 * Robolectric tests of the path from the welcome screen to the live screen, run against the local
 * backend. A granted storage permission leads to a full sign-in that fills LiveApplication's
 * configuration and saves both the MAC file and the welcome image. A denied permission shows a
 * toast, opens the settings dialog and checks again each time the user returns. Other tests call
 * MacResponseHandler directly to cover rejected devices. The last ones open the live screen to
 * confirm that the saved channel plays after authorization, or shows a tip when the secret is
 * wrong.
 */
package com.mimenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;

import app.model.ChannelInfo;
import app.net.HttpHelper;
import app.welcome.MacResponseHandler;
import backend.Backend;

import com.hailuolive.R;
import com.mimenix.live.LiveActivity;
import com.mimenix.player.IJKPlayView;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

/** J2-J3: storage permission, sign-in against the backend replacement, the live screen playing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest {

    @After
    public void tearDown() {
        // Host.destroyServices() runs after every test, including failed ones.
        Host.destroyServices();
    }

    @Test
    public void grantedPermissionSignsInAndFillsTheConfiguration() throws Exception {
        Intent live = Host.signIn();
        assertNotNull(live);

        String mac = LiveApplication.rootConfig.code;
        // The expected userId is "u" followed by the MAC, which ties the reply to the MAC that was
        // actually sent.
        assertEquals("u" + mac, LiveApplication.appInfo.userId);
        assertEquals("http://link.tvlive.example", LiveApplication.appInfo.newDomain);
        assertEquals("海螺直播", LiveApplication.rootConfig.title);
        // The favourites group comes first, followed by the server's groups in reply order.
        assertEquals(Arrays.asList("我的收藏", "央视", "卫视", "点播", "地方台"),
                new ArrayList<>(LiveApplication.rootConfig.channelMap.keySet()));
        // assertSame requires the very same object rather than an equal copy, so the favourites
        // group and the global list stay one list.
        assertSame(LiveApplication.favoriteChannels, LiveApplication.rootConfig.channelMap.get("我的收藏"));
        assertEquals("[channelName: CCTV-5 isLive: true no: 5, channelName: 湖南卫视 isLive: true no: 11]",
                LiveApplication.favoriteChannels.toString());
        // The first 点播 entry is a VOD item: the reply marks it as not live, and its group name is
        // copied onto the channel.
        ChannelInfo movie = LiveApplication.rootConfig.channelMap.get("点播").get(0);
        assertEquals("http://link.tvlive.example/vod/earth", movie.getUrl());
        assertEquals("点播", movie.groupName);
        assertFalse(movie.isLive);
        // The total is 10 server channels, with favourites not counted twice.
        assertEquals(10, LiveApplication.allChannels.size());
        // Provinces print as code=label in reply order, and the reply's province 31 is kept as
        // provinceCode.
        assertEquals("[11=北京, 31=上海, 44=广东]", LiveApplication.provinces.toString());
        assertEquals(31, LiveApplication.provinceCode);

        // The MAC file in external storage must start with the chosen MAC followed by a comma.
        String saved = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "beike-mac").toPath()));
        assertTrue(saved.startsWith(mac + ","));
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "welcome.jpg");
        // The welcome image is saved after asynchronous loading, so the test polls for up to 5 s.
        assertTrue(Host.pump(image::exists, 5000));
    }

    @Test
    public void deniedPermissionToastsOpensSettingsDialogAndRechecksOnReturn() throws Exception {
        Backend.start();
        // serverDomain is cleared so the later null check shows that the denial path never set it.
        LiveApplication.serverDomain = null;
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Host.answerPermission(welcome, false);

        assertEquals(welcome.getString(R.string.deny_permission_result), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult settings = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(16061, settings.requestCode);

        ShadowToast.reset();
        // Returning from settings without the permission shows the toast again and still does not
        // sign in.
        shadowOf(welcome).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(welcome.getString(R.string.deny_permission_result), ShadowToast.getTextOfLatestToast());
        assertNull(LiveApplication.serverDomain);

        // Once the permission is granted, the same return path checks again and goes all the way
        // to the live screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(welcome).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(Host.pump(() -> Host.nextStarted(welcome, LiveActivity.class) != null, 15000));
    }

    @Test
    public void deviceWithOnlyIllegalMacsGetsTheTipAndARefusalShowsItsMessage() throws Exception {
        Backend.start();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.baseUrl = "http://link.tvlive.example";
        // Both candidate MACs are ones the handler leaves out, so the backend's msg becomes the
        // tip.
        HttpHelper.post(welcome.baseUrl + "/tv/signup/getMac", null,
                new MacResponseHandler(welcome, Arrays.asList("020000000000", "0a1b2c3d4e5f")));
        assertTrue(Host.pump(() -> welcome.tipView.getText().length() > 0, 10000));
        assertEquals("本设备未授权，请联系客服", welcome.tipView.getText().toString());

        // A non-200 login reply shows its msg and stops before any configuration is changed.
        new MacResponseHandler(welcome, null).signIn("02fc00000009", "{\"code\":403,\"msg\":\"refused\"}");
        assertEquals("refused", welcome.tipView.getText().toString());
        // Waiting past the one-second navigation delay confirms that no live screen opens.
        Host.pump(() -> false, 1200);
        assertNull(Host.nextStarted(welcome, LiveActivity.class));
    }

    @Test
    public void liveScreenPlaysTheSavedChannelThroughAuthorizationAndRealUrl() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("beike_config", 0);
        // The saved group and channel make the live screen open on CCTV-2 in place of the default
        // channel.
        prefs.edit().putString("groupName", "央视").putString("channelName", "CCTV-2").commit();
        LiveActivity live = Host.openLive(Host.signIn()).get();

        assertEquals("CCTV-2", live.currentChannel.getChannelName());
        IJKPlayView player = (IJKPlayView) live.viewHolder.player;
        assertTrue(player.isPlaying());
        assertEquals("http://link.tvlive.example/media/cctv2.ts", player.videoUri.toString());
        // Channel number 2 is shown zero-padded to three digits.
        assertEquals("002", live.viewHolder.channelNoText.getText().toString());
        assertEquals("本机MAC：" + LiveApplication.rootConfig.code, live.viewHolder.deviceIdText.getText().toString());
    }

    @Test
    public void refusedAuthorizationShowsUriIsNull() throws Exception {
        Intent intent = Host.signIn();
        // The secret is corrupted after sign-in, so authorization fails when the live screen
        // opens. The player then gets no address, and the uri_is_null tip is shown.
        LiveApplication.appInfo.secret = "not-the-secret";
        LiveActivity live = Host.openLive(intent).get();

        assertEquals(View.VISIBLE, live.viewHolder.playerTipText.getVisibility());
        assertEquals(live.getString(R.string.uri_is_null), live.viewHolder.playerTipText.getText().toString());
        assertNull(((IJKPlayView) live.viewHolder.player).videoUri);
    }
}
