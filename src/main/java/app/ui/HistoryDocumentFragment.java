/*
 * Shows one stored history document as a header and four cards. onCreate loads the document by the
 * row id passed under "esale:ID" and reads the locale from app preferences. Without that id, or
 * when no row is found, buildCards and onCreateHeaderView return null. createCard turns each card
 * type into a titled set of label and value rows.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;

import content.AppPreferences;
import app.util.DateFormats;
import data.BaseParcelable;
import data.HistoryDocument;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class HistoryDocumentFragment extends BaseDetailFragment
{
	/**
	 * Card type codes handled by createCard; buildCards adds them in the order client, dates,
	 * values, info.
	 */
	private static final int TYPE_CLIENT = 1;
	private static final int TYPE_DATES = 2;
	private static final int TYPE_INFO = 3;
	private static final int TYPE_VALUES = 4;

	private Locale locale;
	private HistoryDocument document;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();

		// Without the id, document and locale both stay null.
		if(args != null && args.containsKey("esale:ID"))
		{
			long id = args.getLong("esale:ID");
			document = database.getDocumentHistoryByRowId(id);

			locale = new AppPreferences(getContext()).getLocale();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.history_context_menu, menu);
	}

	@Override
	public ArrayList<Card> buildCards()
	{
		if(document == null)
			return null;

		// The initial capacity is only a hint; the list grows to hold all four cards.
		ArrayList<Card> cardBuilder = new ArrayList<>(2);
		cardBuilder.add(createCard(TYPE_CLIENT));
		cardBuilder.add(createCard(TYPE_DATES));
		cardBuilder.add(createCard(TYPE_VALUES));
		cardBuilder.add(createCard(TYPE_INFO));
		return cardBuilder;
	}

	@Override
	public View onCreateHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if(document == null)
			return null;

		View headerView = inflater.inflate(R.layout.header_document, container, false);

		TextView titleView = headerView.findViewById(R.id.text1);
		TextView subtitleView = headerView.findViewById(R.id.text3);

		titleView.setText(document.documentType);
		subtitleView.setText(document.documentId);

		return headerView;
	}

	protected Card createCard(int what)
	{
		Card card = new Card(context);

		switch(what)
		{
			case TYPE_CLIENT:
			{
				// When the client is not found, the card keeps no title or rows but is still added
				// to the list.
				BaseParcelable client = database.getClientById(document.clientId);

				if(client != null)
				{
					card.setTitle(getString(R.string.entity_client));
					card.addRow(getString(R.string.column_klienci_nazwa1), client.name1);
					card.addRow(getString(R.string.column_klienci_nazwa2), client.name2);
					card.addRow(getString(R.string.column_klienci_skrot), client.shortName);
					card.addRow(getString(R.string.column_klienci_id), client.id);
				}
				break;
			}

			case TYPE_DATES:
			{
				// Long date and short time formatted for the locale stored in the app preferences.
				DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, locale);
				// The stored date is tried against two patterns, one with a time part and one
				// date-only. If neither parses, the row gets a null value.
				Date created = DateFormats.parseDateWith(document.date, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");

				card.setTitle(getString(R.string.details_terms));
				card.addRow(getString(R.string.column_dokumenty_utworzony), created != null ? dateFormat.format(created) : null);
				break;
			}

			case TYPE_VALUES:
			{
				card.setTitle(getString(R.string.details_values));
				// Double.toString is not locale-aware: 1234.5 shows as "1234.5" and 10000000.0 as
				// "1.0E7".
				card.addRow(getString(R.string.column_historia_dokumenty_wartosc), Double.toString(document.value));
				break;
			}

			case TYPE_INFO:
			{
				card.setTitle(getString(R.string.details_extra_info));

				card.addRow(getString(R.string.column_historia_dokumenty_uwagi), document.remarks);
				card.addRow(getString(R.string.column_historia_dokumenty_status), Integer.toString(document.status));
				card.addRow(getString(R.string.column_historia_dokumenty_info1), document.info1);
				card.addRow(getString(R.string.column_historia_dokumenty_info2), document.info2);
				card.addRow(getString(R.string.column_historia_dokumenty_info3), document.info3);
				break;
			}

			// Reached only if buildCards passes a type that has no case here.
			default: throw new IllegalArgumentException("Unknown card type: " + what);
		}

		return card;
	}

	/**
	 * Card clicks have no action on this screen.
	 */
	@Override
	public void onCardClick(View cardView, CardItem item, boolean longClick)
	{
	}
}
