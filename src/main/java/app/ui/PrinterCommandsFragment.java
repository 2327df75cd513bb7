package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.mayer.esale3.R;

import app.adapter.ChoiceListAdapter;
import content.AppPreferences;
import dialogs.DialogResultListener;
import dialogs.ListDialog;
import preference.BasePreferenceFragment;
import print.PrinterModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Printer command preferences. They can be replaced by a printer model's commands, with undo.
 */
public final class PrinterCommandsFragment extends BasePreferenceFragment implements DialogResultListener {
	@Override
	public void N0(Bundle savedInstanceState) {
		super.N0(savedInstanceState);
		
		Q1(true);
	}
	
	private void showClonePicker() {
		// Prevents opening a second picker when one is already showing.
		if (R().c("dialog:clone") != null) {
			return;
		} 
		
		new ListDialog().r2(R(), "dialog:clone");
	}
	
	private void cloneCommands(final PrinterModel model) {
		if (model == null) return;
		
		final AppPreferences prefs = new AppPreferences(S());
		// Snapshot of the current values, restored by the undo action.
		final HashMap old = prefs.getEncodedValues();

		prefs.setEncodedValues(PrinterModel.getCommands(S(), model));
		// The preference screen is rebuilt so the shown values match the stored ones.
		n2().C0();
		i2(R.xml.preferences_printer_commands);
		
		final View root = l2();
		final int duration = Snackbar.LENGTH_LONG;
		final int messageRef = R.string.toast_preferences_clone;
		final int action = R.string.button_undo;
		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				prefs.setEncodedValues(old);
				n2().C0();
				i2(R.xml.preferences_printer_commands);
			}
		};

		Snackbar.q(root, messageRef, duration)
			.s(action, listener)
			.n();
	}
	
	@Override
	public void onDialogItemClick(android.support.v4.a.h_2 dialog, AdapterView<?> listView, View itemView, int position, long id) {
		final String tag = dialog.n0();
		switch (tag) {
			case "dialog:clone": {
				// +1 here because the first entry is not listed
				String key = g0().getStringArray(R.array.prefs_printer_model_values)[position + 1];
				// cloneCommands returns early on a null model, so nothing is changed.
				PrinterModel model = PrinterModel.parse(key, null);
				dialog.g2();
				
				cloneCommands(model);
			} break;
		}
	}

	@Override
	public void onDialogOpen(android.support.v4.a.h_2 dialog) {
		final String tag = dialog.n0();
		switch (tag) {
			case "dialog:clone": {
				String[] viewList = g0().getStringArray(R.array.prefs_printer_model_entries);
				// Capacity matches the size after the first entry is removed.
				ArrayList<String> modelList = new ArrayList<>(viewList.length - 1);
				// copy the entries into a list so the first one can be removed
				Collections.addAll(modelList, viewList);
				// remove the first entry
				modelList.remove(0);

				ChoiceListAdapter<String> listAdapter = new ChoiceListAdapter<>(R.layout.listitem_single_choice, modelList);
				
				ListDialog dialog2 = (ListDialog)dialog;
				dialog2.setTitle(R.string.title_preferences_clone);
				dialog2.setCancelable(true);
				dialog2.setListener(this);
				dialog2.setAdapter(listAdapter);
			} break;
		}
	}

	@Override
	public void Q0(Menu menu, MenuInflater inflater) {
		super.Q0(menu, inflater);
		inflater.inflate(R.menu.preferences_printer_commands_menu, menu);
	}

	@Override
	public boolean b1(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_commands_clone: {
				showClonePicker();
			} return true;
		}

		return super.b1(item);
	}
	
	@Override
	public void onDialogResult(android.support.v4.a.h_2 dialog, int which) {
	}
	
	@Override
	public void r2(Bundle savedInstanceState, String rootKey) {
		// Storage is chosen before the XML is loaded, so the screen reads the "preferences" file.
		setSharedPreferencesStorage("preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		z2(R.xml.preferences_printer_commands, rootKey);
	}
	
}
