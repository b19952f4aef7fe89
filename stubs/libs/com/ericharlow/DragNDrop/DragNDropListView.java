/*
 * Stand-in for the DragNDrop list (com.ericharlow.DragNDrop), which no registry serves (a small working
 * replacement): only the members that the app calls.
 */
package com.ericharlow.DragNDrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose items are dragged with a finger on their handle, the leftmost 48dp of a row (the rest of
 * the row stays clickable): pressing there starts the drag, moving follows it, lifting drops the item at
 * the row under the finger. An item dragged out over the list's right edge is removed instead.
 */
public class DragNDropListView extends ListView {

    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private DragListener mDragListener;
    private int mStartPosition = INVALID_POSITION;
    private View mDragView;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        mRemoveListener = listener;
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        float handle = 48 * getResources().getDisplayMetrics().density;
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getX() < handle
                && pointToPosition((int) event.getX(), (int) event.getY()) != INVALID_POSITION) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartPosition = pointToPosition(x, y);
                if (mStartPosition != INVALID_POSITION) {
                    mDragView = getChildAt(mStartPosition - getFirstVisiblePosition());
                    if (mDragListener != null && mDragView != null) {
                        mDragListener.onStartDrag(mDragView);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mStartPosition != INVALID_POSITION) {
                    if (mDragListener != null) {
                        mDragListener.onDrag(x, y, this);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mStartPosition != INVALID_POSITION) {
                    if (mDragListener != null && mDragView != null) {
                        mDragListener.onStopDrag(mDragView);
                    }
                    int endPosition = pointToPosition(x, y);
                    if (x > getWidth() && mRemoveListener != null) {
                        mRemoveListener.onRemove(mStartPosition);
                    } else if (endPosition != INVALID_POSITION && mDropListener != null) {
                        mDropListener.onDrop(mStartPosition, endPosition);
                    }
                    mStartPosition = INVALID_POSITION;
                    mDragView = null;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
