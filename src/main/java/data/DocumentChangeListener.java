package data;

/**
 * Receives the changes DocumentController makes to the current document. The property is the
 * number the controller's setProperty uses (1 id, 2 type, 3 number, ..., 22 totals, 23 lines).
 * Listeners are called on the main thread.
 */
public interface DocumentChangeListener {
    void onChanged(int property);
}
