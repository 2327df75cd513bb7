package app;

import android.animation.ObjectAnimator;
import android.support.v4.a.i_2;
import android.view.KeyEvent;
import android.view.View;

import com.mayer.esale3.R;

import anim.ColorEvaluators;
import b.b.a.e.b_2;
import content.ColorResolver;

import java.util.Iterator;
import java.util.List;

public abstract class ActionModeActivity extends android.support.v7.app.e_2 {

    /**
     * Non-null only between l and f.
     */
    private b_2 actionMode;

    /**
     * Returns false when no mode is open, and true after calling c on the open one.
     */
    public boolean R() {
        if (this.actionMode == null) {
            return false;
        } else {
            this.actionMode.c();
            return true;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        List<i_2> fragments = this.u().d();
        if (fragments != null) {
            Iterator<i_2> iterator = fragments.iterator();

            while (iterator.hasNext()) {
                i_2 fragment = iterator.next();
                // The first fragment implementing KeyEvent.Callback that handles the event
                // consumes it. Later fragments and the activity never see it.
                if (fragment instanceof KeyEvent.Callback && event.dispatch((KeyEvent.Callback) fragment, (KeyEvent.DispatcherState) null, (Object) null)) {
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (IllegalStateException ignored) {
            ;
        }

    }

    @Override
    public void f(b_2 mode) {
        super.f(mode);
        this.actionMode = null;
        // MEASURED_STATE_MASK, opaque black, is the fallback colour. Leaving takes 150 ms,
        // entering 200 ms.
        ObjectAnimator animator = ObjectAnimator.ofObject(this.getWindow(), "statusBarColor", ColorEvaluators.getColorEvaluator(), ColorResolver.resolveColor(this, R.attr.colorPrimaryDark, View.MEASURED_STATE_MASK));
        animator.setDuration(150L);
        animator.start();
        View overlay = this.findViewById(R.id.appbar_overlay);
        // The overlay is optional. Layouts without appbar_overlay only get the status bar
        // animation.
        if (overlay != null) {
            overlay.animate().alpha(0.0F);
        }

    }

    @Override
    public void l(b_2 mode) {
        super.l(mode);
        this.actionMode = mode;
        ObjectAnimator animator = ObjectAnimator.ofObject(this.getWindow(), "statusBarColor", ColorEvaluators.getColorEvaluator(), ColorResolver.resolveColor(this, R.attr.actionModeStatusBarColor, View.MEASURED_STATE_MASK));
        animator.setDuration(200L);
        animator.start();
        View overlay = this.findViewById(R.id.appbar_overlay);
        if (overlay != null) {
            overlay.animate().alpha(1.0F);
        }

    }
}
