/*
 * Captures a handwritten signature for a type and name passed as the "Type" and "Name" arguments
 * and stores it as a JPEG at photos/<safe database name>/<type>/<encoded name>.sgn.jpg in the
 * app's external files directory. onCreateView builds that file, shows an existing one as the
 * background of a SignatureView, and keeps Save disabled until the user touches the drawing area.
 * Save renders the whole container into a bitmap, writes it to the same file, reports
 * BUTTON_POSITIVE and dismisses; Clear wipes the strokes and deletes the file. hasSignature
 * rebuilds the same path, so both must change together.
 */
package dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mayer.esale3.R;

import data.AppDatabase;
import files.CompanyNames;
import files.FileNameEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("unused")
public final class SignatureDialog extends BaseDialogFragment implements View.OnClickListener {
    private SignatureView signatureView;
    private LinearLayout container;
    private Button clearButton, saveButton, cancelButton;
    /**
     * Created on the first save from the container's size and reused afterwards.
     */
    private Bitmap signatureBitmap;
    private File signatureFile;
    private String signatureName, signatureType;
    private String baseDirectory = Environment.getExternalStorageDirectory().getPath() + "/DigitSign/";
    private String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
    /**
     * Starts as a timestamped name under baseDirectory, but onCreateView replaces it with
     * signatureFile's path, so saves go to the signature file.
     */
    private String filePath = baseDirectory + timestamp + ".jpg";

    public SignatureDialog() {
    }

