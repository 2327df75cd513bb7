/*
 * Loads one WarehouseParty by the row id in its arguments and presents it as a header plus three
 * cards: the id, the contact address and the blocked status. When the argument is missing or no
 * row is found, the entity stays null, and both buildCards and onCreateHeaderView return null. A
 * click on the address card opens a map of the address, and a long click asks for navigation
 * instead.
 */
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
import data.WarehouseParty;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Details of one warehouse: its id, contact address and blocked status.
 */
public final class EntityDetailsFragment extends BaseDetailFragment {
	private WarehouseParty entity;

	/**
	 * The address must be present and valid, and getLines must return at least two lines, because
	 * both the first and the second line are read.
	 */
	private void openMap(boolean navigate) {
		if (!isResumed()) return;
		if (entity.addressInfo == null || !entity.addressInfo.isValid()) return;

		final ArrayList<String> addressLines = entity.addressInfo.getLines();
		final Address address = new Address(Locale.getDefault());
		address.setAddressLine(0, addressLines.get(0));
		address.setAddressLine(1, addressLines.get(1));

		final Intent intent = IntentFactory.createMapIntent(address, navigate);
		// FLAG_ACTIVITY_NEW_DOCUMENT opens the map app as its own entry in recents, not inside
		// this task.
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

		if (!IntentFactory.isIntentAvailable(getContext(), intent)) return;
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sprawdzenie parametrów:
		final Bundle arguments = getArguments();
		if (arguments == null) return;
		if (!arguments.containsKey("esale:ID"))
			return;

		// Pobranie danych:
		final long rowId = arguments.getLong("esale:ID");
		entity = database.getWarehouseByRowId(rowId);
	}

	@Override
	public void onCardClick(View root, CardItem item, boolean longClick) {
		switch (item.getId()) {
			case R.id.card_item_address:
				// The long-click flag becomes the navigate flag, so a long click asks for
				// directions and a short click only shows the place.
				openMap(longClick);
				break;
			default:
				break;
		}
	}

	@Override
	public ArrayList<Card> buildCards() {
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

		final String line1 = this.entity.shortName;

		// Name parts are joined with a space and nulls are skipped. For example, "Main" and
		// "Store" give "Main Store", and a null name1 with "Store" gives "Store".
		String line2 = this.entity.name1;
		if (entity.name2 != null)
			line2 = (line2 != null) ? line2 + " " + entity.name2 : entity.name2;

		tv1.setText(line1);
		tv2.setText(line2);
		return v;
	}

	/**
	 * Card numbers 1 to 3 match the calls in buildCards. Any other number throws
	 * IllegalArgumentException.
	 */
	protected Card createCard(int cardNo) {
		final Card c = new Card(context);
		final String details;
		switch (cardNo) {
			case 1:
				c.addRow(getString(R.string.column_magazyny_id), entity.id);
				break;
			case 2: // Dane kontaktowe:
				// An invalid address is shown as empty, and then the directions icon is dropped,
				// so the row shows no direction cue.
				details = entity.addressInfo != null &&
						entity.addressInfo.isValid() ? entity.addressInfo.toString() : null;

				c.setTitle(getString(R.string.details_contact));
				c.addItem(R.id.card_item_address, 0,
						getString(R.string.column_magazyny_adres), details,
						R.drawable.ic_place, details != null
								? R.drawable.ic_directions
								: 0);
				break;
			case 3: // Status:
				c.setTitle(getString(R.string.details_status));
				c.addRow(getString(R.string.column_magazyny_blokada),
						getString(entity.blocked ? R.string.button_yes : R.string.button_no));
				break;
			default:
				throw new IllegalArgumentException("Unknown card type: " + cardNo);
		}

		return c;
	}
}// class EntityDetailsFragment
