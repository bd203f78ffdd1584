/*
 * Stand-in for the permissions library's app-settings dialog spec: what the dialog says, the
 * request code it answers with (f), the host that starts it (h) and that host's context (i).
 */
package d.a.a;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

public class b_2 {
    public final String b;
    public final String c;
    public final String d;
    public final String e;
    public final int f;
    public final Object h;
    public final Context i;

    public b_2(Object host, int themeResId, String rationale, String title, String positiveButton,
            String negativeButton, int requestCode, int intentFlags, Object unused) {
        this.h = host;
        this.i = host instanceof Fragment ? ((Fragment) host).getContext() : (Activity) host;
        this.b = rationale;
        this.c = title;
        this.d = positiveButton;
        this.e = negativeButton;
        this.f = requestCode;
    }
}
