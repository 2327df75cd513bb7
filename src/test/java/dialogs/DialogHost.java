package dialogs;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

/**
 * A bare host for the dialogs whose app hosts drag in whole screens: it hands each dialog to
 * {@link #setup}, then makes itself the listener, and records what comes back.
 */
public class DialogHost extends AppCompatActivity implements DialogResultListener {

    public interface Setup {
        void configure(DialogFragment dialog);
    }

    public Setup setup;
    public final List<String> results = new ArrayList<>();

    @Override
    public void configureDialog(DialogFragment dialog) {
        if (setup != null)
            setup.configure(dialog);
        ((BaseDialogFragment) dialog).setListener(this);
    }

    @Override
    public void onDialogClosed(DialogFragment dialog, int which) {
        results.add(dialog.getTag() + ":button" + which);
    }

    @Override
    public void onListItemClick(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {
        results.add(dialog.getTag() + ":item" + position);
    }
}
