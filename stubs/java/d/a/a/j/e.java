/*
 * Stand-in for the permissions library's request helper of one host: a() its context, a(perm)
 * whether a rationale should be shown, a(code, perms) the system request, and
 * a(rationale, ok, cancel, theme, code, perms) a rationale dialog whose OK makes the request and
 * whose cancel reports the permissions as denied. Field a is the host.
 */
package d.a.a.j;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

import java.util.Arrays;

import lib.permission.core.PermissionResultListener;

public class e<T extends Activity> {
    public final T a;

    private e(T host) {
        this.a = host;
    }

    public static <T extends Activity> e<T> a(T host) {
        return new e<>(host);
    }

    public Context a() {
        return a;
    }

    public boolean a(String perm) {
        return ActivityCompat.shouldShowRequestPermissionRationale(a, perm);
    }

    public void a(int requestCode, String... perms) {
        ActivityCompat.requestPermissions(a, perms, requestCode);
    }

    public void a(String rationale, String positiveButton, String negativeButton, int theme,
            final int requestCode, final String... perms) {
        new AlertDialog.Builder(a)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        a(requestCode, perms);
                    }
                })
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (a instanceof PermissionResultListener) {
                            ((PermissionResultListener) a).onPermissionsDenied(requestCode, Arrays.asList(perms));
                        }
                    }
                })
                .show();
    }
}
