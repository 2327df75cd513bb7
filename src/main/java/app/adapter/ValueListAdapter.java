package app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;

import java.util.ArrayList;

/**
 * Items in listitem_value rows, a label and a value each; clicks and long clicks go to the item
 * listener. Subclasses fill the two texts.
 * @param <T> item type.
 */
public abstract class ValueListAdapter<T> extends RecyclerListAdapter<ValueListAdapter.Holder> {
    protected final ArrayList<T> items;

    public static final class Holder extends RecyclerView.ViewHolder {
        public final TextView label;
        public final TextView value;

        Holder(View view) {
            super(view);
            label = (TextView)view.findViewById(R.id.text1);
            value = (TextView)view.findViewById(R.id.text2);
        }
    }

    protected ValueListAdapter(ArrayList<T> items) {
        this.items = items;
    }

    @Override
    public T getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_value, parent, false);
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(clickListener);
        return new Holder(view);
    }
}
