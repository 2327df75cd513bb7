/*
 * Base b_2 behaviour: b moves the child by setting its translation to the given x and y offsets, a
 * zeroes the translation again, and c and d do nothing.
 */
package android.support.v7.widget.y1;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class d_2 implements b_2 {
   @Override
   public void a(View view) {
      view.setTranslationX(0.0F);
      view.setTranslationY(0.0F);
   }

   @Override
   public void b(Canvas canvas, RecyclerView parent, View child, float x, float y, int state, boolean active) {
      child.setTranslationX(x);
      child.setTranslationY(y);
   }

   @Override
   public void c(Canvas canvas, RecyclerView parent, View child, float x, float y, int state, boolean active) {
   }

   @Override
   public void d(View view) {
   }
}
