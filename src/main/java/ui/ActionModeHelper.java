package ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

/**
 * Runs the selection mode of a list: a long tap (or a tap on a row's selector) starts the action
 * mode and checks the row, further taps check and uncheck rows, and the mode ends when the last
 * row is unchecked. The action mode callbacks go on to the fragment, which must implement
 * ActionMode.Callback; the list's adapter must implement Selectable.
 */
public final class ActionModeHelper {
    /**
     * Told when the selector of a row is touched; returns true when the touch was consumed.
     */
    public interface ItemSelectionListener {
        boolean canSelectItem(RecyclerView list, RecyclerView.ViewHolder holder, int position);
    }

    /**
     * An adapter whose rows can be checked.
     */
    public interface Selectable {
        int getChoiceMode();

        void setChoiceMode(int choiceMode);

        void toggleItem(int position);

        int getSelectedCount();

        void clearSelection();

        void saveSelection(Bundle outState);

        void restoreSelection(Bundle savedInstanceState);
    }

    private static final String STATE_ACTION_MODE = "esale:actionMode";

    private final Fragment fragment;
    private final ActionMode.Callback host;
    private final RecyclerView list;
    private ActionMode actionMode;
    private boolean restartPending;

    private final ActionMode.Callback callback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            boolean created = host.onCreateActionMode(mode, menu);
            actionMode = created ? mode : null;
            return created;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return host.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return host.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            Selectable adapter = getAdapter();
            if (adapter != null) {
                adapter.clearSelection();
                adapter.setChoiceMode(ListView.CHOICE_MODE_NONE);
            }
            host.onDestroyActionMode(mode);
        }
    };

    public ActionModeHelper(Fragment fragment, RecyclerView list) {
        this.fragment = fragment;
        this.host = (ActionMode.Callback)fragment;
        this.list = list;
    }

    private Selectable getAdapter() {
        RecyclerView.Adapter adapter = list != null ? list.getAdapter() : null;
        return adapter instanceof Selectable ? (Selectable)adapter : null;
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    /**
     * Restores the checked rows; the action mode itself is started again in onViewStateRestored.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        if (savedInstanceState == null || !savedInstanceState.getBoolean(STATE_ACTION_MODE)) {
            return;
        }
        Selectable adapter = getAdapter();
        if (adapter != null) {
            adapter.restoreSelection(savedInstanceState);
        }
        restartPending = true;
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
        if (restartPending) {
            restartPending = false;
            startActionMode();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_ACTION_MODE, actionMode != null || restartPending);
        Selectable adapter = getAdapter();
        if (adapter != null && (actionMode != null || restartPending)) {
            adapter.saveSelection(outState);
        }
    }

    private boolean startActionMode() {
        FragmentActivity activity = fragment.getActivity();
        Selectable adapter = getAdapter();
        if (!(activity instanceof AppCompatActivity) || adapter == null) {
            return false;
        }
        adapter.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ((AppCompatActivity)activity).startSupportActionMode(callback);
        if (actionMode == null) {
            // The host refused the mode.
            adapter.clearSelection();
            adapter.setChoiceMode(ListView.CHOICE_MODE_NONE);
            return false;
        }
        return true;
    }

    private void toggle(int position) {
        Selectable adapter = getAdapter();
        if (adapter == null || position == RecyclerView.NO_POSITION) {
            return;
        }
        adapter.toggleItem(position);
        if (actionMode != null) {
            if (adapter.getSelectedCount() == 0) {
                actionMode.finish();
            } else {
                actionMode.invalidate();
            }
        }
    }

    /**
     * A tap: while the selection mode runs it checks or unchecks the row and returns true.
     */
    public boolean handleClick(RecyclerView.ViewHolder holder) {
        if (actionMode == null) {
            return false;
        }
        toggle(holder.getAdapterPosition());
        return true;
    }

    /**
     * A long tap: starts the selection mode with this row checked, or checks or unchecks it while
     * the mode runs. Returns false when the mode could not start.
     */
    public boolean handleLongClick(RecyclerView.ViewHolder holder) {
        return handleItemSelection(holder, holder.getAdapterPosition());
    }

    /**
     * A touch on the row's selector: the same as a long tap.
     */
    public boolean handleItemSelection(RecyclerView.ViewHolder holder, int position) {
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        if (actionMode == null) {
            Selectable adapter = getAdapter();
            if (adapter == null) {
                return false;
            }
            adapter.clearSelection();
            adapter.toggleItem(position);
            if (!startActionMode()) {
                return false;
            }
            actionMode.invalidate();
            return true;
        }
        toggle(position);
        return true;
    }

    /**
     * Rows are swiped only outside the selection mode.
     */
    public boolean canSwipe(RecyclerView.ViewHolder holder) {
        return actionMode == null;
    }
}
