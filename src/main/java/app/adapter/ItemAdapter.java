package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list and spinner adapter over an item list. Each row is inflated from one layout (the
 * drop-down rows from the drop-down layout, when set) and filled by the ItemHolder that
 * createHolder returns for it.
 * @param <T> item type.
 */
public abstract class ItemAdapter<T> extends BaseAdapter {
    protected final int layoutID;
    protected int dropDownLayoutID;
    protected ArrayList<T> items;
    private LayoutInflater inflater;

    public ItemAdapter(int layoutID, ArrayList<T> items) {
        this.layoutID = layoutID;
        this.dropDownLayoutID = layoutID;
        this.items = items;
    }

    /**
     * Creates the holder for a newly inflated row.
     */
    protected abstract ItemHolder<T> createHolder(View view);

    /**
     * Sets the layout of the drop-down rows.
     */
    public void setDropDownViewResource(int layoutID) {
        this.dropDownLayoutID = layoutID;
    }

    @Override
    public int getCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return (items != null) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, layoutID, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, dropDownLayoutID, true);
    }

    @SuppressWarnings("unchecked")
    private View createView(int position, View convertView, ViewGroup parent, int layout, boolean dropDown) {
        View view = convertView;
        ItemHolder<T> holder;
        // A new row keeps its holder as the tag, so a recycled row is bound again through it.
        if (view == null || !(view.getTag() instanceof ItemHolder)) {
            if (inflater == null) {
                inflater = LayoutInflater.from(parent.getContext());
            }
            view = inflater.inflate(layout, parent, false);
            holder = createHolder(view);
            view.setTag(holder);
        }
        else {
            holder = (ItemHolder<T>) view.getTag();
        }
        holder.bind(getItem(position), dropDown);
        return view;
    }
}
