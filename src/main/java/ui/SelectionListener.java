package ui;

/**
 * A list page that is selected again (its module, tab or drawer item) scrolls back to its first
 * row.
 */
public interface SelectionListener {
    void scrollToTop();
}
