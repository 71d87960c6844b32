/*
 * Draws the palette's colors as equal-width vertical swatches across the whole view. Each swatch
 * is filled with its color and then outlined in gray.
 */
package com.ixlerex.cosnier.pbn.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixlerex.cosnier.pbn.Palette;

public class PaletteView extends View {
	Palette palette;
	Paint paint = new Paint();
	
	public void setPalette(Palette palette) {
		this.palette = palette;
	}
	
	public PaletteView(Context context) {
		super(context);
	}

	public PaletteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PaletteView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until a palette with a non-null array is set. setPalette does not
		// invalidate, so the new palette appears on the next redraw.
		if (palette == null || palette.palette == null)
			return;
		
		float w = getWidth();
		float h = getHeight();
		int n = palette.palette.length;
		// For example, a 300-pixel-wide view with 4 colors gives swatches 75 wide, starting at 0,
		// 75, 150 and 225.
		float swatchWidth = w / n;
		float x0 = 0, x1 = swatchWidth;
		for (int i = 0; i < n; ++i) {
			// Forces full opacity, so 0x00FF0000 is drawn as 0xFFFF0000.
			int c = 0xff000000 | palette.palette[i];
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(c);
			canvas.drawRect(x0, 0, x1, h, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.GRAY);
			canvas.drawRect(x0, 0, x1, h, paint);
			x0 += swatchWidth;
			x1 += swatchWidth;
		}
	}
}
