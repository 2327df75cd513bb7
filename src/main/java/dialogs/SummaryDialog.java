package dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mayer.esale3.R;

import data.AppDatabase;
import ui.ViewUtils;

/**
 * Closes the realization of an agenda entry: shows the name of its task and takes a comment, which
 * starts as the entry's stored one. OK reports BUTTON_POSITIVE; the host reads getComment.
 */
public final class SummaryDialog
		extends BaseDialogFragment
		implements View.OnClickListener {
	private EditText commentInput;

	public SummaryDialog() {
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

	public String getComment() {
		return commentInput != null ? ViewUtils.getText(commentInput) : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_input, container, false);

		TextView messageView = (TextView)v.findViewById(R.id.lblMessage);
		commentInput = (EditText)v.findViewById(R.id.txtInput);

		AppDatabase database = AppDatabase.getInstance();
		messageView.setText(database.queryString("SELECT nazwa FROM zadania WHERE id = (SELECT idzadania FROM plan WHERE rowid = ?)", getAgendaId()));
		commentInput.setHint(R.string.hint_enter_comments);
		// The stored comment is put in only at the first start; later the field keeps its own state.
		if (savedInstanceState == null) {
			commentInput.setText(database.queryString("SELECT uwagi FROM plan WHERE rowid = ?", getAgendaId()));
		}

		bindButtons(v, this);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		commentInput = null;
	}

	@Override
	public void onClick(View v) {
		reportButton(v);
	}
}
