/*
 * Draws a coloured tag: a rounded rectangle in the label colour with the title in white, painted
 * into an offscreen bitmap and then copied to the view canvas. The width follows the measured
 * title plus inner paddings, and the height is derived from the text size. The path is rebuilt
 * whenever the title changes, and the bitmap is recreated on every size change. setLabelData
 * copies a Label's name, colour, read-only flag and id into the view.
 */
package com.normebex.labeled.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.normebex.labeled.R;
import com.normebex.labeled.model.Label;

public class ColoredLabelView extends View {
    private String title = "Placeholder";
    private int color = Color.BLACK;
    /**
     * Stays -1 until setLabelId or setLabelData assigns a label id.
     */
    private int labelId = -1;
    private boolean readonly = false;

    private Paint fillPaint;
    private Paint clearPaint;
    private Paint textPaint;
    private Path labelPath;
    private CornerPathEffect cornerEffect;
    private Canvas bufferCanvas;
    private Bitmap buffer;

    // Sizes in dp, converted to pixels in init()
    private float endPadding = 8f;
    private float startPadding = 8f;
    private float textSize = 12f;
    /**
     * Set in init from the pixel text size.
     */
    private float labelHeight;

    private float spacing = 5.5f;
    /**
     * Added to the measured width only; the drawn path doesn't include it.
     */
    private float extraWidth = 0f;

    public ColoredLabelView(Context context) {
        super(context);
        init(context);
    }

    public ColoredLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Red is the default color. A missing title keeps the placeholder.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ColoredLabelView, 0, 0);
        try {
            title = ta.hasValue(R.styleable.ColoredLabelView_labelTitle) ? ta.getString(R.styleable.ColoredLabelView_labelTitle) : title;
            color = ta.getColor(R.styleable.ColoredLabelView_labelTitleColor, ContextCompat.getColor(getContext(), R.color.Red));
        } finally {
            ta.recycle();
        }

        // init runs after the attributes are read, so fillPaint gets the styled colour and the
        // path is sized for the styled title.
        init(context);
    }

    private void updatePath() {
        // Builds a rectangle from the top-left padding corner, as wide as the title plus both
        // inner paddings and labelHeight tall; the fill paint's corner effect rounds it when
        // drawn.
        float textWidth = measureTitleWidth();

        float startX = getPaddingLeft();
        float startY = getPaddingTop();

        labelPath.reset();
        labelPath.moveTo(startX, startY);
        labelPath.lineTo(startX + textWidth + startPadding + endPadding, startY);
        labelPath.lineTo(textWidth + startX + startPadding + endPadding, startY + labelHeight);
        labelPath.lineTo(startX, startY + labelHeight);
        labelPath.close();
    }

    private void init(Context context) {
        // Each dp value is converted to pixels and truncated. At density 2, text of 12 dp becomes
        // 24 px and labelHeight becomes (int)(24 + 24/1.4) = 41.
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics());
        endPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, endPadding, getResources().getDisplayMetrics());
        startPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, startPadding, getResources().getDisplayMetrics());
        spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing, getResources().getDisplayMetrics());
        extraWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, extraWidth, getResources().getDisplayMetrics());
        labelHeight = (int) (textSize + textSize / 1.4f);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(color);

        cornerEffect = new CornerPathEffect(22);
        fillPaint.setPathEffect(cornerEffect);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);

        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setAntiAlias(true);
        clearPaint.setAlpha(255);
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Elevation here is in pixels.
        setElevation(10f);

        labelPath = new Path();
        // Must come after textPaint is set up, because the path width depends on the measured
        // title.
        updatePath();
    }

    private float measureTitleWidth() {
        return textPaint.measureText(title, 0, title.length());
    }

    public int getColor() {
        return color;
    }

    public int getLabelId() {
        return labelId;
    }

    public boolean getReadonly() {
        return readonly;
    }

    public String getTitle() {
        return title;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float textHeight = textPaint.getTextSize();

        float x = getPaddingLeft();
        float y = getPaddingTop();

        // The buffer is reused across frames, so it is cleared before each redraw.
        bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        bufferCanvas.drawPath(labelPath, fillPaint);

        // Baseline example: with labelHeight 41 and text size 24, the baseline sits 41 - 17/1.3,
        // about 27.9 px, below the top padding.
        bufferCanvas.drawText(title, 0, title.length(), x + startPadding, y + labelHeight - (labelHeight - textHeight) / 1.3f, textPaint);

        // Relies on onSizeChanged having created buffer and bufferCanvas, which happens during
        // layout before the first draw.
        canvas.drawBitmap(buffer, 0f, 0f, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are ignored. A 60 px title with 16 px inner paddings and no
        // extraWidth measures 92 px wide plus the view's padding; the height is labelHeight plus
        // the vertical padding.
        int measuredWidth = 0;
        int measuredHeight = 0;

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        measuredWidth += (int) startPadding;
        measuredWidth += (int) measureTitleWidth();
        measuredWidth += (int) endPadding;
        measuredWidth += (int) extraWidth;

        measuredWidth += getPaddingLeft();
        measuredWidth += getPaddingRight();

        measuredHeight += (int) labelHeight;
        measuredHeight += getPaddingTop();
        measuredHeight += getPaddingBottom();

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // A new ARGB_8888 bitmap the full size of the view is made on every size change.
        buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        buffer.eraseColor(Color.TRANSPARENT);
        bufferCanvas = new Canvas(buffer);

        super.onSizeChanged(w, h, oldW, oldH);
    }

    /**
     * Only the fill paint changes, since the size doesn't depend on the colour.
     */
    public void setColor(int color) {
        this.color = color;
        fillPaint.setColor(color);
        invalidate();
        requestLayout();
    }

    public void setLabelData(Label label) {
        // The title goes first so the path and layout follow the new name.
        setTitle(label.getName());
        setColor(label.getColor());
        setReadonly(label.isReadonly());
        setLabelId(label.getId());
    }

    public void setLabelId(int labelId) {
        this.labelId = labelId;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    /**
     * The width depends on the title, so the path is rebuilt and a new layout is requested.
     */
    public void setTitle(String title) {
        this.title = title;
        updatePath();
        invalidate();
        requestLayout();
    }
}
