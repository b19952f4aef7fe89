/*
 * Stand-in for the DragNDrop list (com.ericharlow.DragNDrop), which no registry serves (a small working
 * replacement): only the members that the app calls.
 */
package com.ericharlow.DragNDrop;

/** Hears that an item was removed (dragged out of the list sideways). */
public interface RemoveListener {
    void onRemove(int which);
}
