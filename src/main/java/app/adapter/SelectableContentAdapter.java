/*
 * Base for RecyclerView adapters whose listitem_content rows can be checked through their images.
 * A tap on either image goes to the selection listener with the row's adapter position. Subclasses
 * bind the texts, call showImages for the image mode and decide which key to toggle. The adapter
 * remembers the RecyclerView it is attached to, because the listener needs it. Checked keys live
 * in a Set the subclass supplies, so the kind of set decides their order.
 */
package app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.mayer.esale3.R;

import java.util.Set;

import ui.ActionModeHelper;
import widget.MultiTextView;

/**
 * Rows of listitem_content that can be checked: the row images are the selectors, and each
 * checked row is kept in the selection by its key.
 * @param <K> key of a checked row.
 */
public abstract class SelectableContentAdapter<K> extends RecyclerView.Adapter<SelectableContentAdapter.ViewHolder>
        implements ActionModeHelper.Selectable {
    protected final Set<K> selection;
    /**
     * Only stored and reported here; it changes only through a subclass that writes it, such as
     * one overriding setChoiceMode.
     */
    protected int choiceMode = ListView.CHOICE_MODE_NONE;

    private ActionModeHelper.ItemSelectionListener listener;
    /**
     * Set on attach and cleared on detach, so taps are passed on only while the adapter is
     * attached.
     */
    private RecyclerView recyclerView;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final View color;
        final ImageView image;
        final ImageView imageLarge;
        final MultiTextView text;

        public ViewHolder(View view) {
            super(view);
            color = view.findViewById(R.id.color);
            image = (ImageView)view.findViewById(R.id.image);
            imageLarge = (ImageView)view.findViewById(R.id.image_large);
            text = (MultiTextView)view.findViewById(R.id.text);
        }
    }

    protected SelectableContentAdapter(Set<K> selection) {
        this.selection = selection;
    }

    public void setListener(ActionModeHelper.ItemSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_content, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        View.OnClickListener selector = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // getAdapterPosition gives NO_POSITION while the row is being removed or before
                // layout catches up, and such taps are ignored.
                if (listener != null && recyclerView != null && position != RecyclerView.NO_POSITION) {
                    listener.canSelectItem(recyclerView, holder, position);
                }
            }
        };
        holder.image.setOnClickListener(selector);
        holder.imageLarge.setOnClickListener(selector);
        return holder;
    }

    /**
     * Display mode 1 shows the small image, 2 the large one (on screens 960dp wide and more).
     */
    protected static void showImages(ViewHolder holder, int goodsFlag) {
        // Any flag other than 1 or 2 hides both images. Flag 2 on a screen 600dp wide hides both
        // as well.
        holder.image.setVisibility(goodsFlag == 1 ? View.VISIBLE : View.GONE);
        holder.imageLarge.setVisibility(goodsFlag == 2
                && holder.itemView.getResources().getConfiguration().screenWidthDp >= 960
                ? View.VISIBLE : View.GONE);
    }

    // Selection

    @Override
    public int getChoiceMode() {
        return choiceMode;
    }

    /**
     * Checks the row with the key, or unchecks it when it is checked.
     */
    protected void toggle(K key, int position) {
        // Set.remove returns false when the key was absent, so a single call either unchecks or
        // checks, and only that row is redrawn.
        if (!selection.remove(key)) {
            selection.add(key);
        }
        notifyItemChanged(position);
    }

    @Override
    public int getSelectedCount() {
        return selection.size();
    }

    @Override
    public void clearSelection() {
        // Skips the full redraw when nothing is checked.
        if (!selection.isEmpty()) {
            selection.clear();
            notifyDataSetChanged();
        }
    }
}
