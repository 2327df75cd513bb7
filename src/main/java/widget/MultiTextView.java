/*
 * Keeps nine text slots, each with a visibility flag, and paints them straight onto the canvas
 * without child views. Every setter marks its slot as used and then calls onChanged. That either
 * requests layout and a redraw or, while changes are suspended, only records that one is pending.
 * onMeasure sizes the view to the wider of the title and the sum of the visible second-line texts
 * plus their gaps. onDraw splits the actual width into equal cells and ellipsizes each text to its
 * cell. Colours come from the theme unless the view's attributes override them, and are resolved
 * per drawable state at draw time.
 */
package widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A light-weight view that shows several short texts (slots) in two lines: slot 0 is the title
 * line; the other slots in use share the second line in cells of equal width, the last cell
 * aligned to the right. A hidden slot takes no cell; a visible slot without text keeps its empty
 * cell, so rows with the same visible slots line up as columns.
 */
public class MultiTextView extends View {
    private static final int TEXT_COUNT = 9;

    private final CharSequence[] texts = new CharSequence[TEXT_COUNT];
    private final boolean[] visible = new boolean[TEXT_COUNT];
    /** Slots below this index have been written or shown; the others take no room. */
    private int usedCount;

    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private ColorStateList titleColor;
    private ColorStateList textColor;
    private final int cellGap;
    private final int lineGap;

    private boolean suspendChanges;
    private boolean changed;

    public MultiTextView(Context context) {
        this(context, null);
    }

    public MultiTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Gaps are 8dp between cells and 2dp between lines, rounded to whole pixels; at density
        // 2.5 that gives 20px and 5px.
        float density = getResources().getDisplayMetrics().density;
        cellGap = Math.round(8 * density);
        lineGap = Math.round(2 * density);

