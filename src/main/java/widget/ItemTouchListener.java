/*
 * Feeds every intercepted touch to a GestureDetector without consuming it, so the list still
 * scrolls normally. The detector's single taps and long presses are mapped to the row under the
 * finger and passed to the listener. The RecyclerView reference is refreshed on each intercepted
 * event and read by the gesture callbacks, which the detector calls from within that same event.
 * Taps that land on a clickable child of the row are left to that child.
 */
package widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns taps and long taps on the rows of a RecyclerView into ItemClickListener calls.
 */
public class ItemTouchListener implements RecyclerView.OnItemTouchListener {
    public interface ItemClickListener {
        void onItemClick(RecyclerView view, RecyclerView.ViewHolder holder);

        boolean onItemLongClick(RecyclerView view, RecyclerView.ViewHolder holder);
    }

    private final GestureDetector gestureDetector;
    private final ItemClickListener listener;
    private RecyclerView recyclerView;

    public ItemTouchListener(Context context, ItemClickListener listener) {
        this.listener = listener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                RecyclerView.ViewHolder holder = findHolder(e);
                // A tap on a clickable part of the row (such as its selector) is that part's own.
                if (holder == null || hasClickableChildAt(holder.itemView, e.getRawX(), e.getRawY())) {
                    return false;
                }
                // The row itself never receives a click here, so the click sound is played by
                // hand.
                holder.itemView.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                ItemTouchListener.this.listener.onItemClick(recyclerView, holder);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                RecyclerView.ViewHolder holder = findHolder(e);
                // Haptic feedback is given only when the listener reports that it consumed the
                // long press.
                if (holder != null && ItemTouchListener.this.listener.onItemLongClick(recyclerView, holder)) {
                    holder.itemView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
            }
        });
    }

    private RecyclerView.ViewHolder findHolder(MotionEvent e) {
        if (recyclerView == null) {
            return null;
        }
        // The intercepted event's coordinates are already relative to the list, which is what
        // findChildViewUnder expects.
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child == null) {
            return null;
        }
        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
        // A row that is being removed or is not yet bound has NO_POSITION and is ignored, so the
        // listener never gets a holder without an adapter position.
        return holder != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION ? holder : null;
    }

    /**
     * Compares screen coordinates, so children at any depth are tested without summing offsets.
     * Children that are not VISIBLE are skipped, and the search descends only into children that
     * contain the point.
     */
    private static boolean hasClickableChildAt(View view, float rawX, float rawY) {
        if (!(view instanceof android.view.ViewGroup)) {
            return false;
        }
        android.view.ViewGroup group = (android.view.ViewGroup)view;
        int[] location = new int[2];
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            child.getLocationOnScreen(location);
            if (rawX >= location[0] && rawX < location[0] + child.getWidth()
                    && rawY >= location[1] && rawY < location[1] + child.getHeight()) {
                if (child.isClickable() || hasClickableChildAt(child, rawX, rawY)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Returning false lets the event continue to the list and its rows; the detector only
        // watches.
        recyclerView = rv;
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
