/*
 * Plain holder pairing a name with an int index; it has no behaviour of its own.
 */
package app.model;

public class NamedIndex {

    public String name;
    public int index;
}
