package app.ui;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;

import content.IntentFactory;
import data.ClientRecord;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Details of one client record: its id, contact address and blocked status.
 */
public final class EntityDetailsFragment extends BaseDetailFragment {
	private ClientRecord entity;

	private void openMap(boolean navigate) {
		if (!C0()) return;
		// An incomplete address opens nothing. The same check decides whether card 2 shows the
		// directions icon.
		if (entity.addressInfo == null || !entity.addressInfo.isComplete()) return;

		// A complete address is expected to give at least two lines; only the first two are used.
		final ArrayList<String> addressLines = entity.addressInfo.getLines();
		final Address address = new Address(Locale.getDefault());
		address.setAddressLine(0, addressLines.get(0));
		address.setAddressLine(1, addressLines.get(1));

		final Intent intent = IntentFactory.createMapIntent(address, navigate);
		// NEW_DOCUMENT opens the map as a separate task instead of inside this one.
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

		// When no application can handle the intent, nothing happens.
		if (!IntentFactory.isIntentAvailable(S(), intent)) return;
		b2(intent);
	}

	@Override
	public void N0(Bundle savedInstanceState) {
		super.N0(savedInstanceState);

		// Sprawdzenie parametrów:
		final Bundle arguments = Q();
		if (arguments == null) return;
		if (!arguments.containsKey("esale:ID"))
			return;

		// Pobranie danych:
		final long rowId = arguments.getLong("esale:ID");
		entity = Database.getClientByRowId(rowId);
	}

	@Override
	public void onCardItemClick(View root, CardItem item, boolean longClick) {
		switch (item.getId()) {
			case R.id.card_item_address:
				// A short tap shows the map and a long tap starts navigation.
				openMap(longClick);
				break;
			default:
				break;
		}
	}

	@Override
	public ArrayList<Card> getCards() {
		// Without a loaded record there are no cards and no header.
		if (entity == null)
			return null;

		final ArrayList<Card> list = new ArrayList<>(3);
		list.add(createCard(1));
		list.add(createCard(2));
		list.add(createCard(3));
		return list;
	}

	@Override
	public View onCreateHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (this.entity == null)
			return null;
		final View v = inflater.inflate(R.layout.header_entity, container, false);

		final TextView tv1 = (TextView) v.findViewById(R.id.text1);
		final TextView tv2 = (TextView) v.findViewById(R.id.text2);

		final String line1 = this.entity.title;

		String line2 = this.entity.firstName;
		// First name alone, last name alone, or both joined by one space. For example, "A" and "B"
		// give "A B".
		if (entity.lastName != null)
			line2 = (line2 != null) ? line2 + " " + entity.lastName : entity.lastName;

		tv1.setText(line1);
		tv2.setText(line2);
		return v;
	}

	protected Card createCard(int cardNo) {
		final Card c = new Card(settings);
		final String details;
		switch (cardNo) {
			case 1:
				c.addRow(l0(R.string.column_magazyny_id), entity.id);
				break;
			case 2: // Dane kontaktowe:
				details = entity.addressInfo != null &&
						entity.addressInfo.isComplete() ? entity.addressInfo.toString() : null;

				c.setHeader(l0(R.string.details_contact));
				c.addActionRow(R.id.card_item_address, 0,
						l0(R.string.column_magazyny_adres), details,
						R.drawable.ic_place, details != null
								? R.drawable.ic_directions
								: 0);
				break;
			case 3: // Status:
				c.setHeader(l0(R.string.details_status));
				c.addRow(l0(R.string.column_magazyny_blokada),
						l0(entity.blocked ? R.string.button_yes : R.string.button_no));
				break;
			default:
				// Only card numbers 1 to 3 exist.
				throw new IllegalArgumentException("Unknown card type: " + cardNo);
		}

		return c;
	}
}// class EntityDetailsFragment
