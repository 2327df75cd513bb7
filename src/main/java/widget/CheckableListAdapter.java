package widget;

import java.util.List;

/**
 * Stable ids for the items of a choice list: an item keeps the id of its place in the full list,
 * so the checked row stays checked while the shown list is filtered.
 */
public class CheckableListAdapter<T> {
    private final List<T> items;

    public CheckableListAdapter(List<T> items) {
        this.items = items;
    }

    /**
     * @return the item's place in the full list, or -1 when it is not there.
     */
    public long getItemId(T item) {
        return items != null ? items.indexOf(item) : -1;
    }
}
