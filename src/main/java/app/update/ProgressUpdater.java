/*
 * Sets the owning dialog's progress bar to the given percent. DownloadTask posts it to the UI
 * thread, and -1 is passed through unchanged.
 */
package app.update;

public class ProgressUpdater implements Runnable {

    private final UpgradeDialog.ProgressListener owner;

    private final int progress;

    ProgressUpdater(UpgradeDialog.ProgressListener owner, int progress) {
        this.owner = owner;
        this.progress = progress;
    }

    @Override
    public void run() {
        owner.dialog.progressBar.setProgress(progress);
    }
}
