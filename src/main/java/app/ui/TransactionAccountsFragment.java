/*
 * Lists settlement rows from the rozrachunki table that the current transaction document can pay,
 * and lets the user assign payments to them. The fragment takes the DocumentController from its
 * TransactionActivity, observes it to reload the list, and narrows the query to the document's
 * contractor and to amounts whose sign fits the document type. A tap opens a specification dialog
 * for one row. A multi-selection can open a cash distribution dialog, whose confirmed amount is
 * passed to the controller together with the selected row ids.
 */
package app.ui;

import activities.DetailsActivity;
import activities.TransactionActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ActionMode;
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
import fragments.BaseListFragment;

import java.util.ArrayList;

public final class TransactionAccountsFragment
extends BaseListFragment implements DocumentChangeListener, DialogResultListener.DismissListener
{
	/**
	 * The controller's current document; its cash payments feed the distribution total and the
	 * settlement limit check.
	 */
	private TransactionDocument settlements;
	private DocumentController transaction;
	/**
	 * Maximum number of payments on one document; 0 or less means no limit, as tested in
	 * showSpecificationDialog.
	 */
	private int maxSettlements;

	@Override
	public void onCreate(Bundle state)
	{
		// Checked first, so the cast to ControllerHolder below cannot fail for this activity type.
		if(! (getActivity() instanceof TransactionActivity))
			throw new IllegalStateException("This fragment must be a child of TransactionActivity");

		// The observer registered here is removed in onDestroy, so every add is paired with one remove.
		transaction = ((DocumentController.ControllerHolder) getActivity()).getController();
		transaction.addObserver(this);
		settlements = transaction.getDocument();

		super.onCreate(state);
		// settings is read only after super.onCreate has run.
		maxSettlements = settings.getMaxSettlements();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
	{
		View rootView = super.onCreateView(inflater, container, state);
		emptyView.setText(R.string.empty_accounts);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_cash_multiple_96dp, 0, 0);
		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		transaction.removeObserver(this);
	}

	@Override
	public void onChanged(int code)
	{
		// Change notifications can arrive after the fragment is detached; they are ignored then.
		if(isDetached()) return;

		// Code 4 only reloads. Code 23 clears the selection before reloading. Any other code is
		// ignored.
		switch(code)
		{
			case 4: {
				restartLoader(true);
				break;
			}

			case 23: {
				adapter.clearSelection();
				restartLoader(true);
				break;
			}
		}
	}

	@Override
	protected ArrayList<String> ensureConstraintList(boolean join)
	{
		// Extra constraints are added only for joined queries.
		ArrayList<String> constraints = super.ensureConstraintList(join);

		if(! join)
			return constraints;

		BaseParcelable contractor = transaction.getContractor();

		// A document type that needs an entity but has no contractor gets the condition "0", which
		// matches no row, so the list stays empty.
		if(settlements.docType.hasEntity() && contractor == null)
		{
			constraints.add("0");
			return constraints;
		}

		// The client id is quoted and escaped by sqlEscapeString before being placed in SQL.
		if(contractor != null)
			constraints.add("idklienta = " + DatabaseUtils.sqlEscapeString(contractor.id));

		// KP documents list rows with a positive amount due, all other types rows with a negative
		// amount. Either way only rows with nowy = 0 are kept.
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
	public void onDialogDismissed(DialogFragment dialog)
	{
		switch(dialog.getTag())
		{
			case "dialog:specification":
			{
				// After the specification dialog closes, the filter text is cleared unless
				// keep-filter is set. With keep-input set, the field is focused, its text selected
				// and the keyboard reopened.
				if(! documentRepository.isKeepFilterMethod())
					filterText.setText(null);

				if(documentRepository.isKeepInputMethod())
				{
					filterText.requestFocus();
					filterText.selectAll();

					// Posted so it runs on a later pass of the view's queue, after the focus
					// request above.
					filterText.post(new Runnable() {
						@Override public void run()
						{
							InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

							// The keyboard is shown only if the service exists and the filter
							// field is its active target.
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
	public void onDialogClosed(DialogFragment dialog, int which)
	{
		switch(dialog.getTag())
		{
			case "dialog:cash-distribution": {
				// Any button other than positive just closes the dialog without applying anything.
				if(which != DialogInterface.BUTTON_POSITIVE)
				{
					dialog.dismiss();
					break;
				}

				CashDistributionDialog distributionDialog = ((CashDistributionDialog) dialog);
				double diff = distributionDialog.getValue();
				// The ids and the value are read before dismiss() is called on the dialog.
				long[] ids = dialog.getArguments().getLongArray("ids");
				dialog.dismiss();

				// Selection mode ends before the amount is applied, so the selection does not
				// outlive the operation.
				ActionMode actionMode = selectionHelper.getActionMode();

				if(actionMode != null)
					actionMode.finish();

				// The number of applied settlements drives both the analytics count and the plural
				// form of the snackbar text.
				int applied = transaction.applySettlements(ids, diff);

				Bundle params = new Bundle(2);
				params.putDouble("value", diff);
				params.putInt("count", applied);

				Analytics.getInstance().logEvent("account_cash_distribution", params);
				Snackbar.make(rootView, getResources().getQuantityString(R.plurals.toast_settlements_stored, applied, applied), Snackbar.LENGTH_SHORT).show();
				break;
			}

			// Tags not handled here go to the base class.
			default: super.onDialogClosed(dialog, which);
		}
	}

	@Override
	public void configureDialog(DialogFragment dialog)
	{
		switch(dialog.getTag())
		{
			case "dialog:specification": {
				BaseDialogFragment baseDialog = (BaseDialogFragment) dialog;
				baseDialog.setListener(this);
				break;
			}

			case "dialog:cash-distribution": {
				// The start value is the total computed in showCashDistributionDialog; the user
				// may change it in steps of 100 within 0 to 100000, decimals allowed.
				double value = dialog.getArguments().getDouble("value");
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

			default: super.configureDialog(dialog);
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		super.onCreateActionMode(mode, menu);
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.transaction_accounts_context_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		super.onPrepareActionMode(mode, menu);
		// Distribute needs at least one selected row, while details needs exactly one.
		int selected = adapter.getSelectedCount();

		menu.findItem(R.id.menu_item_cash_distribute).setVisible(selected > 0);
		menu.findItem(R.id.menu_item_details).setVisible(selected == 1);

		// Distribution is not offered once the document has a status
		if(Values.firstNonNull(settlements.statusCode, -1) >= 0)
			menu.findItem(R.id.menu_item_cash_distribute).setVisible(false);

		return true;
	}

	private void openDetails(long id)
	{
		// A selected id of Long.MIN_VALUE opens nothing.
		if(id == Long.MIN_VALUE)
			return;

		Bundle data = new Bundle(1);
		data.putLong("esale:ID", id);
		Intent intent = new Intent(getContext(), DetailsActivity.class);
		intent.putExtra("com.mayer.esale3.extra.DETAILS", 7).putExtra("com.mayer.esale3.extra.DATA", data);
		startActivity(intent);
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.menu_item_cash_distribute:
			{
				long[] selected = adapter.getSelectedIds();
				showCashDistributionDialog(selected);
				return true;
			}

			case R.id.menu_item_details:
			{
				long id = adapter.getSelectedId();
				openDetails(id);
				// Details closes selection mode at once, while distribute leaves it open until the
				// dialog is confirmed.
				mode.finish();
				return true;
			}

			default: return super.onActionItemClicked(mode, item);
		}
	}

	private void showCashDistributionDialog(long[] ids)
	{
		// Returns if a distribution dialog is already showing, so repeated taps cannot open a
		// second one.
		if(getChildFragmentManager().findFragmentByTag("dialog:cash-distribution") != null)
			return;

		if(ids == null || ids.length == 0)
			return;

		// This local list of the document's cash payments hides the field of the same name inside
		// this method.
		ArrayList<Settlement> settlements = this.settlements.getCashPayments();

		if(settlements == null)
			throw new AssertionError("Settlements are null for cash document");

		Bundle data = new Bundle(2);
		double value = 0.0D;

		// The total is, for each selected row, its absolute amount due minus the first payment
		// already assigned to it. For example, rows due -150 and 80 with 50 already paid on the
		// second give 150 + 80 - 50 = 180.
		for(long id : ids)
		{
			Settlement temp = null;

			for(Settlement settlement : settlements)
			{
				if(settlement.receivableRowId == id)
				{
					temp = settlement;
					break;
				}
			}

			// The id is a long, so the concatenated query holds only digits.
			value += database.queryDouble("SELECT abs(dozaplaty) FROM rozrachunki WHERE rowid = " + id);

			if(temp != null)
				value -= temp.amount;

		}

		data.putLongArray("ids", ids);
		data.putDouble("value", value);

		CashDistributionDialog dialog = new CashDistributionDialog();
		dialog.setArguments(data);
		dialog.show(getChildFragmentManager(), "dialog:cash-distribution");
	}

	@Override
	public void onItemClick(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
	{
		// While selection mode is active, the helper consumes the click and no dialog opens.
		if(selectionHelper.handleClick(viewHolder))
			return;

		adapter.setMark(viewHolder.getItemId());
		showSpecificationDialog(viewHolder.getItemId());
	}

	@Override
	public boolean onItemLongClick(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
	{
		if(selectionHelper.handleLongClick(viewHolder))
		{
			adapter.setMark(viewHolder.getItemId());
			return true;
		}

		return false;
	}

	private void showSpecificationDialog(long id)
	{
		if(getChildFragmentManager().findFragmentByTag("dialog:specification") != null)
			return;

		Document account = database.getSettlementByRowId(id);

		// A row id with no settlement opens nothing.
		if(account == null)
			return;

		// A payment already stored for this account is not counted, so editing it never hits the
		// limit. With a limit of 3 and 3 payments, one of them for this account: 2 + 1 = 3 is
		// allowed. A new account gives 3 + 1 = 4 and is refused.
		int settlementsCount = settlements.hasPaymentWithId(account.id) ?
				settlements.paymentCount() - 1 : settlements.paymentCount();

		if(maxSettlements > 0 && settlementsCount + 1 > maxSettlements)
		{
			Snackbar.make(rootView, R.string.toast_max_settlements, Snackbar.LENGTH_LONG).show();
			return;
		}

		SpecValueDialog dialog = new SpecValueDialog();
		dialog.setCancelable(true);
		dialog.setAccount(account);
		dialog.show(getChildFragmentManager(), "dialog:specification");
	}
}
