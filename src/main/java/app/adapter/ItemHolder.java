package app.adapter;

/**
 * Binds one item of an ItemAdapter to the row view the holder was created for.
 * @param <T> item type.
 */
public interface ItemHolder<T> {
    /**
     * @param item the item to show; may be null.
     * @param dropDown true when the row is a spinner drop-down entry.
     */
    void bind(T item, boolean dropDown);
}
