package app.ui;

import activities.DetailsActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import fragments.BaseListFragment;

/**
 * Warehouse picker (started by DocumentFragment in a FragmentHostActivity). The argument
 * "esale:ID" marks the current warehouse; the clicked row id is returned in the ROWID extra.
 * Without arguments this is the warehouses module: a tap opens the warehouse's details.
 */
public final class WarehousePickerFragment extends BaseListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (savedInstanceState == null && arguments != null && arguments.containsKey("esale:ID")) {
            adapter.setMark(arguments.getLong("esale:ID"));
        }
    }

    @Override
    public void onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
        if (selectionHelper.handleClick(holder))
            return;

        if (getArguments() == null) {
            adapter.setMark(holder.getItemId());
            Bundle args = new Bundle(1);
            args.putLong("esale:ID", holder.getItemId());
            startActivity(new Intent(getContext(), DetailsActivity.class)
                    .putExtra("com.mayer.esale3.extra.DETAILS", 5)
                    .putExtra("com.mayer.esale3.extra.DATA", args));
            return;
        }

        Intent data = new Intent();
        data.putExtra("com.mayer.esale3.extra.ROWID", holder.getItemId());

        Activity activity = getActivity();
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    @Override
    public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
        return false;
    }

    @Override
    protected boolean hasFab() {
        return false;
    }

    @Override
    protected String getTableName() {
        return "magazyny";
    }
}
