package com.ixlerex.cosnier.pbn.helpers.colorpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Opaque colour picker: a saturation (left to right) / value (top to bottom) square with a hue bar
 * on its right. The square is drawn as a white-to-hue gradient covered by a transparent-to-black
 * one, so no ComposeShader is needed.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private static final int TRACK_NONE = 0;
    private static final int TRACK_SQUARE = 1;
    private static final int TRACK_HUE = 2;

    private static final int[] HUE_COLORS = {
            0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000
    };

    /**
     * Hue in degrees, saturation and value in 0..1.
     */
    private final float[] hsv = {0f, 1f, 1f};

    private OnColorChangedListener listener;
    private int tracking = TRACK_NONE;

    private float density = 1f;
    private float markerRadius;

    private final Paint satPaint = new Paint();
    private final Paint valPaint = new Paint();
    private final Paint huePaint = new Paint();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private RectF squareRect;
    private RectF hueRect;
    /**
     * Hue the saturation shader was built for; it is rebuilt when the hue changes.
     */
    private float shaderHue = -1f;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        density = getResources().getDisplayMetrics().density;
        markerRadius = 6 * density;
        markerPaint.setStyle(Paint.Style.STROKE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the colour without calling the listener. Alpha is ignored.
     */
    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = widthMode == MeasureSpec.UNSPECIFIED ? (int) (240 * density) : MeasureSpec.getSize(widthMeasureSpec);
        int height;
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            height = (int) (width * 0.75f);
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, heightSize);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Insets leave room for the markers, which are centred on the edges at the extremes.
        float inset = markerRadius + 2 * density;
        float left = getPaddingLeft() + inset;
        float top = getPaddingTop() + inset;
        float right = w - getPaddingRight() - inset;
        float bottom = h - getPaddingBottom() - inset;
        float hueWidth = 24 * density;
        float spacing = 2 * inset + 4 * density;

        hueRect = new RectF(right - hueWidth, top, right, bottom);
        squareRect = new RectF(left, top, hueRect.left - spacing, bottom);

        huePaint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, HUE_COLORS, null, Shader.TileMode.CLAMP));
        valPaint.setShader(new LinearGradient(0, squareRect.top, 0, squareRect.bottom, 0x00000000, 0xFF000000, Shader.TileMode.CLAMP));
        shaderHue = -1f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (squareRect == null || squareRect.width() <= 0 || squareRect.height() <= 0) {
            return;
        }

        if (shaderHue != hsv[0]) {
            int pure = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
            satPaint.setShader(new LinearGradient(squareRect.left, 0, squareRect.right, 0, 0xFFFFFFFF, pure, Shader.TileMode.CLAMP));
            shaderHue = hsv[0];
        }
        canvas.drawRect(squareRect, satPaint);
        canvas.drawRect(squareRect, valPaint);
        canvas.drawRect(hueRect, huePaint);

        drawMarker(canvas, squareRect.left + hsv[1] * squareRect.width(), squareRect.top + (1f - hsv[2]) * squareRect.height());
        drawMarker(canvas, hueRect.centerX(), hueRect.top + hsv[0] / 360f * hueRect.height());
    }

    /**
     * A white ring with a dark outline, visible on any colour.
     */
    private void drawMarker(Canvas canvas, float x, float y) {
        markerPaint.setColor(0xFF000000);
        markerPaint.setStrokeWidth(3 * density);
        canvas.drawCircle(x, y, markerRadius, markerPaint);
        markerPaint.setColor(0xFFFFFFFF);
        markerPaint.setStrokeWidth(1.5f * density);
        canvas.drawCircle(x, y, markerRadius, markerPaint);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (squareRect == null || squareRect.width() <= 0 || squareRect.height() <= 0) {
                    return false;
                }
                if (near(squareRect, x, y)) {
                    tracking = TRACK_SQUARE;
                } else if (near(hueRect, x, y)) {
                    tracking = TRACK_HUE;
                } else {
                    tracking = TRACK_NONE;
                    return false;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                track(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking == TRACK_NONE) {
                    return false;
                }
                track(x, y);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tracking == TRACK_NONE) {
                    return false;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    track(x, y);
                }
                tracking = TRACK_NONE;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Inside the rectangle or within a marker radius of it, so the edges are easy to hit.
     */
    private boolean near(RectF rect, float x, float y) {
        return x >= rect.left - markerRadius && x <= rect.right + markerRadius
                && y >= rect.top - markerRadius && y <= rect.bottom + markerRadius;
    }

    private void track(float x, float y) {
        boolean changed;
        if (tracking == TRACK_SQUARE) {
            float sat = clamp((x - squareRect.left) / squareRect.width());
            float val = 1f - clamp((y - squareRect.top) / squareRect.height());
            changed = sat != hsv[1] || val != hsv[2];
            hsv[1] = sat;
            hsv[2] = val;
        } else {
            float hue = clamp((y - hueRect.top) / hueRect.height()) * 360f;
            changed = hue != hsv[0];
            hsv[0] = hue;
        }

        if (changed) {
            invalidate();
            if (listener != null) {
                listener.onColorChanged(Color.HSVToColor(hsv));
            }
        }
    }

    private static float clamp(float f) {
        return f < 0f ? 0f : Math.min(f, 1f);
    }
}
