package text;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Locale;

/**
 * Formats a licence key as it is typed: hexadecimal digits only, upper case, in groups of four
 * joined by '-' (e.g. "1A2B-3C4D-..."). Other characters are dropped.
 */
public class SerialWatcher implements TextWatcher {

    private boolean formatting;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) return;
        String digits = s.toString().replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
        StringBuilder formatted = new StringBuilder(digits.length() + digits.length() / 4);
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && i % 4 == 0) formatted.append('-');
            formatted.append(digits.charAt(i));
        }
        if (formatted.toString().contentEquals(s)) return;
        formatting = true;
        s.replace(0, s.length(), formatted);
        formatting = false;
    }
}
