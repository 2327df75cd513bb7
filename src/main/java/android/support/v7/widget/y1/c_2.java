/*
 * Adds elevation handling on top of the translation behaviour of d_2, so that the active child is
 * drawn above its siblings. On the first b call with active set, the child's current elevation is
 * saved in a view tag, and its elevation becomes one more than the highest among the other
 * children. Calling a restores the saved value, clears the tag and then resets translation through
 * d_2. The tag also acts as a marker, so the original elevation is captured once per activation.
 */
package android.support.v7.widget.y1;

import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class c_2 extends d_2 {
   // Highest elevation among the children of the parent other than the given one
   private float e(RecyclerView parent, View excluded) {
      int count = parent.getChildCount();
      float max = 0.0F;

      for(int index = 0; index < count; ++index) {
         View child = parent.getChildAt(index);
         if(child != excluded) {
            float elevation = ViewCompat.getElevation(child);
            // This keeps a running maximum that starts at 0, so negative elevations never lower
            // it. For example, siblings at -2 and 3 give 3, and no siblings give 0.
            float next = max;
            if(elevation > max) {
               next = elevation;
            }

            max = next;
         }
      }

      return max;
   }

   @Override
   public void a(View view) {
      int key = R.id.item_touch_helper_previous_elevation;
      Object tag = view.getTag(key);
      // The elevation is restored only when a Float was saved, but the tag is always cleared so
      // that the next activation captures a fresh value.
      if(tag != null && tag instanceof Float) {
         ViewCompat.setElevation(view, ((Float)tag).floatValue());
      }

      view.setTag(key, (Object)null);
      super.a(view);
   }

   @Override
   public void b(Canvas canvas, RecyclerView parent, View child, float x, float y, int state, boolean active) {
      if(active) {
         int key = R.id.item_touch_helper_previous_elevation;
         // Without this guard, repeated b calls would overwrite the saved original with the raised
         // value. For example, an original of 2 with a sibling maximum of 4 saves 2 and sets 5.
         if(child.getTag(key) == null) {
            Float previous = Float.valueOf(ViewCompat.getElevation(child));
            float max = this.e(parent, child);
            ViewCompat.setElevation(child, 1.0F + max);
            child.setTag(key, previous);
         }
      }

      super.b(canvas, parent, child, x, y, state, active);
   }
}
