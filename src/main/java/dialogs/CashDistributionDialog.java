/*
 * Edits one amount, whose decimal mode, step, range and start value are kept in the arguments so
 * they outlive recreation. The field shows the stored value when the view is first built. The
 * minus and plus buttons read the field, add or take away the step, clamp the result to the range
 * and show it, while OK and Cancel go to reportButton. getValue reads the field while the view
 * exists, else the value last given to setValue.
 */
package dialogs;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.mayer.esale3.R;

import java.math.BigDecimal;

import app.util.Values;
import content.AppPreferences;
import text.DigitsFilter;
import text.NumberMask;
import ui.ViewUtils;

/**
 * Takes an amount within a range, typed or stepped with the minus and plus buttons. OK reports
 * BUTTON_POSITIVE; the host reads getValue.
 */
public final class CashDistributionDialog
		extends BaseDialogFragment
		implements View.OnClickListener {
	private EditText valueInput;
	private Button decreaseButton;
	private Button increaseButton;

	public CashDistributionDialog() {
	}

	/**
	 * Whether the amount takes two decimals; otherwise whole numbers only.
	 */
	public void setDecimal(boolean decimal) {
		getArgs().putBoolean("esale:decimal", decimal);
	}

	/**
	 * How much the minus and plus buttons change the amount.
	 */
	public void setStep(int step) {
		getArgs().putInt("esale:step", step);
	}

	public void setRange(int min, int max) {
		getArgs().putInt("esale:min", min);
		getArgs().putInt("esale:max", max);
	}

	public void setValue(double value) {
		getArgs().putDouble("esale:value", value);

		if (valueInput != null) {
			showValue(value);
		}
	}

	/**
	 * The amount, kept within the range.
	 */
	public double getValue() {
		// Typing is never copied to the arguments, so once the view is gone the amount given to
		// setValue comes back, not what was typed.
		double value = valueInput != null ? Values.toDouble(valueInput.getText()) : getArgs().getDouble("esale:value");
		return clamp(value);
	}

	private double clamp(double value) {
		Bundle args = getArgs();
		// Only a range set with setRange limits the amount; without one any value passes. Example:
		// range 0 to 50 and value 63 give min(50, 63) = 50, then max(0, 50) = 50.
		if (args.containsKey("esale:max")) {
			value = Math.max(args.getInt("esale:min"), Math.min(args.getInt("esale:max"), value));
		}
		return value;
	}

	private void showValue(double value) {
		BigDecimal amount = BigDecimal.valueOf(value);
		// Rounds half up for the mode: 12.345 shows as 12.35 with decimals and as 12 without.
		if (getArgs().getBoolean("esale:decimal")) {
			amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
		} else {
			amount = amount.setScale(0, BigDecimal.ROUND_HALF_UP);
		}
		valueInput.setText(Values.toPlainString2(amount));
		// The whole text is selected so the next key typed replaces it.
		valueInput.selectAll();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_cash_distribution, container, false);

		valueInput = (EditText)v.findViewById(R.id.txtInput);
		decreaseButton = (Button)v.findViewById(R.id.decrease);
		increaseButton = (Button)v.findViewById(R.id.increase);
		bindButtons(v, this);

		if (getArgs().getBoolean("esale:decimal")) {
			valueInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			ViewUtils.addFilter(valueInput, DigitsFilter.DEFAULT);
			valueInput.setTransformationMethod(new NumberMask(new AppPreferences(getContext()).getLocale()));
		} else {
			valueInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		// After recreation the field keeps what was typed.
		if (savedInstanceState == null) {
			showValue(getArgs().getDouble("esale:value"));
		}

		decreaseButton.setOnClickListener(this);
		increaseButton.setOnClickListener(this);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		decreaseButton.setOnClickListener(null);
		increaseButton.setOnClickListener(null);

		valueInput = null;
		decreaseButton = null;
		increaseButton = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.decrease:
			// The step defaults to 1. Example: step 5, field 3 and range 0 to 100 give 3 - 5 = -2,
			// clamped to 0.
			showValue(clamp(Values.toDouble(valueInput.getText()) - getArgs().getInt("esale:step", 1)));
			break;
		case R.id.increase:
			showValue(clamp(Values.toDouble(valueInput.getText()) + getArgs().getInt("esale:step", 1)));
			break;
		default:
			reportButton(v);
			break;
		}
	}
}
