/*
 * Upgrade prompt that sizes itself to a third of the screen width, centres itself and gives its OK
 * button a DownloadClickListener. It also holds the state for the whole update flow. The click
 * listener stores the new DownloadTask in downloader, the task reaches activity, progressBar and
 * installLaunched through ProgressListener, and ProgressUpdater sets progressBar. progressBar
 * stays null until onCreate runs.
 */
package app.update;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mimenix.ui.DownLoadProgressBar;
import com.hailuolive.R;

public class UpgradeDialog extends Dialog {

    public String downloadUrl;

    public Activity activity;

    public DownLoadProgressBar progressBar;

    public DownloadTask downloader;

    /**
     * Set once the install intent has started, so a later 100 percent notice does not start it
     * again.
     */
    public boolean installLaunched = false;

    /**
     * One per dialog; its only job is to carry this dialog to DownloadTask, which casts it back to
     * reach the dialog.
     */
    public DownloadTask.DownloadListener downloadListener = new ProgressListener();

    class ProgressListener implements DownloadTask.DownloadListener {
        // owning dialog, used by DownloadTask and ProgressUpdater
        final UpgradeDialog dialog = UpgradeDialog.this;
    }

    public UpgradeDialog(Activity activity, String downloadUrl) {
        super(activity, R.style.selectorDialog);

        this.activity = activity;
        this.downloadUrl = downloadUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or the window rejects the feature request.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题
        setContentView(R.layout.upgrade_layout);

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
        Point size = new Point();

        display.getSize(size);
        // A 1920-pixel-wide display gives a 640-pixel dialog.
        p.width = size.x / 3;

        p.gravity = Gravity.CENTER;
        getWindow().setAttributes(p);

        LinearLayout buttonLayout = findViewById(R.id.upgrage_btns);
        progressBar = findViewById(R.id.upgrade_progress);

        // upgrade
        Button okButton = findViewById(R.id.upgrage_ok);
        // Focused first, so a single key press confirms the upgrade without moving focus.
        okButton.requestFocus();

        okButton.setOnClickListener(new DownloadClickListener(this, buttonLayout));
    }

}
