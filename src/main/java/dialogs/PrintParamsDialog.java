/*
 * Collects print settings from two spinners and a copies field. The printout types come from the
 * arguments and fill an optional panel. The printers are the PrintType values that pass the
 * interface check, kept in printerTypes in the same order as the names in the printer spinner, so
 * a spinner position indexes that list. The getters need the view and otherwise return null, or
 * one copy.
 */
package dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.mayer.esale3.R;

import java.util.ArrayList;

import app.adapter.ChoiceListAdapter;
import app.adapter.DocumentTypeAdapter;
import app.util.Values;
import content.AppPreferences;
import data.DocumentType;
import print.PrintType;

/**
 * Print settings: the printout (when printout types are given), the printer and the number of
 * copies. Only printers with an interface set are offered; the fiscal printer is left out when
 * blockFiscalReprint is set. OK reports BUTTON_POSITIVE and keeps
 * the copies as the next default.
 */
public final class PrintParamsDialog
		extends BaseDialogFragment
		implements View.OnClickListener {
	/** Leaves the fiscal printer out; set before the dialog is shown. */
	public boolean blockFiscalReprint;

	/**
	 * Parallel to the printer spinner's items. It is refilled in each onCreateView because the
	 * instance outlives its views.
	 */
	private final ArrayList<PrintType> printerTypes = new ArrayList<>(3);
	private AppPreferences preferences;
	private View printoutPanel;
	private Spinner printoutSpinner;
	private Spinner printerSpinner;
	private EditText copiesInput;

	public PrintParamsDialog() {
	}

	/**
	 * The printouts to choose from; null ones are left out.
	 */
	public void setPrintoutTypes(DocumentType first, DocumentType second, DocumentType third) {
		// Nulls are dropped, so the list holds 0 to 3 types in argument order, e.g. (A, null, C)
		// gives [A, C].
		ArrayList<DocumentType> types = new ArrayList<>(3);
		for (DocumentType type : new DocumentType[] { first, second, third }) {
			if (type != null) {
				types.add(type);
			}
		}
		getArgs().putSerializable("esale:printoutTypes", types);
	}

	@SuppressWarnings("unchecked")
	private ArrayList<DocumentType> getPrintoutTypes() {
		ArrayList<DocumentType> types = (ArrayList<DocumentType>)getArgs().getSerializable("esale:printoutTypes");
		// Missing arguments read as no printout types.
		return types != null ? types : new ArrayList<DocumentType>(0);
	}

	/**
	 * Read from the arguments, so it works before the view exists.
	 */
	public int getPrintoutTypeCount() {
		return getPrintoutTypes().size();
	}

	/**
	 * The chosen printout, or null when no printout types were given.
	 */
	public DocumentType getPrintoutType() {
		if (printoutSpinner == null || getPrintoutTypes().isEmpty()) {
			return null;
		}
		// The printout adapter was built on the DocumentType list, so the selected item is one of
		// them.
		return (DocumentType)printoutSpinner.getSelectedItem();
	}

	public PrintType getPrinterType() {
		if (printerSpinner == null || printerTypes.isEmpty()) {
			return null;
		}
		// The spinner position maps straight into printerTypes because both were filled in the
		// same loop.
		return printerTypes.get(printerSpinner.getSelectedItemPosition());
	}

	public int getCopies() {
		// Text that is not a number gives 1, and anything below 1 is raised to 1. For example, "0"
		// or "abc" give 1, and "3" gives 3.
		return copiesInput != null ? Math.max(1, Values.toIntOrDefault(copiesInput.getText(), 1)) : 1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The field is not in the arguments, so after recreation it is read back from the
			// state saved in onSaveInstanceState.
			blockFiscalReprint = savedInstanceState.getBoolean("esale:blockFiscalReprint");
		}

		super.onCreate(savedInstanceState);

		preferences = new AppPreferences(getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_print_params, container, false);

		printoutPanel = v.findViewById(R.id.printoutPanel);
		printoutSpinner = (Spinner)v.findViewById(R.id.cmbPrintoutType);
		printerSpinner = (Spinner)v.findViewById(R.id.cmbPrinterType);
		copiesInput = (EditText)v.findViewById(R.id.txtCopies);
		bindButtons(v, this);

		ArrayList<DocumentType> printoutTypes = getPrintoutTypes();
		DocumentTypeAdapter printoutAdapter = new DocumentTypeAdapter(R.layout.spinner_item, printoutTypes, true);
		printoutAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		printoutSpinner.setAdapter(printoutAdapter);
		// With no printout types the panel is hidden, and getPrintoutType returns null.
		printoutPanel.setVisibility(printoutTypes.isEmpty() ? View.GONE : View.VISIBLE);

		ArrayList<CharSequence> printerNames = new ArrayList<>(3);
		// Cleared first so that a recreated view does not append the printers a second time.
		printerTypes.clear();
		for (PrintType type : PrintType.values()) {
			if (preferences.isInterfaceSet(type)
					&& !(type == PrintType.FISCAL && blockFiscalReprint)) {
				printerTypes.add(type);
				printerNames.add(getText(type.getDescriptionRes()));
			}
		}
		ChoiceListAdapter<CharSequence> printerAdapter = new ChoiceListAdapter<>(R.layout.spinner_item, printerNames);
		printerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		printerSpinner.setAdapter(printerAdapter);

		if (savedInstanceState == null) {
			// The saved default is used only on the first start; after recreation the field keeps
			// what was typed.
			copiesInput.setText(String.valueOf(preferences.getCopies()));
		}
		// OK stays disabled in the one case where getPrinterType would return null for a shown
		// view.
		getPositiveButton().setEnabled(!printerTypes.isEmpty());

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		printoutPanel = null;
		printoutSpinner = null;
		printerSpinner = null;
		copiesInput = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("esale:blockFiscalReprint", blockFiscalReprint);
	}

	@Override
	public void onClick(View v) {
		if (listener != null && v.getId() == R.id.button1) {
			// Only a press of button1 with a listener set stores the copies as the next default,
			// and it does so before the host is told of the press.
			preferences.setCopies(getCopies());
		}
		reportButton(v);
	}
}
