/*
 * Shows the price levels of one product in a divided list. onCreate loads the product by the row
 * id in the arguments and drops the negative-index levels that come from the database. It then
 * appends its own entries for indexes -1 to -5 that have a positive price, with -1 and -2 also
 * gated by profile bits. When the argument is missing or the product is not found, no adapter is
 * created.
 */
package app.ui;

import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.PriceLevelAdapter;
import data.AppDatabase;
import data.Merchandise;
import data.PriceLevel;
import content.ProfileConfig;

import java.util.ArrayList;
import java.util.Iterator;

public final class OrderItemsFragment extends BaseListFragment2 {
	private AppDatabase db;
	private Merchandise stock;
	private PriceLevelAdapter adapter;
	private ArrayList<PriceLevel> entries;
	private ProfileConfig rights;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = AppDatabase.getInstance();
		db.openDefault(getContext());

		final Bundle data = getArguments();
		if (data == null || !data.containsKey("esale:ID")) return;
		final long rowId = data.getLong("esale:ID", -1L);
		if ((stock = db.getProductByRowId(rowId)) == null) return;

		// Utworzenie listy(zaimplementowanej jako tablica) cen:
		entries = db.getPriceLevels();
		rights = new ProfileConfig(getContext());

		// Only levels with index zero or more are kept from the database. Negative indexes are
		// added only by the loop below.
		for (Iterator<PriceLevel> it = entries.iterator(); it.hasNext(); ) {
			final PriceLevel e = it.next();
			if (e.index >= 0) {
				continue;
			}
			it.remove();
		}

		// Dodanie pozycji dla magazynów:
		for (int storeIndex = -1; storeIndex >= -5; storeIndex--) {
			if (storeIndex == -1 && (rights.getShowSensitiveInformation() & 1) == 0)
				continue;
			if (storeIndex == -2 && (rights.getShowSensitiveInformation() & 8) == 0)
				continue;
			if (stock.priceForLevel(storeIndex) > 0)
				entries.add(new PriceLevel(null, storeIndex));
		}

		adapter = new PriceLevelAdapter(entries);
		adapter.setMerchandise(stock);
		adapter.setItemListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	               Bundle savedInstanceState) {
		final View v = super.onCreateView(inflater, container, savedInstanceState);
		recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
		// If onCreate returned early, adapter is still null here and the list is left without one.
		recyclerView.setAdapter(adapter);
		return v;
	}

	@Override
	public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder holder) {
		return false;
	}

	@Override
	public void onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder) {

	}
}
