/*
 * Offers two small StringBuilder helpers: one starts a builder from a string, the other appends
 * two strings and returns the whole text.
 */
package app.text;

public class StringUtils {

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static String appendBoth(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}
