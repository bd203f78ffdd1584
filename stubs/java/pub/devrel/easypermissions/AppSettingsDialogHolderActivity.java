/*
 * Stand-in for the permissions library's settings-dialog holder: createShowDialogIntent(context,
 * dialog) gives the intent that opens it. It asks, with the dialog's texts, to open the app's
 * system settings; on the way back (or on cancel) it finishes, so the host's onActivityResult
 * re-checks.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

public class AppSettingsDialogHolderActivity extends Activity {
    private static final int SETTINGS_REQUEST = 7534;

    public static Intent createShowDialogIntent(Context context, AppSettingsDialog dialog) {
        return new Intent(context, AppSettingsDialogHolderActivity.class)
                .putExtra("title", dialog.title)
                .putExtra("rationale", dialog.rationale)
                .putExtra("positive", dialog.positiveButton)
                .putExtra("negative", dialog.negativeButton);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        new AlertDialog.Builder(this)
                .setTitle(intent.getStringExtra("title"))
                .setMessage(intent.getStringExtra("rationale"))
                .setCancelable(false)
                .setPositiveButton(intent.getStringExtra("positive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)), SETTINGS_REQUEST);
                    }
                })
                .setNegativeButton(intent.getStringExtra("negative"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }
}
