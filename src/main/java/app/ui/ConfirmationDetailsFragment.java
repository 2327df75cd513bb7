/*
 * Read-only detail screen for one confirmation. onCreate loads the record by the row id passed
 * under "esale:ID" and reads the app locale. buildCards and onCreateHeaderView then turn the
 * record into titled cards of label and value rows plus a header with its type and document id.
 * When the arguments carry no id, the record stays null and both methods return null.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;

import content.AppPreferences;
import data.Invoice;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class ConfirmationDetailsFragment extends BaseDetailFragment {

	/**
	 * Stays null when the arguments lack "esale:ID"; buildCard dereferences it, so callers must
	 * check it first, as buildCards does.
	 */
	private Invoice confirmation;
	/**
	 * Set only together with confirmation and used only to format the date card.
	 */
	private Locale locale;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		Bundle arguments = getArguments();
		if (arguments != null && arguments.containsKey("esale:ID")) {
			long itemId = arguments.getLong("esale:ID");
			confirmation = database.getConfirmationByRowId(itemId);
			locale = new AppPreferences(getContext()).getLocale();
		}
	}

	@Override
	public void onCardClick(View cardView, CardItem item, boolean isExpanded) {
	}

	@Override
	public ArrayList<Card> buildCards() {
		if (confirmation == null) return null;

		ArrayList<Card> cardList = new ArrayList<>(2);
		// The numbers are buildCard case labels, not positions: the cards appear as client, dates,
		// values, then extra info.
		cardList.add(buildCard(1));
		cardList.add(buildCard(2));
		cardList.add(buildCard(4));
		cardList.add(buildCard(3));

		return cardList;
	}

	@Override
	public View onCreateHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		if (confirmation == null) return null;
	
		View headerView = inflater.inflate(R.layout.header_entity, container, false);
		TextView title = (TextView)headerView.findViewById(R.id.text1);
		TextView subtitle = (TextView)headerView.findViewById(R.id.text2);

		title.setText(confirmation.type);
		subtitle.setText(confirmation.docId);

		return headerView;
	}
	
	/**
	 * Accepts only card types 1 to 4; any other value throws IllegalArgumentException.
	 */
	protected Card buildCard(int cardType) {
		Card card = new Card(context);

		switch (cardType) {
			case 1: {
				// client info
				card.setTitle(getString(R.string.entity_client));

				card.addRow(getString(R.string.column_potwierdzenia_nazwa1klienta), confirmation.clientName);
				card.addRow(getString(R.string.column_potwierdzenia_nazwa2klienta), confirmation.clientName2);
				card.addRow(getString(R.string.column_potwierdzenia_skrotklienta), confirmation.clientCode);
				card.addRow(getString(R.string.column_potwierdzenia_idklienta), confirmation.clientId);

			} break;

			case 2: {
				// dates info
				DateFormat dateFormat = DateFormat.getDateTimeInstance(
						DateFormat.LONG,
						DateFormat.SHORT,
						locale);
				
				card.setTitle(getString(R.string.details_terms));

				// Long date with short time in the app locale; a missing date leaves the row value
				// null instead of throwing in format.
				String finalDate = (confirmation.date != null)
						? dateFormat.format(confirmation.date) : null;

				card.addRow(getString(R.string.column_potwierdzenia_data), finalDate);
			} break;

			case 3: {
				// other info
				card.setTitle(getString(R.string.details_extra_info));

				// The numeric status is turned into a readable label through Invoice.statusLabel
				// with this fragment's resources.
				String finalStatus = Invoice.statusLabel(confirmation.status, getResources());

				card.addRow(getString(R.string.column_potwierdzenia_status), finalStatus);
			} break;

			case 4: {
				// values
				card.setTitle(getString(R.string.details_values));

				// Double.toString uses no locale grouping or fixed decimals, so 12.5 shows as
				// "12.5" and 10000000.0 as "1.0E7".
				card.addRow(getString(R.string.column_potwierdzenia_netto), Double.toString(confirmation.net));
				card.addRow(getString(R.string.column_potwierdzenia_brutto), Double.toString(confirmation.gross));
				card.addRow(getString(R.string.column_potwierdzenia_kasa), Double.toString(confirmation.cash));
			} break;

			default: throw new IllegalArgumentException("Unknown card type: "+cardType);
		}

		return card;
	}
}
