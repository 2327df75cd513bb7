/*
 * Shows one agenda entry with its task. The header holds the task's name and description, and
 * cards follow for the client and place, the dates, and the status with category and remarks.
 * onCreate loads the plan row, then the task named by its taskId, then the app locale used for
 * dates; buildCard reads these fields, so it must run after onCreate. When no task is found, the
 * header falls back to the task id and the client card gets no rows, so the base class leaves it
 * out.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;

import content.AppPreferences;
import data.PlanEntry;
import data.Task;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Detail screen for one agenda entry (a plan row) and its task, loaded by the row id passed
 * under "esale:ID" (DetailsActivity code 0, from AgendaFragment).
 */
public final class AgendaDetailsFragment extends BaseDetailFragment {

	private PlanEntry agenda;
	private Task task;
	private Locale locale;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		Bundle arguments = getArguments();
		// Without an "esale:ID" argument, agenda stays null, and buildCards and
		// onCreateHeaderView then return null.
		if (arguments != null && arguments.containsKey("esale:ID")) {
			agenda = database.getAgendaByRowId(arguments.getLong("esale:ID"));
			if (agenda != null) {
				// Skipped when the plan row is missing, so task then stays null along with agenda.
				task = database.getTaskById(agenda.taskId);
			}
			locale = new AppPreferences(getContext()).getLocale();
		}
	}

	@Override
	public ArrayList<Card> buildCards() {
		if (agenda == null) return null;

		ArrayList<Card> cardList = new ArrayList<>(3);
		cardList.add(buildCard(1));
		cardList.add(buildCard(2));
		cardList.add(buildCard(3));

		return cardList;
	}

	@Override
	public View onCreateHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		if (agenda == null) return null;

		View headerView = inflater.inflate(R.layout.header_entity, container, false);
		TextView title = (TextView)headerView.findViewById(R.id.text1);
		TextView subtitle = (TextView)headerView.findViewById(R.id.text2);

		// With no task loaded, the title shows the raw task id.
		title.setText(task != null ? task.name : agenda.taskId);
		subtitle.setText(task != null ? task.description : null);

		return headerView;
	}

	private String formatDate(Date date) {
		// A long date with a short time in the app locale; a new formatter is made on each call.
		return date != null
				? DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, locale).format(date)
				: null;
	}

	/**
	 * Fills the card for type 1 to 3; any other type throws IllegalArgumentException.
	 */
	protected Card buildCard(int cardType) {
		Card card = new Card(context);

		switch (cardType) {
			case 1: {
				// client and place
				card.setTitle(getString(R.string.entity_client));

				// Without a task, this card gets no rows and is not shown.
				if (task != null) {
					card.addRow(getString(R.string.details_id), task.clientId);
					// The client's name is read from nazwa1 of the klienci row whose id is the
					// task's client id.
					card.addRow(getString(R.string.entity_client), database.queryString(
							"SELECT nazwa1 FROM klienci WHERE id = ?", task.clientId));
					card.addRow(getString(R.string.details_location), task.location);
				}
			} break;

			case 2: {
				// dates
				card.setTitle(getString(R.string.details_terms));

				card.addRow(getString(R.string.date_start), formatDate(agenda.startDate));
				card.addRow(getString(R.string.date_end), formatDate(agenda.endDate));
				card.addRow(getString(R.string.agenda_details_reminder), formatDate(agenda.reminderDate));
				card.addRow(getString(R.string.agenda_details_realized), formatDate(agenda.realizedDate));
			} break;

			case 3: {
				// status and remarks; status 1 is realized, as in the agenda's predefined filters
				card.setTitle(getString(R.string.details_extra_info));

				// Any status other than 1 shows the second filter's label, so this row always has
				// a value and card 3 is always shown.
				card.addRow(getString(R.string.details_status), getString(agenda.status == 1
						? R.string.filter_PLAN_1 : R.string.filter_PLAN_2));
				card.addRow(getString(R.string.agenda_details_category), task != null ? task.category : null);
				card.addRow(getString(R.string.title_comments), agenda.comment);
			} break;

			default: throw new IllegalArgumentException("Unknown card type: "+cardType);
		}

		return card;
	}
}
