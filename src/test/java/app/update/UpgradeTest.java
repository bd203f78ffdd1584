/*
 * Robolectric tests for the upgrade path. A backend version that differs from the installed one
 * makes sign-in show an UpgradeDialog in place of navigating. Confirming the dialog hides its
 * buttons, deletes a stale APK, downloads with progress and opens the package installer through a
 * content URI exactly once. Two smaller tests cover the percentage text and an empty download
 * address.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import backend.Backend;

import com.hailuolive.R;
import com.mimenix.WelcomeActivity;
import com.mimenix.live.LiveActivity;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** J15: sign-in offers the upgrade, which downloads with progress and installs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpgradeTest {

    @After
    public void restoreData() throws Exception {
        Backend.start();
    }

    @Test
    public void newerVersionIsDownloadedWithProgressAndInstalledOnce() throws Exception {
        Backend backend = Backend.start();
        // Index 1 of the version record is set to 1.1, which differs from the installed 1.0, so an
        // upgrade is offered.
        backend.record("version")[1] = "1.1";
        // Non-touch mode lets the test check below that the OK button gets focus by default.
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Host.answerPermission(welcome, true);
        // Sign-in runs asynchronously, so the test polls for up to 15 s until the dialog appears.
        assertTrue(Host.pump(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog, 15000));
        UpgradeDialog dialog = (UpgradeDialog) ShadowDialog.getLatestDialog();
        assertEquals("http://link.tvlive.example/apk/hailuolive.apk", dialog.downloadUrl);
        // Waiting past the one-second navigation delay shows that no live screen starts while the
        // dialog is up.
        Host.pump(() -> false, 1200);
        assertNull(Host.nextStarted(welcome, LiveActivity.class));

        // A leftover APK at the download target must be deleted as soon as the download begins.
        File earlier = new File(welcome.getExternalFilesDir("mimenix"), "mimenix.apk");
        assertTrue(earlier.createNewFile());
        Button ok = dialog.findViewById(R.id.upgrage_ok);
        assertTrue(ok.isFocused());
        ok.performClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.upgrage_btns).getVisibility());
        assertEquals(View.VISIBLE, dialog.progressBar.getVisibility());
        assertFalse(earlier.exists());

        // Finishes the download in 4 steps. Afterwards the bar reads 100%, the file holds 204800
        // bytes, one installer intent is queued and the dialog is closed.
        Host.runDownload(4);
        assertEquals("100%", dialog.progressBar.progressText);
        Intent install = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.hailuolive.fileProvider/mimenix/mimenix.apk", install.getData().toString());
        assertEquals(204800, earlier.length());
        assertFalse(dialog.isShowing());

        // Drains every queued started-activity intent, so the last check only sees what the late
        // update starts.
        while (shadowOf(welcome).getNextStartedActivity() != null) {
            continue;
        }
        // A progress update that arrives after completion must not launch the installer a second
        // time.
        dialog.downloader.updateProgress(Host.runDownload(1));
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void progressTextIsTheTruncatedPercentageOfTheMaximum() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        UpgradeDialog dialog = new UpgradeDialog(welcome, "http://link.tvlive.example/apk/hailuolive.apk");
        dialog.show();
        dialog.progressBar.setMax(200);
        dialog.progressBar.setProgress(37);
        // A progress of 37 out of 200 is 18.5%, which is shown truncated as 18%.
        assertEquals("18%", dialog.progressBar.progressText);
    }

    @Test
    public void emptyAddressToastsAndCloses() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        UpgradeDialog dialog = new UpgradeDialog(welcome, "");
        dialog.show();
        dialog.findViewById(R.id.upgrage_ok).performClick();
        // With an empty address, OK shows a toast and dismisses the dialog without downloading.
        assertEquals("downloadUri is empty.", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }
}
