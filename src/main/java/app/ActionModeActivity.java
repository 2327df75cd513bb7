/*
 * A base activity that tracks the open support action mode, gives fragments the first chance at
 * key events, and ignores IllegalStateException on back presses. When a mode starts, the window's
 * status bar colour animates to the actionModeStatusBarColor theme attribute over 200 ms, and an
 * optional appbar_overlay view fades in. When the mode finishes, the colour animates back to
 * colorPrimaryDark over 150 ms and the overlay fades out. Subclasses can call handleBackPressed to
 * close an open mode before doing their own back handling.
 */
package app;

import android.animation.ObjectAnimator;
import android.support.graphics.drawable.ArgbEvaluator;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;

import com.mayer.esale3.R;

import content.ColorResolver;

import java.util.Iterator;
import java.util.List;

public abstract class ActionModeActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Non-null only between onSupportActionModeStarted and onSupportActionModeFinished.
     */
    private ActionMode actionMode;

    /**
     * Returns false when no mode is open, and true after finishing the open one.
     */
    public boolean handleBackPressed() {
        if (this.actionMode == null) {
            return false;
        } else {
            this.actionMode.finish();
            return true;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            Iterator<Fragment> iterator = fragments.iterator();

            while (iterator.hasNext()) {
                Fragment fragment = iterator.next();
                // Each fragment that implements KeyEvent.Callback receives the event in list
                // order, and the first one that consumes it stops both the loop and the activity's
                // own dispatch.
                if (fragment instanceof KeyEvent.Callback && event.dispatch((KeyEvent.Callback) fragment, (KeyEvent.DispatcherState) null, (Object) null)) {
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // An IllegalStateException thrown by the superclass is swallowed, so the back press simply
        // has no effect instead of crashing.
        try {
            super.onBackPressed();
        } catch (IllegalStateException ignored) {
            ;
        }

    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        this.actionMode = null;
        // MEASURED_STATE_MASK is 0xFF000000, which is opaque black when read as a colour, and it
        // is passed as the third argument to resolveColor. The animation starts from the window's
        // current status bar colour.
        ObjectAnimator animator = ObjectAnimator.ofObject(this.getWindow(), "statusBarColor", ArgbEvaluator.getInstance(), ColorResolver.resolveColor(this, R.attr.colorPrimaryDark, View.MEASURED_STATE_MASK));
        animator.setDuration(150L);
        animator.start();
        View overlay = this.findViewById(R.id.appbar_overlay);
        // The null check lets layouts without an overlay view still use this class.
        if (overlay != null) {
            overlay.animate().alpha(0.0F);
        }

    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        this.actionMode = mode;
        ObjectAnimator animator = ObjectAnimator.ofObject(this.getWindow(), "statusBarColor", ArgbEvaluator.getInstance(), ColorResolver.resolveColor(this, R.attr.actionModeStatusBarColor, View.MEASURED_STATE_MASK));
        animator.setDuration(200L);
        animator.start();
        View overlay = this.findViewById(R.id.appbar_overlay);
        if (overlay != null) {
            overlay.animate().alpha(1.0F);
        }

    }
}
