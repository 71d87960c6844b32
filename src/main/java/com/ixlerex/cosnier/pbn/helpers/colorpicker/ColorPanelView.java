/*
 * Custom view that paints a swatch: a border-colored rectangle filling the padded area, a
 * checkerboard drawable inset by one pixel, then the current color over that same inset area, so
 * translucent colors show the checkerboard through. Both rectangles are built in onSizeChanged,
 * which must run before onDraw because onDraw uses them without null checks. Setters store the
 * color and invalidate to trigger a redraw.
 */
package com.ixlerex.cosnier.pbn.helpers.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ColorPanelView extends View {
    /**
     * Static, so every instance shares the density of the most recently constructed panel.
     */
    private static float density = 1f;

    private int borderColor = 0xFF6E6E6E;
    private int color = 0xFF000000;

    private Paint borderPaint;
    private Paint colorPaint;

    private RectF borderRect;
    private RectF colorRect;

    private CheckerboardDrawable checkerDrawable;

    public ColorPanelView(Context context) {
        this(context, null);
    }

    public ColorPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        borderPaint = new Paint();
        colorPaint = new Paint();

        density = getContext().getResources().getDisplayMetrics().density;
    }

    private void updateBounds() {
        // Insetting by one pixel on each side leaves a one-pixel ring of the border rectangle
        // visible around the color.
        final float left = borderRect.left + 1;
        final float top = borderRect.top + 1;
        final float bottom = borderRect.bottom - 1;
        final float right = borderRect.right - 1;

        colorRect = new RectF(left, top, right, bottom);

        // The drawable gets 5 dp converted to pixels and is bounded to the inset color area.
        checkerDrawable = new CheckerboardDrawable((int)(5 * density));
        checkerDrawable.setBounds(Math.round(colorRect.left), Math.round(colorRect.top), Math.round(colorRect.right), Math.round(colorRect.bottom));
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing order matters: border first, then checkerboard, then color on top, so the fill
        // covers the checkerboard unless it is translucent.
        borderPaint.setColor(borderColor);
        canvas.drawRect(borderRect, borderPaint);

        if (checkerDrawable != null) {
            checkerDrawable.draw(canvas);
        }

        colorPaint.setColor(color);
        canvas.drawRect(colorRect, colorPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken as-is in every mode, so the panel fills whatever size the
        // parent offers.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        borderRect = new RectF();
        // The border rectangle is the view's bounds minus padding, recomputed on every size change
        // before the color area is derived from it.
        borderRect.left = getPaddingLeft();
        borderRect.right = w - getPaddingRight();
        borderRect.top = getPaddingTop();
        borderRect.bottom = h - getPaddingBottom();

        updateBounds();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }
}
