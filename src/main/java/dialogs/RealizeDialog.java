package dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import data.AppDatabase;

/**
 * Asks whether an agenda entry is to be realized now, showing the name and description of its
 * task. OK reports BUTTON_POSITIVE.
 */
public final class RealizeDialog extends ConfirmDialog {

	public RealizeDialog() {
	}

	/**
	 * The plan row of the entry.
	 */
	public void setAgendaId(long agendaId) {
		getArgs().putLong("esale:agendaId", agendaId);
	}

	public long getAgendaId() {
		return getArgs().getLong("esale:agendaId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppDatabase database = AppDatabase.getInstance();
		String name = database.queryString("SELECT nazwa FROM zadania WHERE id = (SELECT idzadania FROM plan WHERE rowid = ?)", getAgendaId());
		String description = database.queryString("SELECT opis FROM zadania WHERE id = (SELECT idzadania FROM plan WHERE rowid = ?)", getAgendaId());

		setMessage(TextUtils.isEmpty(description) ? name : name + "\n\n" + description);
		setPositiveButton(R.string.button_ok);
		setNegativeButton(R.string.button_cancel);

		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
