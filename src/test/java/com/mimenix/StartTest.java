/*
 * Checks start-up under Robolectric. The manifest's Application becomes LiveApplication.instance
 * and binds three services, and the launcher intent opens WelcomeActivity. The welcome screen must
 * show the version along with either the bundled placeholder or a welcome image saved by an
 * earlier run.
 */
package com.mimenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.hailuolive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileOutputStream;

/** J1: the application and the welcome screen come up from the manifest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherOpensWelcomeScreenWithVersionAndPlaceholder() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, LiveApplication.instance);
        // Three service connections are already bound once the application has been created.
        assertEquals(3, shadowOf(app).getBoundServiceConnections().size());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        // Wi-Fi off: the connection reports no MAC address
        WifiInfo wifiOff = ShadowWifiInfo.newInstance();
        shadowOf(wifiOff).setMacAddress(null);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiOff);
        // The welcome screen must still come up even when no MAC can be read.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();

        assertEquals("版本：1.0", ((TextView) welcome.findViewById(R.id.welcome_versionTxt)).getText().toString());
        // With no saved welcome.jpg, no bitmap is decoded and the background stays the drawable
        // resource.
        assertNull(welcome.welcomeBitmap);
        assertEquals(R.drawable.welcome, shadowOf(welcome.backgroundView.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void savedWelcomeImageIsShownInsteadOfThePlaceholder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap image = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        // Writes welcome.jpg into the app's files directory, the same file SignInTest waits for
        // after sign-in.
        try (FileOutputStream out = new FileOutputStream(app.getFilesDir() + "/welcome.jpg")) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        assertNotNull(welcome.welcomeBitmap);
        // The decoded bitmap is the one actually shown, and it keeps its 32-pixel width.
        assertSame(welcome.welcomeBitmap, ((BitmapDrawable) welcome.backgroundView.getDrawable()).getBitmap());
        assertEquals(32, welcome.welcomeBitmap.getWidth());
    }
}
