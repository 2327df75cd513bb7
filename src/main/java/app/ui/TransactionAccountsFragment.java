package app.ui;

import activities.DetailsActivity;
import activities.TransactionActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.a.h_2;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.mayer.esale3.R;

import app.util.Analytics;
import app.util.Values;
import data.BaseParcelable;
import data.DocumentChangeListener;
import data.DocumentController;
import data.DocumentType;
import data.Document;
import data.Settlement;
import data.SqlCondition;
import data.TransactionDocument;
import dialogs.BaseDialogFragment;
import dialogs.CashDistributionDialog;
import dialogs.DialogResultListener;
import dialogs.SpecValueDialog;

import java.util.ArrayList;

/**
 * Lists the settlements (rozrachunki) of the current contractor for a cash transaction. From here
 * the user can open an item, add a specification, or spread a cash amount over the selected
 * settlements.
 */
public final class TransactionAccountsFragment
extends BaseListFragment implements DocumentChangeListener, DialogResultListener.DialogListener
{
	private TransactionDocument settlements;
	private DocumentController transaction;
	private int maxSettlements;

	@Override
	public void N0(Bundle state)
	{
		// The controller comes from the host activity, so the fragment refuses to run under any
		// other activity.
		if(! (L() instanceof TransactionActivity))
			throw new IllegalStateException("This fragment must be a child of TransactionActivity");

		// The observer registered here is removed in S0, so every add is paired with one remove.
		transaction = ((DocumentController.ControllerHolder) L()).getController();
		transaction.addObserver(this);
		settlements = transaction.getDocument();

		super.N0(state);
		// config is read only after super.N0 has run.
		maxSettlements = config.getMaxSettlements();
	}

	@Override
	public View R0(LayoutInflater inflater, ViewGroup container, Bundle state)
	{
		View rootView = super.R0(inflater, container, state);
		emptyView.setText(R.string.empty_accounts);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_cash_multiple_96dp, 0, 0);
		return rootView;
	}

	@Override
	public void S0()
	{
		super.S0();
		transaction.removeObserver(this);
	}

	@Override
	public void onActionRequested(int code)
	{
		if(w0()) return;

		switch(code)
		{
			case 4: {
				refresh(true);
				break;
			}

			case 23: {
				selection.clear();
				refresh(true);
				break;
			}
		}
	}

	@Override
	protected ArrayList<String> ensureConstraintList(boolean join)
	{
		ArrayList<String> constraints = super.ensureConstraintList(join);

		// Contractor, sign and "nowy" filters are added only when join is true.
		if(! join)
			return constraints;

		BaseParcelable contractor = transaction.getContractor();

		// The constraint "0" is always false, so the list stays empty until a required contractor
		// is chosen.
		if(settlements.docType.hasEntity() && contractor == null)
		{
			constraints.add("0");
			return constraints;
		}

		constraints.add("idklienta = " + DatabaseUtils.sqlEscapeString(contractor.id));

		// KP lists settlements with a positive amount due. Every other type lists the negative
		// ones.
		if(settlements.docType == DocumentType.KP)
			constraints.add("dozaplaty > 0");
		else constraints.add("dozaplaty < 0");

		constraints.add("nowy = 0");
		return constraints;
	}

	@Override
	protected SqlCondition[] getPredefinedFilters()
	{
		return new SqlCondition[] {
				new SqlCondition("rozrachunki", "dnipoterminie", "0", 2, 1, R.string.filter_ROZRACHUNKI_0),
				new SqlCondition("rozrachunki", "dozaplaty", "0", 2, 1, R.string.filter_ROZRACHUNKI_1),
				new SqlCondition("rozrachunki", "dozaplaty", "0", 0, 1, R.string.filter_ROZRACHUNKI_2),
				new SqlCondition("rozrachunki", "nowy", "0", 0, 1, R.string.filter_ROZRACHUNKI_3),
				new SqlCondition("rozrachunki", "nowy", "1", 0, 1, R.string.filter_ROZRACHUNKI_4)
		};
	}

	@Override
	protected String getTableName()
	{
		return "rozrachunki";
	}

	@Override
	public void onDialogShown(h_2 dialog)
	{
		switch(dialog.n0())
		{
			case "dialog:specification":
			{
				if(! preferences.keepFilterText())
					filterText.setText(null);

				if(preferences.focusFilterText())
				{
					filterText.requestFocus();
					filterText.selectAll();

					filterText.post(new Runnable() {
						@Override public void run()
						{
							InputMethodManager imm = (InputMethodManager) S().getSystemService(Context.INPUT_METHOD_SERVICE);

							if(imm != null && imm.isActive(filterText))
								imm.showSoftInput(filterText, 0);
						}
					});
				}

				break;
			}
		}
	}

	@Override
	public void onDialogButtonClicked(h_2 dialog, int which)
	{
		switch(dialog.n0())
		{
			case "dialog:cash-distribution": {
				if(which != DialogInterface.BUTTON_POSITIVE)
				{
					dialog.g2();
					break;
				}

				CashDistributionDialog distributionDialog = ((CashDistributionDialog) dialog);
				double diff = distributionDialog.getValue();
				// The ids and the value are read before g2() is called on the dialog.
				long[] ids = dialog.Q().getLongArray("ids");
				dialog.g2();

				b.b.a.e.b_2 actionMode = selectionGuard.getActionMode();

				// The action mode ends before the settlements are applied.
				if(actionMode != null)
					actionMode.c();

				// The count returned here, not ids.length, drives the analytics event and the
				// plural in the snackbar.
				int applied = transaction.applySettlements(ids, diff);

				Bundle params = new Bundle(2);
				params.putDouble("value", diff);
				params.putInt("count", applied);

				Analytics.getInstance().logEvent("account_cash_distribution", params);
				Snackbar.r(rootView, g0().getQuantityString(R.plurals.toast_settlements_stored, applied, applied), Snackbar.LENGTH_SHORT).n();
				break;
			}

			default: super.onDialogButtonClicked(dialog, which);
		}
	}

	@Override
	public void prepareDialog(h_2 dialog)
	{
		switch(dialog.n0())
		{
			case "dialog:specification": {
				BaseDialogFragment baseDialog = (BaseDialogFragment) dialog;
				baseDialog.setDialogListener(this);
				break;
			}

			case "dialog:cash-distribution": {
				// The preset value comes from showCashDistributionDialog. Input is limited to
				// 0..100000 in steps of 100.
				double value = dialog.Q().getDouble("value");
				CashDistributionDialog distributionDialog = (CashDistributionDialog) dialog;
				distributionDialog.setTitle(R.string.title_cash_distribute);
				distributionDialog.setDecimal(true);
				distributionDialog.setStep(100);
				distributionDialog.setRange(0, 100000);
				distributionDialog.setValue(value);
				distributionDialog.setCancelable(true);
				distributionDialog.setListener(this);
				break;
			}

			default: super.prepareDialog(dialog);
		}
	}

	@Override
	public boolean onCreateActionMode(b.b.a.e.b_2 mode, Menu menu)
	{
		super.onCreateActionMode(mode, menu);
		MenuInflater inflater = mode.f();
		inflater.inflate(R.menu.transaction_accounts_context_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(b.b.a.e.b_2 mode, Menu menu)
	{
		super.onPrepareActionMode(mode, menu);
		int selected = selection.getSelectedCount();

		menu.findItem(R.id.menu_item_cash_distribute).setVisible(selected > 0);
		menu.findItem(R.id.menu_item_details).setVisible(selected == 1);

		// Distribution is not offered once the document has a status
		if(Values.firstNonNull(settlements.statusCode, -1) >= 0)
			menu.findItem(R.id.menu_item_cash_distribute).setVisible(false);

		return true;
	}

	private void openDetails(long id)
	{
		// Long.MIN_VALUE counts as "no id", and nothing is opened for it.
		if(id == Long.MIN_VALUE)
			return;

		Bundle data = new Bundle(1);
		data.putLong("esale:ID", id);
		Intent intent = new Intent(S(), DetailsActivity.class);
		intent.putExtra("com.mayer.esale3.extra.DETAILS", 7).putExtra("com.mayer.esale3.extra.DATA", data);
		b2(intent);
	}

	@Override
	public boolean onActionItemClicked(b.b.a.e.b_2 mode, MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.menu_item_cash_distribute:
			{
				long[] selected = selection.getSelectedIds();
				showCashDistributionDialog(selected);
				return true;
			}

			case R.id.menu_item_details:
			{
				long id = selection.getSelectedId();
				openDetails(id);
				mode.c();
				return true;
			}

			default: return super.onActionItemClicked(mode, item);
		}
	}

	private void showCashDistributionDialog(long[] ids)
	{
		// Only one distribution dialog is shown at a time, tracked by its tag.
		if(R().c("dialog:cash-distribution") != null)
			return;

		if(ids == null || ids.length == 0)
			return;

		ArrayList<Settlement> settlements = this.settlements.getCashPayments();

		// A cash document is expected to always carry a payment list, even an empty one.
		if(settlements == null)
			throw new AssertionError("Settlements are null for cash document");

		Bundle data = new Bundle(2);
		double value = 0.0D;

		// The preset is the sum of abs(dozaplaty) over the selected rows, minus what this document
		// already pays on each. For example, rows due 300 and -200 give 500; if the first already
		// has a payment of 120, the result is 380.
		for(long id : ids)
		{
			Settlement temp = null;

			for(Settlement settlement : settlements)
			{
				if(settlement.id == id)
				{
					temp = settlement;
					break;
				}
			}

			value += database.queryDouble("SELECT abs(dozaplaty) FROM rozrachunki WHERE rowid = " + id);

			if(temp != null)
				value -= temp.value;

		}

		data.putLongArray("ids", ids);
		data.putDouble("value", value);

		CashDistributionDialog dialog = new CashDistributionDialog();
		dialog.P1(data);
		dialog.r2(R(), "dialog:cash-distribution");
	}

	@Override
	public void onItemClick(RecyclerView recyclerView, RecyclerView.d0 viewHolder)
	{
		if(selectionGuard.handleClick(viewHolder))
			return;

		selection.select(viewHolder.s());
		showSpecificationDialog(viewHolder.s());
	}

	@Override
	public boolean onItemLongClick(RecyclerView recyclerView, RecyclerView.d0 viewHolder)
	{
		if(selectionGuard.handleLongClick(viewHolder))
		{
			selection.select(viewHolder.s());
			return true;
		}

		return false;
	}

	private void showSpecificationDialog(long id)
	{
		if(R().c("dialog:specification") != null)
			return;

		Document account = database.getAccount(id);

		if(account == null)
			return;

		// A payment already present for this account will be replaced, not added, so it is left
		// out of the count. For example, with max 5 and 5 payments, one of them for this account,
		// the count is 4 and 4+1 is allowed; a new account gives 6 and is refused.
		int settlementsCount = settlements.hasPaymentWithId(account.id) ?
				settlements.paymentCount() - 1 : settlements.paymentCount();

		// maxSettlements of 0 or less means no limit.
		if(maxSettlements > 0 && settlementsCount + 1 > maxSettlements)
		{
			Snackbar.q(rootView, R.string.toast_max_settlements, Snackbar.LENGTH_LONG).n();
			return;
		}

		SpecValueDialog dialog = new SpecValueDialog();
		dialog.setCancelable(true);
		dialog.setAccount(account);
		dialog.r2(R(), "dialog:specification");
	}
}
