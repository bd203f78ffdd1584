/*
 * Declares an empty callback interface that has no methods to implement.
 */
package app.lib.callback;

public interface ValueCallback {
}
