/*
 * Stand-in for the DragNDrop list (com.ericharlow.DragNDrop), which no registry serves (a small working
 * replacement): only the members that the app calls.
 */
package com.ericharlow.DragNDrop;

/** Hears that an item was dropped at another position. */
public interface DropListener {
    void onDrop(int from, int to);
}
