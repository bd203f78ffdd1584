/*
 * Stand-in for the permissions library's request helper of one host: getContext() its context,
 * shouldShowRequestPermissionRationale(perm) whether a rationale should be shown,
 * directRequestPermissions(code, perms) the system request, and
 * showRequestPermissionRationale(rationale, ok, cancel, theme, code, perms) a rationale dialog
 * whose OK makes the request and whose cancel reports the permissions as denied.
 */
package pub.devrel.easypermissions.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

import java.util.Arrays;

import pub.devrel.easypermissions.PermissionResultListener;

public class PermissionHelper<T extends Activity> {
    public final T host;

    private PermissionHelper(T host) {
        this.host = host;
    }

    /**
     * Only Activity hosts can be given here, whereas the library also makes helpers for fragment
     * hosts.
     */
    public static <T extends Activity> PermissionHelper<T> newInstance(T host) {
        return new PermissionHelper<>(host);
    }

    public Context getContext() {
        return host;
    }

    public boolean shouldShowRequestPermissionRationale(String perm) {
        return ActivityCompat.shouldShowRequestPermissionRationale(host, perm);
    }

    public void directRequestPermissions(int requestCode, String... perms) {
        ActivityCompat.requestPermissions(host, perms, requestCode);
    }

    /**
     * The theme argument is ignored in this stub, while the library applies it to its rationale
     * dialog.
     */
    public void showRequestPermissionRationale(String rationale, String positiveButton, String negativeButton,
            int theme, final int requestCode, final String... perms) {
        new AlertDialog.Builder(host)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        directRequestPermissions(requestCode, perms);
                    }
                })
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (host instanceof PermissionResultListener) {
                            ((PermissionResultListener) host).onPermissionsDenied(requestCode, Arrays.asList(perms));
                        }
                    }
                })
                .show();
    }
}
