/*
 * Stand-in for the permissions library's app-settings dialog spec: what the dialog says, the
 * request code it answers with, the host that starts it and that host's context.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

public class AppSettingsDialog {
    public final String rationale;
    public final String title;
    public final String positiveButton;
    public final String negativeButton;
    public final int requestCode;
    public final Object host;
    public final Context context;

    public AppSettingsDialog(Object host, int themeResId, String rationale, String title, String positiveButton,
            String negativeButton, int requestCode, int intentFlags, Object unused) {
        this.host = host;
        this.context = host instanceof Fragment ? ((Fragment) host).getContext() : (Activity) host;
        this.rationale = rationale;
        this.title = title;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        this.requestCode = requestCode;
    }
}
