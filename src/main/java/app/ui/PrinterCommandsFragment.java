/*
 * Preference screen for printer command strings kept in the shared preferences file named
 * "preferences". The options menu's clone item opens a list of printer models with the first entry
 * dropped. Picking one overwrites the stored command values with that model's commands and
 * rebuilds the screen. A snackbar then offers undo, which writes back a snapshot taken just before
 * the overwrite and rebuilds the screen again.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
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

public final class PrinterCommandsFragment extends BasePreferenceFragment implements DialogResultListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without this, the clone item from onCreateOptionsMenu would not appear.
		setHasOptionsMenu(true);
	}
	
	private void showClonePicker() {
		// Stops a second picker from opening on repeated taps.
		if (getChildFragmentManager().findFragmentByTag("dialog:clone") != null) {
			return;
		} 
		
		new ListDialog().show(getChildFragmentManager(), "dialog:clone");
	}
	
	private void cloneCommands(final PrinterModel model) {
		// A null model leaves the stored preferences untouched.
		if (model == null) return;
		
		final AppPreferences prefs = new AppPreferences(getContext());
		// Snapshot taken before the overwrite; the undo listener writes it back.
		final HashMap old = prefs.getEncodedValues();

		prefs.setEncodedValues(PrinterModel.getCommands(getContext(), model));
		// Clearing and re-adding the preferences makes them re-read the values just written;
		// otherwise they would show the old ones.
		getPreferenceScreen().removeAll();
		addPreferencesFromResource(R.xml.preferences_printer_commands);
		
		final View root = getListView();
		final int duration = Snackbar.LENGTH_LONG;
		final int messageRef = R.string.toast_preferences_clone;
		final int action = R.string.button_undo;
		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				prefs.setEncodedValues(old);
				getPreferenceScreen().removeAll();
				addPreferencesFromResource(R.xml.preferences_printer_commands);
			}
		};

		Snackbar.make(root, messageRef, duration)
			.setAction(action, listener)
			.show();
	}
	
	@Override
	public void onListItemClick(DialogFragment dialog, AdapterView<?> listView, View itemView, int position, long id) {
		final String tag = dialog.getTag();
		switch (tag) {
			case "dialog:clone": {
				// +1 here because the first entry is not listed
				String key = getResources().getStringArray(R.array.prefs_printer_model_values)[position + 1];
				PrinterModel model = PrinterModel.parse(key, null);
				dialog.dismiss();
				
				cloneCommands(model);
			} break;
		}
	}

	@Override
	public void configureDialog(DialogFragment dialog) {
		final String tag = dialog.getTag();
		switch (tag) {
			case "dialog:clone": {
				String[] viewList = getResources().getStringArray(R.array.prefs_printer_model_entries);
				// Sized for every entry except the first, which is removed below.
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
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.preferences_printer_commands_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_commands_clone: {
				showClonePicker();
			} return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDialogClosed(DialogFragment dialog, int which) {
	}
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// The screen reads and writes the shared preferences file named "preferences".
		setSharedPreferencesStorage("preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		setPreferencesFromResource(R.xml.preferences_printer_commands, rootKey);
	}
	
}
