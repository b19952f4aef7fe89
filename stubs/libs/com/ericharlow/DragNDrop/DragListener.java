/*
 * Stand-in for the DragNDrop list (com.ericharlow.DragNDrop), which no registry serves (a small working
 * replacement): only the members that the app calls.
 */
package com.ericharlow.DragNDrop;

import android.view.View;
import android.widget.ListView;

/** Hears a drag start, move and stop. */
public interface DragListener {
    void onStartDrag(View itemView);

    void onDrag(int x, int y, ListView listView);

    void onStopDrag(View itemView);
}
