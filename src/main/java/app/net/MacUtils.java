/*
 * Formats raw bytes as uppercase, colon-separated hex and checks strings against values rejected
 * as MACs.
 */
package app.net;

import android.text.TextUtils;

public class MacUtils {

    /**
     * @return MAC String.
     */
    public static String toMacString(byte[] bytes) {
        if (null == bytes || bytes.length == 0) {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        for (byte b : bytes) {
            // Byte values print as two unsigned hex digits, so {0x0A, (byte) 0xFF} gives "0A:FF:"
            // before the trim below.
            builder.append(String.format("%02X:", b));
        }

        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        return builder.toString();
    }

    public final boolean isInvalidMac(String mac) {
        // Expects exactly 12 characters with no separators, so a toMacString result such as
        // "0A:1B:2C:3D:4E:5F" counts as invalid.
        return TextUtils.isEmpty(mac) || "020000000000".equals(mac) || "000000000000".equals(mac)
                || mac.length() != 12;
    }
}
