package com.ixlerex.cosnier.pbn.helpers.colorpicker;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Fills its bounds with a light grey and white checkerboard, the usual backdrop that shows
 * through translucent colours.
 */
public class CheckerboardDrawable extends Drawable {
    private final int tileSize;

    private final Paint whitePaint = new Paint();
    private final Paint greyPaint = new Paint();

    public CheckerboardDrawable(int tileSize) {
        this.tileSize = Math.max(1, tileSize);
        whitePaint.setColor(0xFFFFFFFF);
        greyPaint.setColor(0xFFCCCCCC);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawRect(b, whitePaint);

        // Grey on the tiles whose row plus column is even, clipped by hand at the right and
        // bottom edges.
        int row = 0;
        for (int top = b.top; top < b.bottom; top += tileSize, row++) {
            int bottom = Math.min(top + tileSize, b.bottom);
            int col = 0;
            for (int left = b.left; left < b.right; left += tileSize, col++) {
                if ((row + col) % 2 == 0) {
                    canvas.drawRect(left, top, Math.min(left + tileSize, b.right), bottom, greyPaint);
                }
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        whitePaint.setAlpha(alpha);
        greyPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        whitePaint.setColorFilter(colorFilter);
        greyPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
