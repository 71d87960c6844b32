/*
 * Turns a view's current on-screen position and size into the point at its centre.
 */
package com.ixlerex.cosnier.pbn.helpers.showcaseview.targets;

import android.graphics.Point;
import android.view.View;

/**
 * The centre of a view, read each time getPoint is called so it follows the view.
 */
public class ViewTarget implements Target {
    private final View view;

    public ViewTarget(View view) {
        this.view = view;
    }

    @Override
    public Point getPoint() {
        if (view == null) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The halves are integer divisions: a 101-by-40 view at (10, 20) gives (60, 40).
        return new Point(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2);
    }
}
