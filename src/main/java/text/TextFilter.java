package text;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Removes the given characters from the text it watches, e.g. tabs and line breaks from one-line
 * fields.
 */
public class TextFilter implements TextWatcher {

    private final CharSequence characters;

    public TextFilter(CharSequence characters) {
        this.characters = characters;
    }

    /**
     * Deletes every character of text that occurs in characters; null or empty characters change
     * nothing.
     */
    public static void apply(Editable text, CharSequence characters) {
        if (text == null || characters == null || characters.length() == 0) return;
        // A deletion calls the watchers again, which may shorten the text further.
        for (int i = text.length() - 1; i >= 0; i--) {
            if (i < text.length() && indexOf(characters, text.charAt(i)) >= 0) text.delete(i, i + 1);
        }
    }

    private static int indexOf(CharSequence characters, char c) {
        for (int i = 0; i < characters.length(); i++)
            if (characters.charAt(i) == c) return i;
        return -1;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        apply(s, characters);
    }
}