        float titleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        // Theme colours first; android:textSize and android:textColor of the view override the
        // title line, the second line follows its size.
        TypedArray theme = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        try {
            titleColor = theme.getColorStateList(0);
            textColor = theme.getColorStateList(1);
        } finally {
            theme.recycle();
        }
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize, android.R.attr.textColor}, defStyleAttr, 0);
        try {
            titleSize = a.getDimension(0, titleSize);
            if (a.hasValue(1)) {
                titleColor = a.getColorStateList(1);
            }
        } finally {
            a.recycle();
        }
        // Used when neither the theme nor the view's attributes supply a colour.
        if (titleColor == null) {
            titleColor = ColorStateList.valueOf(Color.BLACK);
        }
        if (textColor == null) {
            textColor = ColorStateList.valueOf(Color.DKGRAY);
        }
        titlePaint.setTextSize(titleSize);
        // The second line is 7/8 of the title size, so a 16sp title gives 14sp cells.
        textPaint.setTextSize(titleSize * 0.875f);

        // Every slot starts visible, so only the used count decides which slots get a cell.
        for (int i = 0; i < TEXT_COUNT; i++) {
            visible[i] = true;
        }
    }

    /**
     * @return the number of text slots.
     */
    public int getTextCount() {
        return TEXT_COUNT;
    }

    public CharSequence getText(int slot) {
        return texts[slot];
    }

    public void setText(CharSequence text, int slot) {
        texts[slot] = text;
        use(slot);
        onChanged();
    }

    public void setTextResource(int resId, int slot) {
        setText(getContext().getText(resId), slot);
    }

    /**
     * Sets slots 0, 1, ... to the given texts and clears the others.
     */
    public void setTexts(CharSequence... values) {
        // Values beyond the nine slots are dropped, and a null array clears every slot.
        int count = (values != null) ? Math.min(values.length, TEXT_COUNT) : 0;
        for (int i = 0; i < TEXT_COUNT; i++) {
            texts[i] = (i < count) ? values[i] : null;
        }
        // usedCount only ever grows. Calling setTexts with fewer values than before leaves the
        // earlier slots in use but empty, so their cells remain.
        if (count > 0) {
            use(count - 1);
        }
        onChanged();
    }

    /**
     * Only the texts are cleared; usedCount and visibility stay, so the cells remain in place,
     * empty.
     */
    public void clearTexts() {
        for (int i = 0; i < TEXT_COUNT; i++) {
            texts[i] = null;
        }
        onChanged();
    }

    /**
     * Hiding a slot does not lower usedCount; the hidden slot just loses its cell.
     */
    public void setTextVisible(boolean value, int slot) {
        visible[slot] = value;
        if (value) {
            use(slot);
        }
        onChanged();
    }

    public boolean isTextVisible(int slot) {
        return visible[slot];
    }

    /**
     * While suspended, changes are only collected; resuming applies them in one layout pass.
     */
    public void setSuspendChanges(boolean value) {
        // Resuming with a change pending runs onChanged once now; resuming with nothing pending
        // does nothing.
        suspendChanges = value;
        if (!value && changed) {
            onChanged();
        }
    }

    private void use(int slot) {
        if (slot >= usedCount) {
            usedCount = slot + 1;
        }
    }

    private void onChanged() {
        if (suspendChanges) {
            changed = true;
            return;
        }
        changed = false;
        requestLayout();
        invalidate();
    }

    private boolean hasTitle() {
        // Slot 0 counts as a title whenever any slot is used and slot 0 is visible, even if its
        // text is null, so an empty title still takes its line.
        return usedCount > 0 && visible[0];
    }

    private int cellCount() {
        int count = 0;
        for (int i = 1; i < usedCount; i++) {
            if (visible[i]) {
                count++;
            }
        }
        return count;
    }

    private static float measure(TextPaint paint, CharSequence text) {
        return (text != null) ? paint.measureText(text, 0, text.length()) : 0f;
    }

    private static int lineHeight(TextPaint paint) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Ascent is negative, so this is the full glyph height from ascent to descent, without
        // extra leading.
        return fm.descent - fm.ascent;
    }

    private int contentHeight() {
        boolean title = hasTitle();
        boolean line = cellCount() > 0;
        int height = 0;
        if (title) {
            height += lineHeight(titlePaint);
        }
        if (line) {
            height += lineHeight(textPaint);
        }
        if (title && line) {
            height += lineGap;
        }
        return height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = hasTitle() ? measure(titlePaint, texts[0]) : 0f;
        float line = 0f;
        int cells = 0;
        for (int i = 1; i < usedCount; i++) {
            if (visible[i]) {
                line += measure(textPaint, texts[i]);
                cells++;
            }
        }
        if (cells > 1) {
            // For example, three visible cells of 40, 60 and 30px with a 20px gap want 130 + 40 =
            // 170px.
            line += cellGap * (cells - 1);
        }
        int desiredWidth = (int) Math.ceil(Math.max(width, line)) + getPaddingLeft() + getPaddingRight();
        int desiredHeight = contentHeight() + getPaddingTop() + getPaddingBottom();
        desiredWidth = Math.max(desiredWidth, getSuggestedMinimumWidth());
        desiredHeight = Math.max(desiredHeight, getSuggestedMinimumHeight());
        // resolveSize keeps an exact size from the parent and caps the wanted size at an at-most
        // limit.
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A redraw is needed only for state-dependent colours; the colour itself is picked in
        // onDraw.
        if (titleColor.isStateful() || textColor.isStateful()) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int[] state = getDrawableState();
        titlePaint.setColor(titleColor.getColorForState(state, titleColor.getDefaultColor()));
        textPaint.setColor(textColor.getColorForState(state, textColor.getDefaultColor()));

        int left = getPaddingLeft();
        int width = getWidth() - left - getPaddingRight();
        if (width <= 0) {
            return;
        }
        // The two lines are centred vertically in the room left by the padding.
        int room = getHeight() - getPaddingTop() - getPaddingBottom();
        // When the view is shorter than its content, the offset is clamped to 0 and the content is
        // cut off at the bottom.
        int y = getPaddingTop() + Math.max(0, (room - contentHeight()) / 2);

        if (hasTitle()) {
            Paint.FontMetricsInt fm = titlePaint.getFontMetricsInt();
            // The baseline is the line's top minus the negative ascent.
            drawText(canvas, texts[0], titlePaint, left, width, y - fm.ascent, false);
            y += lineHeight(titlePaint) + lineGap;
        }

        int cells = cellCount();
        if (cells > 0) {
            Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
            // For example, a width of 300 with a 20px gap and three cells gives (300 - 40) / 3 ≈
            // 86.67px per cell, starting at 0, 106.67 and 213.33.
            float cellWidth = (width - cellGap * (cells - 1)) / (float) cells;
            int cell = 0;
            for (int i = 1; i < usedCount; i++) {
                if (!visible[i]) {
                    continue;
                }
                float x = left + cell * (cellWidth + cellGap);
                cell++;
                // Only the last of two or more cells is right-aligned; a single cell stays
                // left-aligned.
                drawText(canvas, texts[i], textPaint, x, cellWidth, y - fm.ascent, cells > 1 && cell == cells);
            }
        }
    }

    private static void drawText(Canvas canvas, CharSequence text, TextPaint paint, float x, float width, int baseline, boolean alignRight) {
        if (TextUtils.isEmpty(text) || width <= 0) {
            return;
        }
        // The text is ellipsized to the cell width before it is measured, so right-aligned text
        // ends exactly at the cell's right edge.
        CharSequence shown = TextUtils.ellipsize(text, paint, width, TextUtils.TruncateAt.END);
        float textWidth = paint.measureText(shown, 0, shown.length());
        float start = alignRight ? x + width - textWidth : x;
        canvas.drawText(shown, 0, shown.length(), start, baseline, paint);
    }
}
