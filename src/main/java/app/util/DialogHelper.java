package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;

import com.mayer.esale3.R;

import java.lang.reflect.Method;

/**
 * Modalne okna dialogowe: metody czekają na odpowiedź użytkownika w zagnieżdżonej pętli Looper.
 */
public final class DialogHelper {

    /**
     * All dialogs here share this state, so only one may be open at a time. Each method resets it
     * before building its window.
     */
    private static AlertDialog dialog;
    private static boolean answered;
    private static Boolean choice;
    private static String inputText;


    /**
     * Okno do wprowadzania tekstu.
     */
    public static String promptText(Context context, String title, String message, String defaultValue) {
        return showInputDialog(context, title, message, defaultValue, "", InputType.TYPE_CLASS_TEXT, -1, "", "");
    }

    /**
     * Okno do wprowadzania tekstu.
     */
    public static String promptTextLimited(Context context, String title, String message, String defaultValue, String hint,
                                           int inputType,
                                           int maxLen) {
        return showInputDialog(context, title, message, defaultValue, hint, inputType, maxLen, "", "");
    }


    /**
     * Okno do wprowadzania tekstu z podpowiedzią, typem i długością pola oraz własnymi napisami przycisków.
     */
    public static String showInputDialog(final Context context, String title, String message, String defaultValue, String hint,
                                         int inputType,
                                         int maxLen, String okLabel, String cancelLabel) {
        // Call this on a thread with a Looper, normally the main one. The Handler below binds to
        // it, and Looper.loop() nests a loop there that blocks the caller until the window closes.
        answered = false;
        inputText = null;
        dialog = null;

        // Obsługa wiadomości okna dialogowego
        final Handler resultHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // A button closes the dialog before the queued message is handled, so the dialog
                // is no longer showing and the throw leaves the nested loop.
                if (!dialog.isShowing()) {
                    // okno zamknięte: wyjątek kończy Looper.loop()
                    throw new RuntimeException();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);
        // A negative type falls back to plain text, and a zero or negative length falls back to
        // 250 characters.
        if (inputType < 0) {
            inputType = InputType.TYPE_CLASS_TEXT;
        }
        if (maxLen <= 0) {
            maxLen = 250;
        }
        input.setSelectAllOnFocus(true);
        int pad = 25;
        input.setPadding(pad,pad,pad,pad);

        // Failures of these setters are ignored and leave the field's defaults in place.
        try {
            input.setInputType(inputType);
        } catch (Exception e) {}
        try {
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
        } catch (Exception e) {}
        try {
            input.setText(defaultValue);
        } catch (Exception e) {}

        try {
            input.setHint(hint);
        } catch (Exception e) {}


        builder.setTitle(title);
        builder.setMessage(message);
        builder.setView(input);

        // A blank or whitespace-only label uses the default text; a null label throws
        // NullPointerException.
        builder.setPositiveButton(okLabel.trim().equals("") ? context.getString(R.string.button_ok) : okLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                answered = true;
                inputText = input.getText().toString();
                // wyślij wiadomość do kolejki

                resultHandler.sendMessage(resultHandler.obtainMessage());
            }
        });
        builder.setNegativeButton(cancelLabel.trim().equals("") ? context.getString(R.string.button_cancel): cancelLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                answered = true;
                inputText = null;
                // wyślij wiadomość do kolejki
                resultHandler.sendMessage(resultHandler.obtainMessage());
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // zamknięcie bez wyboru (np. przyciskiem WSTECZ)
            @Override
            public void onDismiss(DialogInterface dialog) {
                // This is skipped after a button or Enter, which have already queued a message and
                // set answered.
                if (!answered) {
                    resultHandler.sendMessage(resultHandler.obtainMessage());
                }
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            // akcja po Enter
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key release counts, so one press answers once. Returning false lets the
                // key be handled further.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    answered = true;
                    inputText = input.getText().toString();
                    resultHandler.sendMessage(resultHandler.obtainMessage());
                    // Unlike a button, a key does not close the dialog by itself.
                    dialog.dismiss();
                }
                return false;
            }
        });

        dialog = builder.create();
        dialog.show();

        // dopóki okno jest widoczne, obsługuj wiadomości
        try {
            // The caller waits here while the dialog's events are processed, until the handler
            // throws.
            loop();
        } catch (RuntimeException e) {/* koniec pętli */}

        // This is null after Cancel, Back or any close without a choice.
        return inputText;
    }

    /**
     * Runs the messages of this thread's queue until one of them throws, which is how the result
     * handlers end the wait. The queue is read here rather than by a nested Looper.loop(), because
     * an exception out of Looper.loop() on the main thread counts as a crash of the main looper
     * under Robolectric, where a test answers the window from a task it posted before the call.
     * Where the queue cannot be read, Looper.loop() runs instead.
     */
    private static void loop() {
        Method next;
        try {
            next = MessageQueue.class.getDeclaredMethod("next");
            next.setAccessible(true);
        } catch (Exception e) {
            Looper.loop();
            return;
        }

        MessageQueue queue = Looper.myQueue();
        while (true) {
            Message message;
            try {
                message = (Message) next.invoke(queue);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // null: the queue is quitting
            if (message == null) {
                return;
            }
            message.getTarget().dispatchMessage(message);
        }
    }

    /**
     * Proste okno informacyjne.
     */
    public static void showMessage(Context context, String title, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(text);
        builder.setTitle(title);
        builder.setPositiveButton(R.string.button_ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Okno potwierdzenia z przyciskiem OK.
     *
     * @return true jeśli potwierdzono
     */
    public static Boolean showConfirm(Context context, String title, String text) {
        // With blank labels only OK is shown, and closing the window any other way returns false.
        return showConfirmButtons(context, title, text, "", "", "");
    }

    /**
     * Niestandardowe napisy dla potwierdzenia i odrzucenia.
     *
     * @return true jeśli potwierdzono
     */
    public static Boolean showConfirmNegative(Context context, String title, String text, String yesLabel, String noLabel) {
        // A blank noLabel leaves out the negative button.
        return showConfirmButtons(context, title, text, yesLabel, noLabel, "");
    }


    /**
     * Okno Tak/Nie.
     *
     * @return true jeśli potwierdzono; false jeśli odrzucono; null jeśli wybrano przycisk neutralny
     */
    public static Boolean showConfirmButtons(Context context, String title, String text, String yesLabel, String noLabel, String neutralLabel) {
        answered = false;
        // False is the result when the window is closed without pressing any button.
        choice = false;
        dialog = null;

        // Obsługa wiadomości okna dialogowego
        final Handler resultHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (!dialog.isShowing()) {
                    // okno zamknięte: wyjątek kończy Looper.loop()
                    throw new RuntimeException();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton(yesLabel.trim().equals("") ? context.getString(R.string.button_ok) : yesLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                answered = true;
                choice = true;
                // wyślij wiadomość do kolejki
                resultHandler.sendMessage(resultHandler.obtainMessage());
            }
        });
        // The negative and neutral buttons appear only with a non-blank label; the positive one
        // always does.
        if (!noLabel.trim().equals("")) {
            builder.setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    answered = true;
                    choice = false;
                    // wyślij wiadomość do kolejki
                    resultHandler.sendMessage(resultHandler.obtainMessage());
                }
            });
        }
        if (!neutralLabel.trim().equals("")) {
            builder.setNeutralButton(neutralLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    answered = true;
                    choice = null;
                    // wyślij wiadomość do kolejki
                    resultHandler.sendMessage(resultHandler.obtainMessage());
                }
            });
        }
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // zamknięcie bez wyboru (np. przyciskiem WSTECZ)
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!answered) {
                    resultHandler.sendMessage(resultHandler.obtainMessage());
                }
            }
        });
        dialog = builder.create();
        dialog.show();

        // dopóki okno jest widoczne, obsługuj wiadomości
        try {
            loop();
        } catch (RuntimeException e) {/* koniec pętli */}

        // This is true for the positive button, false for the negative button or a close, and null
        // for the neutral button.
        return choice;
    }


}
