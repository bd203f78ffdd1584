/*
 * Downloads a file through the system DownloadManager into the app's external "mimenix" folder and
 * follows its progress with a ContentObserver on the downloads provider. Each change notice for
 * this download's id queries bytes received and total size. The resulting percent is pushed to the
 * dialog's progress bar on the UI thread. At 100 percent an install intent is launched, the dialog
 * is dismissed and the observer is unregistered. The listener must be an
 * UpgradeDialog.ProgressListener.
 */
package app.update;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class DownloadTask {

    private DownloadManager downloadManager;

    /**
     * Id returned by enqueue; change notices for any other id are ignored.
     */
    private long downloadId;

    public DownloadListener listener;

    /**
     * Marker interface with no methods. updateProgress casts it to UpgradeDialog.ProgressListener,
     * so any other implementation would fail with ClassCastException.
     */
    public interface DownloadListener {
    }

    public DownloadTask(Context context, String downloadUrl, String fileName) {
        // Field initializers run before this body, so observer already exists when it is
        // registered. Registering before enqueue means no early change notice is missed.
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // 设置内容观察者监听下载进度
        context.getContentResolver().registerContentObserver(downloadsUri, true, observer);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        // Writes to the app's external files "mimenix" subfolder under fileName, the same folder
        // the click listener cleans and the install step reads.
        request.setDestinationInExternalFilesDir(context, "mimenix" , fileName);

        downloadId = downloadManager.enqueue(request);
    }

    /**
     * Built with a null Handler, so onChange runs on a binder thread rather than the main thread.
     */
    ContentObserver observer = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // 下载进度改变
            try {
                // A per-download notice ends in the numeric id. A notice whose last segment is not
                // a number makes parseLong throw, and the empty catch drops it.
                long id = Long.parseLong(uri.getLastPathSegment());
                updateProgress(id);
            } catch (NumberFormatException e) {
            }
        }
    };

    private static final Uri downloadsUri = Uri.parse("content://downloads/my_downloads");

    public void updateProgress(long id) {
        // The observer watches every download, so only notices for this task's own id go further.
        if (id != downloadId)
            return;

        // already
        long receivedBytes = -1;

        // receivedBytes stays -1 when the query returns no cursor or no row.
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor == null) {
            receivedBytes = -1;
        } else {
            if (cursor.moveToFirst()) {
                receivedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            }

            cursor.close();
        }

        // total
        long totalBytes = -1;
        // A second query of the same row reads the total size, which stays -1 when it is not known
        // yet.
        cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            }

            cursor.close();
        }

        int progress = -1;
        // Only a known positive total gives a percent; 3,500,000 of 7,000,000 bytes gives
        // 3,500,000 * 100 / 7,000,000 = 50. Otherwise progress stays -1.
        if (totalBytes > 0) {
            long rate = receivedBytes * 100 / totalBytes;

            progress = Long.valueOf(rate).intValue();
        }

        if (null != listener) {
            // callback
            UpgradeDialog.ProgressListener upgradeListener = (UpgradeDialog.ProgressListener) listener;

            // The observer thread must not touch views, so the progress bar update is posted to
            // the activity's UI thread.
            upgradeListener.dialog.activity.runOnUiThread(new ProgressUpdater(upgradeListener, progress));
            // begin install
            UpgradeDialog dialog = upgradeListener.dialog;

            // installLaunched stops a repeated 100 percent notice from starting the installer
            // twice.
            if (progress == 100 && !dialog.installLaunched) {
                // Read through the dialog's downloader, which the click listener set to this task.
                // A null uri skips the install but still dismisses and unregisters below.
                Uri apkUri = dialog.downloader.downloadManager.getUriForDownloadedFile(dialog.downloader.downloadId);

                if (null != apkUri && !dialog.activity.isFinishing()) {
                    dialog.installLaunched = true;
                    Intent install = new Intent();
                    install.setAction(Intent.ACTION_VIEW);
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    File apk = new File(dialog.activity.getExternalFilesDir("mimenix"), "mimenix.apk");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        apkUri = FileProvider.getUriForFile(dialog.activity, "com.hailuolive.fileProvider", apk);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        apkUri = Uri.fromFile(apk);
                    }

                    install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    dialog.activity.startActivity(install);
                }

                // Runs whether or not the installer was started.
                upgradeListener.dialog.dismiss();
                // the download is done: no more progress to follow
                dialog.activity.getContentResolver().unregisterContentObserver(observer);
            }
        }
    }

}
