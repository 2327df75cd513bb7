/*
 * Animates one view's height: expand and collapse check its visibility and then pass a start and
 * end height to animate. animate runs a 200 ms ValueAnimator that writes each frame's value into
 * the view's layout params and requests a layout. Both end listeners reset the height to
 * WRAP_CONTENT, so between animations the view sizes to its content. Every method needs the view
 * to already have layout params.
 */
package widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Folds a view away to no height and unfolds it again.
 */
public final class ViewAnimator {
    private static final long DURATION = 200L;

    private ViewAnimator() {
    }

    public static void expand(final View view) {
        // Returns at once for views that are already VISIBLE; INVISIBLE and GONE views are
        // expanded.
        if (view == null || view.getVisibility() == View.VISIBLE) {
            return;
        }
        View parent = (View)view.getParent();
        int width = parent != null ? parent.getWidth() : 0;
        // Measuring at the parent's exact width with unbounded height gives the height wrapped
        // content will need. Without a parent, or before the parent has a width, the width is left
        // unbounded too.
        view.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        // Height 0 is set before the view becomes VISIBLE, so no frame shows it at full size
        // before the animation starts.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        animate(view, 0, targetHeight, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
    }

    public static void collapse(final View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Starts from the current laid-out height. The view stays VISIBLE while it shrinks and
        // only becomes GONE in the end listener.
        animate(view, view.getHeight(), 0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
    }

    private static void animate(final View view, int from, int to, Animator.AnimatorListener listener) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animator was built with ofInt, so each animated value is an Integer.
                view.getLayoutParams().height = (Integer)animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(listener);
        animator.start();
    }
}
