package ui;

import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Adds filter to the view's input filters; a filter of the same class already there is
     * replaced.
     */
    public static void addFilter(TextView view, InputFilter filter) {
        ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(view.getFilters()));
        for (int i = filters.size() - 1; i >= 0; i--)
            if (filters.get(i).getClass() == filter.getClass()) filters.remove(i);
        filters.add(filter);
        view.setFilters(filters.toArray(new InputFilter[0]));
    }

    /**
     * Removes the view's input filters of the given class.
     */
    public static void removeFilter(TextView view, Class<? extends InputFilter> filterClass) {
        ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(view.getFilters()));
        for (int i = filters.size() - 1; i >= 0; i--)
            if (filterClass.isInstance(filters.get(i))) filters.remove(i);
        view.setFilters(filters.toArray(new InputFilter[0]));
    }

    /**
     * The view's text, or null when it is empty.
     */
    public static String getText(TextView view) {
        CharSequence text = view.getText();
        return TextUtils.isEmpty(text) ? null : text.toString();
    }

    /**
     * The view's text without surrounding white space, or null when nothing is left.
     */
    public static String getTrimmedText(TextView view) {
        String text = getText(view);
        if (text == null) return null;
        text = text.trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * The view's tag as text, or null.
     */
    public static String getTag(View view) {
        Object tag = view.getTag();
        return tag != null ? tag.toString() : null;
    }

    /**
     * The text view under root (root included) whose text is the given object, e.g. the Editable
     * handed to a TextWatcher; null when it belongs to none.
     */
    public static View findEditedView(View root, CharSequence text) {
        if (root == null || text == null) return null;
        if (root instanceof TextView && ((TextView) root).getText() == text) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findEditedView(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Makes a field accept input or be read-only. A read-only field cannot take focus, so no
     * keyboard opens for it; its enabled state is left as it is.
     */
    public static void setEditable(View view, boolean editable) {
        if (view == null) return;
        view.setFocusable(editable);
        view.setFocusableInTouchMode(editable);
        if (view instanceof TextView) ((TextView) view).setCursorVisible(editable);
        if (!editable) view.clearFocus();
    }

    /**
     * Appends suffix to the view's text unless the text already ends with it (e.g. " *" on the
     * label of a required field).
     */
    public static void appendSuffix(TextView view, CharSequence suffix) {
        if (view == null || suffix == null) return;
        CharSequence text = view.getText();
        if (text != null && text.toString().endsWith(suffix.toString())) return;
        view.append(suffix);
    }

    public static boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public static void removeOnGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (observer.isAlive()) observer.removeOnGlobalLayoutListener(listener);
    }
}
