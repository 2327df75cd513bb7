/*
 * Asks for a numeric amount and one action from the rediscount_actions resource list, then reports
 * OK or Cancel through the listener from BaseDialogFragment. Input is limited by a digit filter,
 * shown through a locale number mask and capped at 99.99 by a range watcher. Done on the soft
 * keyboard or Enter on a key confirms like the OK button. The caller sets the default action
 * before showing and reads getAmount and getAction after the callback.
 */
package dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.mayer.esale3.R;

import app.adapter.ChoiceListAdapter;
import app.util.Values;
import content.AppPreferences;
import text.DecimalRangeWatcher;
import text.DigitsFilter;
import text.NumberMask;
import ui.ViewUtils;

@SuppressWarnings("unused")
public final class RediscountDialog extends BaseDialogFragment implements View.OnClickListener,
        View.OnKeyListener, TextView.OnEditorActionListener {
    private EditText amountInput;
    private Spinner actionSpinner;
    private Button okButton, cancelButton;
    /**
     * Spinner position to preselect; stored so it can be applied once the view exists and returned
     * by getAction when it does not.
     */
    private int defaultAction;

    public RediscountDialog() {
    }

    public double getAmount() {
        // Without a view the amount reads as 0.
        if (amountInput != null)
            return Values.toDouble(amountInput.getText());
        return 0;
    }

    public void setDefaultAction(int action) {
        defaultAction = action;
        if (actionSpinner != null) {
            actionSpinner.setSelection(action);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rediscount, container, false);
        amountInput = view.findViewById(R.id.txtInput);
        actionSpinner = view.findViewById(R.id.cmbAction);
        okButton = view.findViewById(R.id.button1);
        cancelButton = view.findViewById(R.id.button2);

        ChoiceListAdapter<CharSequence> adapter = ChoiceListAdapter.createFromResource(getContext(),
                R.array.rediscount_actions, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        actionSpinner.setAdapter(adapter);

        ViewUtils.addFilter(amountInput, DigitsFilter.DEFAULT);
        amountInput.setTransformationMethod(new NumberMask(
                new AppPreferences(getContext()).getLocale()));
        amountInput.addTextChangedListener(new DecimalRangeWatcher(Double.NEGATIVE_INFINITY, 99.99D));
        amountInput.setOnEditorActionListener(this);
        amountInput.setOnKeyListener(this);

        // The default is applied only on first creation so a recreated dialog keeps the user's
        // choice.
        if (savedInstanceState == null) {
            setDefaultAction(defaultAction);
        }

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        amountInput.setOnEditorActionListener(null);
        amountInput.setOnKeyListener(null);
        okButton.setOnClickListener(null);
        cancelButton.setOnClickListener(null);

        amountInput = null;
        actionSpinner = null;
        okButton = null;
        cancelButton = null;
    }

    @Override
    public void onClick(View v) {
        // A click with no listener closes the dialog itself instead of staying open.
        if (listener == null) {
            dismiss();
            return;
        }

        switch (v.getId()) {
            case R.id.button1:
                listener.onDialogClosed(this, DialogInterface.BUTTON_POSITIVE);
                break;
            case R.id.button2:
                listener.onDialogClosed(this, DialogInterface.BUTTON_NEGATIVE);
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
        switch (i) {
            case EditorInfo.IME_ACTION_DONE:
                // keyEvent is null for an action sent by the soft keyboard; otherwise only the key
                // release confirms, so one press fires once. Done is consumed even when OK is
                // disabled.
                if ((keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_UP) && okButton.isEnabled()) {
                    onClick(okButton);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Cancelled key events are passed on untouched.
        if (event.isCanceled())
            return false;

        switch (view.getId()) {
            case R.id.txtInput:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    // Key code 160 is handled the same as Enter.
                    case 160:
                        // Acting only on ACTION_UP prevents a double confirm, while returning true
                        // for the down event as well keeps the key from being handled further.
                        if (event.getAction() == KeyEvent.ACTION_UP && okButton.isEnabled()) {
                            onClick(okButton);
                        }
                        return true;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    public int getAction() {
        // Before the view exists or after it is destroyed, the stored default is returned in place
        // of the spinner position.
        if (actionSpinner == null) {
            return defaultAction;
        }
        return actionSpinner.getSelectedItemPosition();
    }
}