    /**
     * Checks for the file without opening the dialog; type and name are trimmed and encoded as in
     * onCreateView, so a type " X " and "X" lead to the same folder.
     */
    public static boolean hasSignature(@NonNull Context context, @NonNull String type,
                                       @NonNull String name) {
        File folder = context.getExternalFilesDir("photos/"
                + CompanyNames.safeName(AppDatabase.getInstance().getDatabaseName())
                + "/" + type.trim());
        File file = new File(folder, FileNameEncoder.encode(name.trim()) + ".sgn.jpg");
        return file.exists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments bundle must be set with both keys; a missing bundle or value fails here.
        Bundle arguments = getArguments();
        signatureType = arguments.getString("Type");
        signatureName = arguments.getString("Name");
        View view = inflater.inflate(R.layout.dialog_signature, container, false);
        File folder = getContext().getExternalFilesDir("photos/"
                + CompanyNames.safeName(AppDatabase.getInstance().getDatabaseName())
                + "/" + signatureType.trim());
        signatureFile = new File(folder, FileNameEncoder.encode(signatureName.trim()) + ".sgn.jpg");
        filePath = signatureFile.getPath();
        this.container = view.findViewById(R.id.linearLayout);
        signatureView = new SignatureView(getContext(), null);
        signatureView.setBackgroundColor(Color.WHITE);
        // An existing signature becomes the view's background so new strokes draw over it and a
        // later save includes both; if an exception is thrown while reading, the view keeps its
        // white background.
        if (signatureFile.exists()) {
            try {
                InputStream stream = new FileInputStream(filePath);
                Bitmap image = BitmapFactory.decodeStream(stream);
                BitmapDrawable background = new BitmapDrawable(getContext().getResources(), image);
                signatureView.setBackground(background);
                signatureView.invalidate();
                this.container.invalidate();
            } catch (Exception e) {
                e.getMessage();
            }
        }
        this.container.addView(signatureView);
        clearButton = view.findViewById(R.id.clear);
        saveButton = view.findViewById(R.id.getsign);
        // Save stays disabled until onTouchEvent sees a touch, so an untouched dialog cannot
        // overwrite the file.
        saveButton.setEnabled(false);
        cancelButton = view.findViewById(R.id.cancel);
        clearButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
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

        clearButton.setOnClickListener(null);
        saveButton.setOnClickListener(null);
        cancelButton.setOnClickListener(null);

        clearButton = null;
        saveButton = null;
        cancelButton = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                // Cancel reports BUTTON_NEGATIVE when there is a listener and closes the dialog
                // either way.
                if (listener != null) {
                    listener.onDialogClosed(this, DialogInterface.BUTTON_NEGATIVE);
                }
                dismiss();
                break;
            case R.id.clear:
                // Clearing also deletes the stored file, so hasSignature turns false even if the
                // dialog is then cancelled.
                signatureView.clear();
                if (signatureFile.exists()) {
                    signatureFile.delete();
                }
                saveButton.setEnabled(false);
                break;
            case R.id.getsign:
                v.setDrawingCacheEnabled(true);
                // On a failed write saveToFile has already shown the error, and the dialog stays
                // open for another try.
                if (!signatureView.saveToFile(v, filePath)) {
                    break;
                }
                if (listener != null) {
                    listener.onDialogClosed(this, DialogInterface.BUTTON_POSITIVE);
                }
                dismiss();
                break;
        }
    }

    public class SignatureView extends View {
        /**
         * Dirty rectangle of the latest move, used to redraw only the area the stroke touched.
         */
        private final RectF bounds = new RectF();
        private float lastX;
        private float lastY;
        private Paint paint;
        private Path path;

        public SignatureView(Context baseContext, AttributeSet atributSet) {
            super(baseContext, atributSet);
            paint = new Paint();
            path = new Path();
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(5F);
        }

        /**
         * Grows bounds to include a point; one side per axis is enough because resetBounds leaves
         * left <= right and top <= bottom.
         */
        private void expandBounds(float x, float y) {
            if (x < bounds.left) {
                bounds.left = x;
            } else if (x > bounds.right) {
                bounds.right = x;
            }

            if (y < bounds.top) {
                bounds.top = y;
            } else if (y > bounds.bottom) {
                bounds.bottom = y;
            }
        }

        /**
         * Starts the dirty rectangle from the segment between the previous point and the current
         * one.
         */
        private void resetBounds(float x, float y) {
            bounds.left = Math.min(this.lastX, x);
            bounds.right = Math.max(this.lastX, x);
            bounds.top = Math.min(this.lastY, y);
            bounds.bottom = Math.max(this.lastY, y);
        }

        public void clear() {
            path.reset();
            // Resetting the background to white also drops a loaded signature image, so a later
            // save holds only new strokes.
            SignatureDialog.this.signatureView.setBackgroundColor(Color.WHITE);
            invalidate();
        }

        /**
         * Renders the whole container, background image included, not just the path. The bitmap is
         * sized from the container once and reused for later saves. RGB_565 has no alpha, so the
         * JPEG comes out opaque. Returns whether the file was written.
         */
        public boolean saveToFile(View view, String filePath) {
            if (signatureBitmap == null) {
                signatureBitmap = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.RGB_565);
            }

            Canvas canvas = new Canvas(signatureBitmap);

            try {
                FileOutputStream output = new FileOutputStream(filePath);
                container.draw(canvas);
                signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
                output.flush();
                output.close();
                Toast.makeText(getContext(), R.string.toast_signature_saved, Toast.LENGTH_SHORT).show();
                return true;
            } catch (Exception e) {
                Toast.makeText(getContext(), e.toString(), Toast.LENGTH_LONG).show();
                return false;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Only the path is drawn here; the white or loaded background is painted by View
            // before onDraw runs.
            canvas.drawPath(path, paint);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float eventX = event.getX();
            float eventY = event.getY();
            // Every touch event, handled or not, enables Save.
            saveButton.setEnabled(true);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new stroke starts at the touch point without joining the previous one.
                    path.moveTo(eventX, eventY);
                    lastX = eventX;
                    lastY = eventY;
                    break;
                case MotionEvent.ACTION_MOVE:
                // Historical points batched into one event are added in order so fast strokes stay
                // smooth, and each one widens the dirty rectangle.
                case MotionEvent.ACTION_UP:
                    resetBounds(eventX, eventY);
                    final int historySize = event.getHistorySize();
                    for (int i = 0; i < historySize; i++) {
                        float historicalX = event.getHistoricalX(i);
                        float historicalY = event.getHistoricalY(i);
                        expandBounds(historicalX, historicalY);
                        path.lineTo(historicalX, historicalY);
                    }
                    path.lineTo(eventX, eventY);
                    // The redraw area is widened by half the stroke width on each side; bounds 10
                    // to 40 with stroke width 5 give 7.5 and 42.5, truncated to 7 and 42.
                    invalidate((int) (bounds.left - paint.getStrokeWidth() / 2F),
                            (int) (bounds.top - paint.getStrokeWidth() / 2F),
                            (int) (bounds.right + paint.getStrokeWidth() / 2F),
                            (int) (bounds.bottom + paint.getStrokeWidth() / 2F));
                    lastX = eventX;
                    lastY = eventY;
                    return true;
                default:
                    // Other actions, such as a cancel, are not consumed.
                    return false;
            }
            // Returning true for ACTION_DOWN is what makes the view receive the following move and
            // up events.
            return true;
        }
    }
}
