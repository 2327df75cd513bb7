/*
 * Makes an ItemTouchHelper callback for rows that can only be swiped. The constructor passes 0 as
 * the drag directions and onMove refuses every move, so rows are never reordered. A swipe can
 * start only when the swipeEnabled flag is set and the listener's canSwipeItem allows that row. A
 * finished swipe goes to the listener's onSwiped. The colour and icon setters fill two-element
 * arrays that onChildDraw reads to paint the strip a row uncovers as it moves.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

/**
 * Swipe gestures on list rows. Slot 0 is the swipe to the left, slot 1 the swipe to the right; each
 * shows its colour and icon under the row while it is swiped.
 */
public class SwipeActions extends ItemTouchHelper.SimpleCallback {
    /**
     * Implemented by the screen that owns the list. onSwiped gets the direction flag from
     * ItemTouchHelper. canSwipeItem is asked for each row and by default allows every row.
     */
    public interface SwipeListener {
        void onSwiped(RecyclerView.ViewHolder holder, int direction);

        default boolean canSwipeItem(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            return true;
        }
    }

    private final Context context;
    private final SwipeListener listener;
    /**
     * Both arrays are indexed by slot; a null entry means nothing of that kind is drawn for that
     * direction.
     */
    private final Paint[] paints = new Paint[2];
    private final Drawable[] icons = new Drawable[2];
    private boolean swipeEnabled = true;

    public SwipeActions(Context context, SwipeListener listener, int swipeDirections) {
        super(0, swipeDirections);
        this.context = context;
        this.listener = listener;
    }

    /**
     * The slot must be 0 or 1, or the array store throws ArrayIndexOutOfBoundsException. Each call
     * builds a new Paint that replaces any earlier one for the slot.
     */
    public void setSwipeColor(int slot, int colorId) {
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(context, colorId));
        paints[slot] = paint;
    }

    public void setSwipeIcon(int slot, int drawableId) {
        icons[slot] = ContextCompat.getDrawable(context, drawableId);
    }

    /**
     * Blocks swiping on every row, whatever getSwipeDirs would return for it.
     */
    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Returning 0 gives this row no swipe directions, so ItemTouchHelper never starts a swipe
        // on it.
        if (!listener.canSwipeItem(recyclerView, viewHolder)) {
            return 0;
        }
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onSwiped(viewHolder, direction);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Only a swipe with a nonzero offset draws a background. Drags and rows at rest go
        // straight to super.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX != 0) {
            View item = viewHolder.itemView;
            int slot = dX < 0 ? 0 : 1;
            // Example: for a row spanning 0..1080, dX = -300 gives the strip 780..1080 in slot 0,
            // and dX = 300 gives 0..300 in slot 1.
            int left = dX < 0 ? Math.round(item.getRight() + dX) : item.getLeft();
            int right = dX < 0 ? item.getRight() : Math.round(item.getLeft() + dX);
            if (paints[slot] != null) {
                c.drawRect(left, item.getTop(), right, item.getBottom(), paints[slot]);
            }
            Drawable icon = icons[slot];
            if (icon != null) {
                int size = icon.getIntrinsicHeight();
                // The same margin centres the icon vertically and sets its distance from the row's
                // edge. Example: row height 120 and icon 48 give margin 36, so on a left swipe the
                // icon starts at 1080 - 36 - 48 = 996.
                int margin = (item.getHeight() - size) / 2;
                int top = item.getTop() + margin;
                int iconLeft = dX < 0 ? item.getRight() - margin - icon.getIntrinsicWidth() : item.getLeft() + margin;
                icon.setBounds(iconLeft, top, iconLeft + icon.getIntrinsicWidth(), top + size);
                c.save();
                // Clipping to the uncovered strip lets the icon come into view gradually as the
                // row slides. save and restore drop the clip again before anything else is drawn.
                c.clipRect(left, item.getTop(), right, item.getBottom());
                icon.draw(c);
                c.restore();
            }
        }
        // Called in every case, because the default implementation is what moves the row by dX and
        // dY.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
