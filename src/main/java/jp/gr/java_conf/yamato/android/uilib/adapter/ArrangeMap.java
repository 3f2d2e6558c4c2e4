package jp.gr.java_conf.yamato.android.uilib.adapter;

import java.io.Serializable;

/**
 * Interface for arranging positions.<br>
 * [move a, b] means to move an item from position a to position b.<br>
 * <table border='1'>
 * <tr><td>A list of Strings(default)</td><td>A, B, C, D, E, F, G</td></tr>
 * <tr><td></td><td></td></tr>
 * <tr><td>then move [1, 3]</td><td>A, C, D, B, E, F, G</td></tr>
 * <tr><td>then move [2, 0]</td><td>D, A, C, B, E, F, G</td></tr>
 * <tr><td>then get(5): you should get a value F</td><td></td></tr>
 * <tr><td>then remove(3): you should get a value B</td><td>D, A, C, E, F, G</td></tr>
 * <tr><td>resetArrangement()</td><td>A, B, C, D, E, F, G</td></tr>
 * <tr><td>You can use copy() before some data move operations.</td><td></td></tr>
 * </table>
 */
public interface ArrangeMap extends Serializable {
    /**
     * Adds an element to an end of the list.
     */
    void add();
    /**
     * Inserts an element to the specified position.
     */
    void add(int i);
    /**
     * Returns a copy of an object.
     */
    ArrangeMap copy();
    /**
     * Gets an element at the specified position.
     */
    int get(int i);
    /**
     * Moves an element.
     */
    void move(int i, int j);
    /**
     * Removes a value of the specified position.
     */
    int remove(int i);
    /**
     * Returns arrangement to the default: A, B, C, D, E, F, G .
     */
    void resetArrangement();
    /**
     * Returns the number of an array.
     */
    int size();
}
