/*
 * Pairs an int code with a label; code 3 with label "News" prints "3=News".
 */
package app.model;

public class KeyValue {

    public int code;
    public String label;

    @Override
    public String toString() {
        return code + "=" + label;
    }
}
