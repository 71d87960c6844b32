package com.ixlerex.cosnier.pbn.helpers.showcaseview.targets;

import android.graphics.Point;

/**
 * A point on screen for a ShowcaseView to mark.
 */
public interface Target {
    /**
     * Marks nothing.
     */
    Target NONE = () -> null;

    /**
     * The point in screen coordinates, or null for none.
     */
    Point getPoint();
}
