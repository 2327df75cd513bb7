/*
 * Lists the document items that belong to one turnover row. The row is found in onCreate's
 * arguments and is turned into client and product filters. The table depends on an object marker:
 * 'C' selects historia_pozycje_klient, 'M' selects historia_pozycje_towar, and anything else
 * selects historia_pozycje. Rows are read-only, so clicks and long clicks do nothing.
 */
package app.ui;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import data.DocumentRecord;

import fragments.BaseListFragment;

import java.util.ArrayList;

public final class ItemHistoryFragment extends BaseListFragment {
	/**
	 * Loaded lazily on the first loading pass and then reused. While no row has been found, each
	 * load tries again.
	 */
	private DocumentRecord selection;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	               Bundle savedInstanceState) {
		final View v = super.onCreateView(inflater, container, savedInstanceState);
		this.emptyView.setText(R.string.empty_items);
		this.emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_basket_96dp, 0, 0);
		return v;
	}

	@Override
	protected ArrayList<String> ensureConstraintList(final boolean loading) {
		final ArrayList<String> res = super.ensureConstraintList(loading);
		if (!loading) return res;
		// Jeśli nie podano identyfikatora wpisu, zwróć pusty zestaw wyników:
		if (selection == null) {
			final Bundle b = getArguments();
			if (b != null && b.containsKey("esale:ID")) {
				final long rowId = b.getLong("esale:ID");
				selection = database.getTurnoverByRowId(rowId);
			}
		}

		if (selection == null) {
			res.add("0");
			return res;
		}

		// Inicjalizacja klauzuli WHERE:
		res.add("idklienta = " + DatabaseUtils.sqlEscapeString(selection.code));
		res.add("idtowaru = " + DatabaseUtils.sqlEscapeString(selection.name));

		return res;
	}

	@Override
	protected String getTableName() {
		final Bundle args = getArguments();
		// The 'C' and 'M' markers are the values the turnover fragments put under esale:OBJECT. A
		// missing key or any other char falls through to the general table.
		if (args != null && args.containsKey("esale:OBJECT")) {
			final char i_objectType = args.getChar("esale:OBJECT");
			switch (i_objectType) {
				case 'C':
					return "historia_pozycje_klient";
				case 'M':
					return "historia_pozycje_towar";
			}
		}

		return "historia_pozycje";
	}

	@Override
	public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
		return false;
	}

	@Override
	public void onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
	}

	@Override
	protected boolean hasFilterPanel() {
		return false;
	}
}// public final class ItemHistoryFragment
