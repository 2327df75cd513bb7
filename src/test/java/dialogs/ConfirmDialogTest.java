/*
 * Checks that ConfirmDialog buttons reach their host by clicking them in the dialog's own view,
 * with AboutFragment hosted in FragmentHostActivity. offerUpdate sends the update-found broadcast
 * synchronously, idles the looper and finds the dialog by tag in the fragment's child fragment
 * manager. The yes and no tests then look for a download service start and for the dialog's
 * removal. The last test gives DialogHost a setup hook for two dialogs and checks that only a
 * cancel on the one with a default button produces a result.
 */
package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.mayer.esale3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import activities.FragmentHostActivity;
import app.ui.AboutFragment;
import testing.TestSupport;

/**
 * A confirm dialog's buttons reach its host: the About screen's update offer, whose "yes" starts
 * the download. Cancelling reports the default button, where one is set.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    private FragmentHostActivity activity;
    /**
     * Found by the tag passed in the intent; the update dialog is looked for in its child fragment
     * manager.
     */
    private Fragment about;

    @Before
    public void setUp() {
        TestSupport.reset();
        // The extras name the fragment class and the tag it is added under.
        Intent intent = new Intent(TestSupport.context(), FragmentHostActivity.class)
                .putExtra("com.mayer.esale3.extra.FRAGMENT_NAME", AboutFragment.class.getName())
                .putExtra("com.mayer.esale3.extra.FRAGMENT_TAG", "fragment:preference");
        activity = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
        about = activity.getSupportFragmentManager().findFragmentByTag("fragment:preference");
    }

    private ConfirmDialog offerUpdate() {
        // sendBroadcastSync delivers to the fragment's receiver at once, and the idle that follows
        // lets the dialog's fragment transaction run.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(
                new Intent("esale.intent.action.update.UPDATE_FOUND")
                        .putExtra("esale.intent.extra.VERSION", "9.9.9")
                        .putExtra("esale.intent.extra.URI", Uri.parse("http://127.0.0.1:1/app.apk")));
        TestSupport.idle();
        return (ConfirmDialog) about.getChildFragmentManager().findFragmentByTag("dialog:update-found");
    }

    @Test
    public void yesReachesTheHostAndStartsTheDownload() {
        ConfirmDialog dialog = offerUpdate();
        View view = dialog.getView();
        // The offered version must appear in the message.
        assertTrue(((TextView) view.findViewById(R.id.txtField1)).getText().toString().contains("9.9.9"));
        // A button given no text is not shown.
        assertEquals(View.GONE, view.findViewById(R.id.button3).getVisibility());

        // button1 is yes; the idle after the click lets the dialog's callback and its dismissal
        // run.
        view.findViewById(R.id.button1).performClick();
        TestSupport.idle();

        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("esale.intent.action.update.DOWNLOAD", started.getAction());
        // The download is started with the broadcast's URI as its data.
        assertEquals(Uri.parse("http://127.0.0.1:1/app.apk"), started.getData());
        assertNull(about.getChildFragmentManager().findFragmentByTag("dialog:update-found"));
    }

    @Test
    public void noClosesWithoutDownload() {
        // button2 is no.
        offerUpdate().getView().findViewById(R.id.button2).performClick();
        TestSupport.idle();

        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertNull(about.getChildFragmentManager().findFragmentByTag("dialog:update-found"));
    }

    @Test
    public void cancellingReportsTheDefaultButtonOnly() {
        DialogHost host = Robolectric.buildActivity(DialogHost.class).setup().get();
        // The hook runs for each dialog shown in DialogHost and sets a default button only for the
        // photoRemove tag.
        host.setup = d -> {
            // As the document screen's photo removal question.
            ConfirmDialog dialog = (ConfirmDialog) d;
            dialog.setPositiveButton(R.string.button_yes);
            dialog.setNegativeButton(R.string.button_no);
            if (d.getTag().equals("dialog:photoRemove"))
                dialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
        };
        ConfirmDialog plain = new ConfirmDialog();
        plain.show(host.getSupportFragmentManager(), "dialog:plain");
        TestSupport.idle();
        // The plain dialog has no default button, so cancelling it must add nothing to results.
        plain.getDialog().cancel();
        TestSupport.idle();
        ConfirmDialog photo = new ConfirmDialog();
        photo.show(host.getSupportFragmentManager(), "dialog:photoRemove");
        TestSupport.idle();
        photo.getDialog().cancel();
        TestSupport.idle();

        // BUTTON_NEGATIVE is -2, so the only entry is dialog:photoRemove:button-2.
        assertEquals(Collections.singletonList("dialog:photoRemove:button" + DialogInterface.BUTTON_NEGATIVE), host.results);
    }
}
