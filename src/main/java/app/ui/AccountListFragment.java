package app.ui;

import activities.DetailsActivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import fragments.BaseListFragment;

/**
 * The accounts module: every account (rozrachunki) in the columns of its layout setting, with the
 * list's search; a tap opens the account's details.
 */
public final class AccountListFragment extends BaseListFragment {

    @Override
    public void onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
        adapter.setMark(holder.getItemId());
        Bundle data = new Bundle(1);
        data.putLong("esale:ID", holder.getItemId());
        startActivity(new Intent(getContext(), DetailsActivity.class)
                .putExtra("com.mayer.esale3.extra.DETAILS", 7)
                .putExtra("com.mayer.esale3.extra.DATA", data));
    }

    @Override
    public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
        return false;
    }

    @Override
    protected String getTableName() {
        return "rozrachunki";
    }
}
