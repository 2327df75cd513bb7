package app.adapter;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.mayer.esale3.R;

import java.util.LinkedHashSet;

import content.DocumentLoader;
import ui.ActionModeHelper;
import widget.MultiTextView;

/**
 * Rows of a list screen from a DocumentLoader cursor: column 0 is the row id, columns 1 to 9 fill
 * the text slots of the layout's display columns, and an optional colour column marks the row.
 * Rows can be checked (selection mode) and one row can be marked as the current one; the mark is
 * kept by the list screen between visits.
 */
public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.ViewHolder>
        implements ActionModeHelper.Selectable {
    private static final String STATE_SELECTED_IDS = "esale:selectedIds";

    private Cursor cursor;
    private String[] displayColumns;
    private int goodsFlag;
    private int colorIndex = -1;

    private final LinkedHashSet<Long> selectedIds = new LinkedHashSet<>();
    private int choiceMode = ListView.CHOICE_MODE_NONE;
    private long mark = -1L;
    private boolean markChanged;

    private ActionModeHelper.ItemSelectionListener listener;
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

    public DocumentAdapter(Cursor cursor, String[] displayColumns, int goodsFlag) {
        this.displayColumns = displayColumns;
        this.goodsFlag = goodsFlag;
        setHasStableIds(true);
        setCursor(cursor);
    }

    public void setListener(ActionModeHelper.ItemSelectionListener listener) {
        this.listener = listener;
    }

    private void setCursor(Cursor cursor) {
        this.cursor = cursor;
        this.colorIndex = cursor != null ? cursor.getColumnIndex(DocumentLoader.COLOR_COLUMN) : -1;
    }

    /**
     * Shows another cursor; the old one is left to its loader.
     */
    public void swapCursor(Cursor cursor) {
        if (cursor == this.cursor) {
            return;
        }
        setCursor(cursor);
        notifyDataSetChanged();
    }

    public void swapCursorWithLayout(Cursor cursor, String[] displayColumns, int goodsFlag) {
        this.displayColumns = displayColumns;
        this.goodsFlag = goodsFlag;
        setCursor(cursor);
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getItemCount() {
        return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
            return cursor.getLong(0);
        }
        return RecyclerView.NO_ID;
    }

    /**
     * @return the position of the row with the id, or -1.
     */
    public int findPosition(long id) {
        for (int i = 0, count = getItemCount(); i < count; i++) {
            if (getItemId(i) == id) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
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
                if (listener != null && recyclerView != null && position != RecyclerView.NO_POSITION) {
                    listener.canSelectItem(recyclerView, holder, position);
                }
            }
        };
        holder.image.setOnClickListener(selector);
        holder.imageLarge.setOnClickListener(selector);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (!cursor.moveToPosition(position)) {
            return;
        }
        long id = cursor.getLong(0);
        int columnCount = cursor.getColumnCount();

        MultiTextView text = holder.text;
        text.setSuspendChanges(true);
        for (int i = 0, count = text.getTextCount(); i < count; i++) {
            if (displayColumns != null && i < displayColumns.length && displayColumns[i] != null && i + 1 < columnCount) {
                text.setText(cursor.getString(i + 1), i);
                text.setTextVisible(true, i);
            } else {
                text.setTextVisible(false, i);
            }
        }
        text.setSuspendChanges(false);

        int color = Color.TRANSPARENT;
        if (colorIndex >= 0 && !cursor.isNull(colorIndex)) {
            try {
                color = Color.parseColor(cursor.getString(colorIndex));
            } catch (IllegalArgumentException ex) {
                color = Color.TRANSPARENT;
            }
        }
        holder.color.setBackgroundColor(color);

        // Display mode 1 shows the small image, 2 the large one; images are also the selectors.
        holder.image.setVisibility(goodsFlag == 1 ? View.VISIBLE : View.GONE);
        holder.imageLarge.setVisibility(goodsFlag == 2
                && holder.itemView.getResources().getConfiguration().screenWidthDp >= 960
                ? View.VISIBLE : View.GONE);

        boolean checked = choiceMode != ListView.CHOICE_MODE_NONE
                ? selectedIds.contains(id)
                : id == mark;
        holder.itemView.setActivated(checked);
    }

    // Mark

    public void setMark(long id) {
        if (id == mark) {
            return;
        }
        int oldPosition = findPosition(mark);
        mark = id;
        markChanged = true;
        if (oldPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(oldPosition);
        }
        int newPosition = findPosition(id);
        if (newPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(newPosition);
        }
    }

    public long getMark() {
        return mark;
    }

    public boolean isMarkChanged() {
        return markChanged;
    }

    // Selection

    @Override
    public int getChoiceMode() {
        return choiceMode;
    }

    @Override
    public void setChoiceMode(int choiceMode) {
        if (this.choiceMode != choiceMode) {
            this.choiceMode = choiceMode;
            notifyDataSetChanged();
        }
    }

    @Override
    public void toggleItem(int position) {
        long id = getItemId(position);
        if (id == RecyclerView.NO_ID) {
            return;
        }
        if (!selectedIds.remove(id)) {
            selectedIds.add(id);
        }
        notifyItemChanged(position);
    }

    @Override
    public int getSelectedCount() {
        return selectedIds.size();
    }

    /**
     * @return the checked row's id (the first one when several are checked), or Long.MIN_VALUE.
     */
    public long getSelectedId() {
        return selectedIds.isEmpty() ? Long.MIN_VALUE : selectedIds.iterator().next();
    }

    public long[] getSelectedIds() {
        long[] ids = new long[selectedIds.size()];
        int i = 0;
        for (Long id : selectedIds) {
            ids[i++] = id;
        }
        return ids;
    }

    @Override
    public void clearSelection() {
        if (!selectedIds.isEmpty()) {
            selectedIds.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public void saveSelection(Bundle outState) {
        outState.putLongArray(STATE_SELECTED_IDS, getSelectedIds());
    }

    @Override
    public void restoreSelection(Bundle savedInstanceState) {
        long[] ids = savedInstanceState.getLongArray(STATE_SELECTED_IDS);
        selectedIds.clear();
        if (ids != null) {
            for (long id : ids) {
                selectedIds.add(id);
            }
        }
        notifyDataSetChanged();
    }
}
