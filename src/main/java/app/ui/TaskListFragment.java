package app.ui;

import android.support.v7.widget.RecyclerView;

import fragments.BaseListFragment;

/**
 * The tasks module: the tasks (zadania) in the columns of their layout setting, with the list's
 * search.
 */
public final class TaskListFragment extends BaseListFragment {

    @Override
    public void onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder) {}

    @Override
    public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
        return false;
    }

    @Override
    protected String getTableName() {
        return "zadania";
    }
}
