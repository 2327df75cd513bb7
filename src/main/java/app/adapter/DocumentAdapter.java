/*
 * Binds DocumentLoader cursor rows to list items: the id comes from column 0, each text slot from
 * the column after it when that display column is named, and the row colour is parsed from the
 * colour column. A row is activated when its id is in the selection set while a choice mode is on,
 * or when it equals the mark while none is. setMark finds the old and new marked rows by scanning
 * ids and redraws both. Checked ids go into a Bundle as a long array and come back from it.
 */
package app.adapter;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import java.util.LinkedHashSet;

import content.DocumentLoader;
import widget.MultiTextView;

/**
 * Rows of a list screen from a DocumentLoader cursor: column 0 is the row id, columns 1 to 9 fill
 * the text slots of the layout's display columns, and an optional colour column marks the row.
 * Rows can be checked (selection mode) and one row can be marked as the current one; the mark is
 * kept by the list screen between visits.
 */
public class DocumentAdapter extends SelectableContentAdapter<Long> {
    /**
     * Bundle key under which saveSelection writes the checked ids and restoreSelection reads them
     * back.
     */
    private static final String STATE_SELECTED_IDS = "esale:selectedIds";

    private Cursor cursor;
    private String[] displayColumns;
    private int goodsFlag;
    /**
     * Index of the colour column in the current cursor, or -1 for a null cursor or one without it;
     * setCursor recomputes it on every cursor change.
     */
    private int colorIndex = -1;

    /**
     * Id of the marked row, -1 for none; markChanged stays true once any setMark call has changed
     * it.
     */
    private long mark = -1L;
    private boolean markChanged;

    public DocumentAdapter(Cursor cursor, String[] displayColumns, int goodsFlag) {
        super(new LinkedHashSet<Long>());
        this.displayColumns = displayColumns;
        this.goodsFlag = goodsFlag;
        setHasStableIds(true);
        setCursor(cursor);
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

    /**
     * Swaps in new display columns and goodsFlag even when the cursor is the same one, then
     * redraws every row.
     */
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
        // A closed cursor counts as empty, so a cursor closed by its loader is never read for
        // rows.
        return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // moveToPosition fails past the end, giving NO_ID, which toggleItem then ignores.
        if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
            return cursor.getLong(0);
        }
        return RecyclerView.NO_ID;
    }

    /**
     * @return the position of the row with the id, or -1.
     */
    public int findPosition(long id) {
        // Linear scan that moves the cursor row by row, so the cost grows with the row count.
        for (int i = 0, count = getItemCount(); i < count; i++) {
            if (getItemId(i) == id) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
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
            // Slot i shows column i + 1 only when its display column is named and the cursor has
            // that column; with 3 named columns and a 3-column cursor, slots 0 and 1 show columns
            // 1 and 2 and slot 2 is hidden.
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
                // A malformed colour string gives a transparent row instead of failing the bind.
                color = Color.parseColor(cursor.getString(colorIndex));
            } catch (IllegalArgumentException ex) {
                color = Color.TRANSPARENT;
            }
        }
        holder.color.setBackgroundColor(color);

        showImages(holder, goodsFlag);

        // In a choice mode the activated state marks checked rows; otherwise it marks only the row
        // whose id equals the mark.
        boolean checked = choiceMode != ListView.CHOICE_MODE_NONE
                ? selection.contains(id)
                : id == mark;
        holder.itemView.setActivated(checked);
    }

    // Mark

    public void setMark(long id) {
        if (id == mark) {
            return;
        }
        // The old position is looked up before the mark changes, so both rows redraw; a row not in
        // the current cursor is skipped.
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
    public void setChoiceMode(int choiceMode) {
        // Every row redraws because the activated state switches between showing the selection and
        // showing the mark.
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
        toggle(id, position);
    }

    /**
     * @return the checked row's id (the first one when several are checked), or Long.MIN_VALUE.
     */
    public long getSelectedId() {
        return selection.isEmpty() ? Long.MIN_VALUE : selection.iterator().next();
    }

    public long[] getSelectedIds() {
        long[] ids = new long[selection.size()];
        int i = 0;
        for (Long id : selection) {
            ids[i++] = id;
        }
        return ids;
    }

    @Override
    public void saveSelection(Bundle outState) {
        outState.putLongArray(STATE_SELECTED_IDS, getSelectedIds());
    }

    @Override
    public void restoreSelection(Bundle savedInstanceState) {
        // A missing key gives null and leaves the selection empty; all rows redraw afterwards.
        long[] ids = savedInstanceState.getLongArray(STATE_SELECTED_IDS);
        selection.clear();
        if (ids != null) {
            for (long id : ids) {
                selection.add(id);
            }
        }
        notifyDataSetChanged();
    }
}
