package com.ixlerex.cosnier.pbn.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.RadioButton;

/**
 * Radio button drawn as a colored brush, used to pick a color.
 */

public class ColorRadioButton extends RadioButton {
    /**
     * The default of 0 is fully transparent, so an unset button shows only its gray outline.
     */
    private int buttonColor = 0;

    /**
     * Get button color.
     * @return Button color.
     */

    public int getButtonColor() {
        return buttonColor;
    }

    /**
     * Button displays as a simple brush with defined color.
     */

    Path path = new Path();
    Paint paint = new Paint();

    @Override
    protected void onDraw( Canvas canvas ) {
        float width = getWidth();
        float height = getHeight();
        float point = getHeight() * 0.8f;

        // The path is reused between draws and reset each time. Unchecked, it is a rectangle to
        // 80% of the height; checked, it adds a point down to the full height at the centre.
        path.reset();

        path.moveTo( 0, 0 );
        path.lineTo( width, 0 );

        if ( isChecked() ) {
            path.lineTo( width, point );
            path.lineTo( width * 0.5f, height );
        } else {
            path.lineTo( width, point );
        }

        path.lineTo( 0, point );
        path.lineTo( 0, 0 );

        paint.setStyle( Paint.Style.FILL );
        paint.setColor( getButtonColor() );

        canvas.drawPath( path, paint );

        // The gray outline is stroked over the fill.
        paint.setStyle( Paint.Style.STROKE );
        paint.setColor( Color.GRAY );

        canvas.drawPath( path, paint );
    }

    /**
     * Assign button color.
     * @param buttonColor Button color.
     */

    public void setButtonColor( int buttonColor ) {
        // Does not invalidate; a redraw is needed to show the new color.
        this.buttonColor = buttonColor;
    }

    public ColorRadioButton( Context context )
    {
        super(context);
    }
}
