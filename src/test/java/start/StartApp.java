/*
 * Starts the app's launcher activity under Robolectric and records what it shows. It writes the
 * visible texts to target/start-screen.txt and a 480×800 drawing of the window to
 * target/start-screen.png. The text file is written even when the manifest has no launcher
 * activity, and the same text is also printed to standard output.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The app's start under Robolectric, its host: the manifest's Application and launcher activity.
 * Writes what the screen shows to target/start-screen.txt (visible texts) and target/start-screen.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        StringBuilder out = new StringBuilder("Application: " + app.getClass().getName() + "\n");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Returns null when no activity in the app's own package answers MAIN with the LAUNCHER
        // category.
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        if (info == null) {
            out.append("No launcher activity in the manifest yet\n");
        } else {
            // asSubclass throws ClassCastException if the named class does not extend Activity.
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
            // Runs work posted during setup, so the texts dumped next are the ones shown after the
            // first layout passes.
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            out.append("Activity: ").append(type.getName()).append('\n');
            // Walks the window's decor view; nested texts are indented two spaces for each view
            // level.
            dump(root, out, "");
            // Measure and layout with an exact 480×800 size must come before draw; without them
            // the views keep a zero size and nothing is drawn.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target folder must already exist, or the stream's constructor throws
            // FileNotFoundException.
            try (FileOutputStream png = new FileOutputStream(new File("target", "start-screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
        }
        try (PrintWriter text = new PrintWriter(new File("target", "start-screen.txt"), "UTF-8")) {
            text.print(out);
        }
        System.out.print(out);
    }

    /**
     * A view that is not VISIBLE is skipped together with everything inside it; empty texts are
     * left out.
     */
    private static void dump(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(indent).append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                dump(((ViewGroup) view).getChildAt(i), out, indent + "  ");
    }
}
