package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;

import files.CompanyNames;
import files.FileNameEncoder;
import testing.TestSupport;

/**
 * A signature drawn in the signature dialog is saved as the document's JPEG, where the printout
 * and the document checks look for it; Clear deletes a stored one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureDialogTest {

    private DialogHost host;
    private SignatureDialog dialog;
    private File file;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.db();
        host = Robolectric.buildActivity(DialogHost.class).setup().get();
        // As the document screen sets it up.
        host.setup = d -> ((SignatureDialog) d).setTitle(R.string.title_signature);
        Bundle args = new Bundle();
        args.putString("Type", "document");
        args.putString("Name", "FV.12");
        dialog = new SignatureDialog();
        dialog.setArguments(args);
        file = new File(TestSupport.context().getExternalFilesDir("photos/"
                + CompanyNames.safeName(TestSupport.db().getDatabaseName()) + "/document"),
                FileNameEncoder.encode("FV.12") + ".sgn.jpg");
    }

    private View show() {
        dialog.show(host.getSupportFragmentManager(), "dialog:signature");
        TestSupport.idle();
        return dialog.getView();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void drawnSignatureIsSavedToTheDocumentsFile() throws Exception {
        View root = show();
        View save = root.findViewById(R.id.getsign);
        View pad = ((ViewGroup) root.findViewById(R.id.linearLayout)).getChildAt(0);
        assertFalse(save.isEnabled());

        touch(pad, MotionEvent.ACTION_DOWN, 10, 20);
        touch(pad, MotionEvent.ACTION_MOVE, 60, 20);
        touch(pad, MotionEvent.ACTION_UP, 110, 20);
        assertTrue(save.isEnabled());
        save.performClick();
        TestSupport.idle();

        assertTrue(SignatureDialog.hasSignature(TestSupport.context(), "document", "FV.12"));
        Bitmap image;
        try (FileInputStream in = new FileInputStream(file)) {
            image = BitmapFactory.decodeStream(in);
        }
        assertTrue(Color.red(image.getPixel(60, 20)) < 100);
        assertTrue(Color.red(image.getPixel(60, 60)) > 200);
        assertEquals(Collections.singletonList("dialog:signature:button" + DialogInterface.BUTTON_POSITIVE), host.results);
        assertNull(host.getSupportFragmentManager().findFragmentByTag("dialog:signature"));
    }

    @Test
    public void signatureThatCannotBeWrittenKeepsTheDialogOpen() {
        assertTrue(file.mkdirs());
        View root = show();
        View pad = ((ViewGroup) root.findViewById(R.id.linearLayout)).getChildAt(0);
        touch(pad, MotionEvent.ACTION_DOWN, 10, 20);
        touch(pad, MotionEvent.ACTION_UP, 110, 20);

        root.findViewById(R.id.getsign).performClick();
        TestSupport.idle();

        assertTrue(host.results.isEmpty());
        assertTrue(dialog.isAdded());
    }

    @Test
    public void clearDeletesTheStoredSignature() throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        View root = show();

        root.findViewById(R.id.clear).performClick();

        assertFalse(file.exists());
        assertFalse(root.findViewById(R.id.getsign).isEnabled());
    }
}
