/*
 * Shows one account as a header with its type and number, above four cards: the document and
 * client ids, the issue and payment dates, the initial and due amounts, and the notes. onCreate
 * loads the account and a medium date format in the app's locale. When no account was found,
 * buildCards and onCreateHeaderView both return null, which leaves the screen empty.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;

import content.AppPreferences;
import data.Document;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Detail screen for one account (rozrachunki row), loaded by the rowid passed under "esale:ID".
 */
public final class AccountDetailsFragment extends BaseDetailFragment {

	private Document account;
	private DateFormat dateFormat;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		Bundle arguments = getArguments();
		// Without an "esale:ID" argument or its row, account stays null and nothing is shown.
		if (arguments != null && arguments.containsKey("esale:ID")) {
			account = database.getSettlementByRowId(arguments.getLong("esale:ID"));
			// The date format is made only here. format is reached only through buildCards, which
			// runs only when account was loaded in this same branch.
			dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, new AppPreferences(getContext()).getLocale());
		}
	}

	@Override
	public ArrayList<Card> buildCards() {
		if (account == null) return null;

		ArrayList<Card> cardList = new ArrayList<>(4);
		Card card = new Card(context);
		card.addRow(getString(R.string.settlement_document), account.documentId);
		card.addRow(getString(R.string.column_potwierdzenia_idklienta), account.clientId);
		cardList.add(card);

		card = new Card(context);
		card.setTitle(getString(R.string.details_terms));
		card.addRow(getString(R.string.settlement_issue_date), format(account.issueDate));
		card.addRow(getString(R.string.settlement_payment_date), format(account.paymentDate));
		cardList.add(card);

		card = new Card(context);
		card.setTitle(getString(R.string.details_values));
		// Amounts use Double.toString, so an amount of 150 reads "150.0".
		card.addRow(getString(R.string.settlement_initial_value), Double.toString(account.initialValue));
		card.addRow(getString(R.string.settlement_due), Double.toString(account.amountDue));
		cardList.add(card);

		card = new Card(context);
		card.setTitle(getString(R.string.details_extra_info));
		// When the notes are empty, this card has no value to show and the base class leaves it
		// out.
		card.addRow(getString(R.string.column_historia_dokumenty_uwagi), account.notes);
		cardList.add(card);

		return cardList;
	}

	@Override
	public View onCreateHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		if (account == null) return null;

		View headerView = inflater.inflate(R.layout.header_entity, container, false);
		((TextView)headerView.findViewById(R.id.text1)).setText(account.type);
		((TextView)headerView.findViewById(R.id.text2)).setText(String.valueOf(account.number));
		return headerView;
	}

	/** A missing date becomes a null row value, which leaves the row out. */
	private String format(Date date) {
		return date != null ? dateFormat.format(date) : null;
	}
}
