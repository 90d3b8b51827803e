/*
 * Walks a view tree depth-first to collect every view of a given type, and replays a downward
 * finger drag as raw touch events on one view.
 */
package de.syvorix.radio;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Finds views below a root, and drags a pull-to-refresh list as a finger does. */
public final class Views {
    private Views() {
    }

    /**
     * Returns matches in pre-order, the root first, then each child's subtree in child-index
     * order; the list is empty when nothing matches.
     */
    public static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // The root itself counts, so a root of the asked type is the first entry.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }

    /** Drags the list down from its top and lets go. */
    public static void pullDown(View view) {
        // Every event shares this down time, and each event time is offset from it so time rises
        // with the finger's y.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        // Fifteen moves from y = 60 to y = 620 in steps of 40, each timed t + y, so the last move
        // lands at t + 620, before the up at t + 700.
        for (int y = 60; y <= 620; y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 620, 0));
    }
}
