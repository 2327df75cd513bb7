/*
 * Inflates header views once and measures them against the list's inner width. Their summed height
 * is reserved as the top offset of the row at adapter position 0, and they are painted on the
 * canvas just above that row. The headers are not added to any parent here; layoutParent only
 * supplies layout params for inflation. Measure and layout run on every offset and draw pass, so a
 * change of list width is picked up. GONE headers take neither room nor paint.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Draws header views (such as a row of column labels) above the first row of a list. They scroll
 * with the rows.
 */
public class HeaderItemDecoration extends RecyclerView.ItemDecoration {
    private final Context context;
    private final FrameLayout layoutParent;
    private final ArrayList<View> headers = new ArrayList<>(1);

    public HeaderItemDecoration(Context context) {
        this.context = context;
        this.layoutParent = new FrameLayout(context);
    }

    public HeaderItemDecoration(Context context, int layoutId) {
        this(context);
        addHeader(layoutId);
    }

    /**
     * Adds a header inflated from the layout, below the headers added before.
     */
    public void addHeader(int layoutId) {
        headers.add(LayoutInflater.from(context).inflate(layoutId, layoutParent, false));
    }

    public View getHeaderView(int index) {
        return headers.get(index);
    }

    private int measureHeaders(RecyclerView parent) {
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        int height = 0;
        for (View header : headers) {
            if (header.getVisibility() == View.GONE) {
                continue;
            }
            // Width is fixed to the list minus its side padding, clamped at 0 before the list has
            // a size; height is whatever the header asks for. For example, a 720px list with 16px
            // padding on each side gives 688px-wide headers.
            header.measure(View.MeasureSpec.makeMeasureSpec(Math.max(width, 0), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            height += header.getMeasuredHeight();
        }
        return height;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the first adapter row gets the room; the offset is set to zero explicitly for the
        // others.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.set(0, measureHeaders(parent), 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) != 0) {
                continue;
            }
            // Starts above the first row by the headers' total height and follows the row's
            // translation, so the headers move with item animations.
            int top = child.getTop() - measureHeaders(parent) + Math.round(child.getTranslationY());
            for (View header : headers) {
                if (header.getVisibility() == View.GONE) {
                    continue;
                }
                c.save();
                c.translate(parent.getPaddingLeft(), top);
                header.draw(c);
                c.restore();
                top += header.getMeasuredHeight();
            }
            // Only one child can be at adapter position 0, so the search stops once it is drawn.
            break;
        }
    }
}
