package app.adapter;

import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import ui.ListSelectionListener;

/**
 * An adapter that works both as a RecyclerView adapter and as a ListAdapter. Subclasses supply the items,
 * the item count and the view holder creation and binding.
 * @param <VH> view holder type.
 */
public abstract class RecyclerListAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH>
        implements ListAdapter {

    /**
     * A single forwarder is shared by all rows, so setItemListener also retargets rows already
     * created.
     */
    protected final ItemClickForwarder clickListener;
    /**
     * Maps each DataSetObserver to its bridge so that unregistering can find the same bridge.
     */
    protected final HashMap<DataSetObserver, DataObserverBridge> observers;

    public RecyclerListAdapter() {
        this.observers = new HashMap<>(6);
        this.clickListener = new ItemClickForwarder();
    }

    /**
     * Returns the position of the given ID from the current data set.
     * @param id the item ID.
     * @return position of the item in the adapter representing the row of the given ID or -1, if not found.
     */
    public int positionForId(long id) {
        // NO_ID maps straight to NO_POSITION (-1). Otherwise this is a linear scan that returns
        // the first position with a matching ID.
        if (id == RecyclerView.NO_ID) {
            return RecyclerView.NO_POSITION;
        }
        int count = getItemCount();
        for (int i = 0; i < count; ++i) {
            if (getItemId(i) == id) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Sets item click listener.
     * @param listener the listener that receives item clicks and long clicks.
     */
    public void setItemListener(ListSelectionListener listener) {
        this.clickListener.setTarget(listener);
    }

    // ListAdapter implementation

    /**
     * @return number of data items.
     */
    @Override
    public int getCount() {
        return this.getItemCount();
    }

    /**
     * Returns a data item; subclasses return their own, this one returns null.
     * @param position item position in the data set.
     * @return data item.
     */
    @Override
    public Object getItem(int position) {
        // Subclasses override this; the base returns null.
        return null;
    }

    /**
     * @return 1, a single view type.
     */
    @Override
    public int getViewTypeCount() {
        // getView assumes one holder type when it reuses convertView, so this must stay 1 unless
        // getView changes.
        return 1;
    }

    /**
     * Returns View for the data item at the given position.
     * @param position item position in the data set.
     * @return a View representing the data item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        VH holder;
        // A new row stores its holder as the tag; a recycled view must come from this adapter's
        // getView for the cast to hold.
        if (convertView == null) {
            int viewType = getItemViewType(position);
            holder = onCreateViewHolder(parent, viewType);
            view = holder.itemView;
            view.setTag(holder);
        }
        else {
            view = convertView;
            holder = (VH) view.getTag();
        }
        onBindViewHolder(holder, position);
        return view;
    }

    /**
     * @return true, all items are enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * @return true, every item is enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * @return true when the adapter has no items.
     */
    @Override
    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    /**
     * Registers the given DataSetObserver, wrapped so that it receives this adapter's changes.
     * @param observer the observer to register.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Registering the same observer twice is ignored.
        if (observers.get(observer) != null) {
            return;
        }
        // Each observer gets exactly one bridge, and the map keeps it for unregistering.
        DataObserverBridge bridge = new DataObserverBridge(observer);
        observers.put(observer, bridge);
        this.registerAdapterDataObserver(bridge);
    }

    /**
     * Un-registers a data set observer that was previously registered with registerDataSetObserver() call.
     * @param observer the DataSetObserver that needs to be un-registered.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        DataObserverBridge bridge = observers.get(observer);
        // Unregistering an unknown observer does nothing.
        if (bridge == null) {
            return;
        }
        observers.remove(observer);
        this.unregisterAdapterDataObserver(bridge);
    }

    /**
     * Forwards item clicks and long clicks to the listener, if it is still alive.
     */
    private static final class ItemClickForwarder implements View.OnClickListener, View.OnLongClickListener {

        /**
         * A weak reference: the adapter does not keep the listener alive. Something else must hold
         * it, or clicks stop once it is collected.
         */
        private WeakReference<ListSelectionListener> target;

        public void setTarget(ListSelectionListener target) {
            this.target = new WeakReference<>(target);
        }

        /**
         * Forwards an item tap to the listener.
         */
        @Override
        public void onClick(View view) {
            // Before any listener is set, or after it is collected, taps are ignored and long taps
            // return false, so they are not consumed.
            if (target == null) {
                return;
            }
            ListSelectionListener listener = this.target.get();
            if (listener == null) {
                return;
            }
            // The row must be a direct child of a RecyclerView, or this cast fails.
            RecyclerView listView = (RecyclerView) view.getParent();
            RecyclerView.ViewHolder holder = listView.getChildViewHolder(view);
            listener.onItemClick(listView, holder);
        }

        /**
         * Forwards an item long tap to the listener.
         */
        @Override
        public boolean onLongClick(View view) {
            if (target == null) {
                return false;
            }
            ListSelectionListener listener = this.target.get();
            if (listener == null) {
                return false;
            }
            RecyclerView listView = (RecyclerView) view.getParent();
            RecyclerView.ViewHolder holder = listView.getChildViewHolder(view);
            return listener.onItemLongClick(listView, holder);
        }
    }

    /**
     * Reports every change of the RecyclerView adapter to the wrapped DataSetObserver as onChanged().
     */
    private static final class DataObserverBridge extends RecyclerView.AdapterDataObserver {
        private DataSetObserver observer;

        public DataObserverBridge(DataSetObserver observer) {
            this.observer = observer;
        }

        /**
         * DataSetObserver reports no ranges, so every change, including inserts, removals and
         * moves, becomes a full onChanged().
         */
        @Override
        public void onChanged() {
            observer.onChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            observer.onChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            observer.onChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            observer.onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            observer.onChanged();
        }
    }
}
