package app.update;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mimenix.LiveApplication;

import java.io.File;

/**
 * Handles the upgrade button. It hides the buttons, shows the progress bar and deletes any earlier
 * apk, then starts a DownloadTask wired to the dialog's listener. With no URL, it shows a toast
 * and dismisses instead.
 */
class DownloadClickListener implements View.OnClickListener {

    final LinearLayout buttonLayout;

    final UpgradeDialog dialog;

    DownloadClickListener(UpgradeDialog dialog, LinearLayout buttonLayout) {
        this.dialog = dialog;
        this.buttonLayout = buttonLayout;
    }

    @Override
    public void onClick(View view) {
        buttonLayout.setVisibility(View.GONE);
        dialog.progressBar.setVisibility(View.VISIBLE);

        // remove an earlier downloaded apk
        File apk = new File(dialog.activity.getExternalFilesDir("mimenix"), "mimenix.apk");
        // The old file is removed so the new download can take the same name that the install step
        // later looks up.
        if (apk.exists() && apk.isFile()) {
            apk.delete();
        }

        if (!TextUtils.isEmpty(dialog.downloadUrl)) {
            // DownloadTask enqueues in its constructor, so creating it starts the download. The
            // listener is attached only afterwards, and any progress notice arriving before that
            // finds it null and is skipped.
            dialog.downloader = new DownloadTask(dialog.activity, dialog.downloadUrl, "mimenix.apk");
            dialog.downloader.listener = dialog.downloadListener;
        } else {
            Toast.makeText(LiveApplication.instance, "downloadUri is empty.", Toast.LENGTH_LONG)
                    .show();

            dialog.dismiss();
        }
    }

}
