package widget;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the app's lists. A row whose content changes (for example when it is checked)
 * is rebound in place instead of cross-faded.
 */
public class AnimatorItem extends DefaultItemAnimator {
    public AnimatorItem() {
        setSupportsChangeAnimations(false);
    }
}
