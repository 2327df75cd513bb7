/*
 * Callbacks on a list child view: a and d take only the view, while b and c add canvas, parent,
 * offsets, state and flag.
 */
package android.support.v7.widget.y1;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface b_2 {
   void a(View view);

   void b(Canvas canvas, RecyclerView parent, View child, float x, float y, int state, boolean active);

   void c(Canvas canvas, RecyclerView parent, View child, float x, float y, int state, boolean active);

   void d(View view);
}
