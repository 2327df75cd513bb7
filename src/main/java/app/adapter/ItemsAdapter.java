package app.adapter;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mayer.esale3.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.TreeSet;

import data.DocumentItem;
import data.TableSpec;
import ui.ActionModeHelper;

/**
 * The lines of the edited document, one row each with the values of the layout's display
 * columns. Rows can be checked by position.
 */
public class ItemsAdapter extends RecyclerView.Adapter<DocumentAdapter.ViewHolder>
        implements ActionModeHelper.Selectable {
    private static final String STATE_SELECTED_POSITIONS = "esale:selectedPositions";

    private TableSpec layout;
    private final ArrayList<DocumentItem> items;
    private final TreeSet<Integer> selectedPositions = new TreeSet<>();
    private int choiceMode = ListView.CHOICE_MODE_NONE;
    private final DecimalFormat numberFormat = new DecimalFormat("0.###");

    private ActionModeHelper.ItemSelectionListener selectionListener;
    private RecyclerView recyclerView;

    public ItemsAdapter(TableSpec layout, ArrayList<DocumentItem> items) {
        this.layout = layout;
        this.items = items;
    }

    public void setSelectionListener(ActionModeHelper.ItemSelectionListener listener) {
        this.selectionListener = listener;
    }

    public void setLayout(TableSpec layout) {
        this.layout = layout;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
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
    public DocumentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_content, parent, false);
        final DocumentAdapter.ViewHolder holder = new DocumentAdapter.ViewHolder(view);
        View.OnClickListener selector = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (selectionListener != null && recyclerView != null && position != RecyclerView.NO_POSITION) {
                    selectionListener.canSelectItem(recyclerView, holder, position);
                }
            }
        };
        holder.image.setOnClickListener(selector);
        holder.imageLarge.setOnClickListener(selector);
        return holder;
    }

    @Override
    public void onBindViewHolder(DocumentAdapter.ViewHolder holder, int position) {
        DocumentItem item = items.get(position);
        String[] columns = layout != null ? layout.displayColumns : null;

        holder.text.setSuspendChanges(true);
        for (int i = 0, count = holder.text.getTextCount(); i < count; i++) {
            if (columns != null && i < columns.length && columns[i] != null) {
                Object value = item.getField(columns[i]);
                holder.text.setText(value instanceof Double ? numberFormat.format(value)
                        : value != null ? String.valueOf(value) : null, i);
                holder.text.setTextVisible(true, i);
            } else {
                holder.text.setTextVisible(false, i);
            }
        }
        holder.text.setSuspendChanges(false);

        int goodsFlag = layout != null ? layout.goodsFlag : 0;
        holder.image.setVisibility(goodsFlag == 1 ? View.VISIBLE : View.GONE);
        holder.imageLarge.setVisibility(goodsFlag == 2
                && holder.itemView.getResources().getConfiguration().screenWidthDp >= 960
                ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(selectedPositions.contains(position));
    }

    // Selection

    @Override
    public int getChoiceMode() {
        return choiceMode;
    }

    @Override
    public void setChoiceMode(int choiceMode) {
        this.choiceMode = choiceMode;
    }

    @Override
    public void toggleItem(int position) {
        if (!selectedPositions.remove(position)) {
            selectedPositions.add(position);
        }
        notifyItemChanged(position);
    }

    public void selectAll() {
        for (int i = 0, count = getItemCount(); i < count; i++) {
            selectedPositions.add(i);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * @return the checked positions in ascending order.
     */
    public int[] getSelectedPositions() {
        int[] positions = new int[selectedPositions.size()];
        int i = 0;
        for (Integer position : selectedPositions) {
            positions[i++] = position;
        }
        return positions;
    }

    @Override
    public void clearSelection() {
        if (!selectedPositions.isEmpty()) {
            selectedPositions.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public void saveSelection(Bundle outState) {
        outState.putIntArray(STATE_SELECTED_POSITIONS, getSelectedPositions());
    }

    @Override
    public void restoreSelection(Bundle savedInstanceState) {
        int[] positions = savedInstanceState.getIntArray(STATE_SELECTED_POSITIONS);
        selectedPositions.clear();
        if (positions != null) {
            for (int position : positions) {
                if (position < getItemCount()) {
                    selectedPositions.add(position);
                }
            }
        }
        notifyDataSetChanged();
    }
}
