package text;

import android.text.Editable;
import android.text.TextWatcher;

import java.math.BigDecimal;

/**
 * Keeps the number typed into a field within a range: a value above the maximum (or below the
 * minimum) is replaced by that bound. Text that is not a number yet ("", "-", ".") is left alone.
 */
public class DecimalRangeWatcher implements TextWatcher {

    private double min;
    private double max;

    /**
     * The range 0 to max.
     */
    public DecimalRangeWatcher(double max) {
        this(0.0, max);
    }

    public DecimalRangeWatcher(double min, double max) {
        setRange(min, max);
    }

    public void setRange(double min, double max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        double value;
        try {
            value = Double.parseDouble(s.toString());
        } catch (NumberFormatException e) {
            return;
        }
        if (value > max)
            s.replace(0, s.length(), toText(max));
        else if (value < min)
            s.replace(0, s.length(), toText(min));
    }

    private static String toText(double bound) {
        return BigDecimal.valueOf(bound).stripTrailingZeros().toPlainString();
    }
}
