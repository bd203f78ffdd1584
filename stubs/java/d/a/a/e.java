/*
 * Stand-in for the permissions library's string ids; the texts are in stubs/res.
 */
package d.a.a;

public final class e {
    public static final int rationale_ask = R.string.rationale_ask;
    public static final int rationale_ask_again = R.string.rationale_ask_again;
    public static final int title_settings_dialog = R.string.title_settings_dialog;
}
