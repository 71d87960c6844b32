/*
 * Resolves a toolbar menu item to a screen point by building a ViewTarget around the item's view,
 * or around the toolbar itself when findViewById finds nothing.
 */
package com.ixlerex.cosnier.pbn.helpers.showcaseview.targets;

import android.graphics.Point;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

/**
 * The centre of a toolbar's action item, or of the whole toolbar when the item has no view (for
 * example when it sits in the overflow menu).
 */
public class ToolbarActionItemTarget implements Target {
    private final Toolbar toolbar;
    private final int itemId;

    public ToolbarActionItemTarget(Toolbar toolbar, int itemId) {
        this.toolbar = toolbar;
        this.itemId = itemId;
    }

    @Override
    public Point getPoint() {
        // With no toolbar there is nothing to measure, so the target marks no point.
        if (toolbar == null) {
            return null;
        }
        // Looked up on each call, since the menu views can be created after this target.
        View item = toolbar.findViewById(itemId);
        return new ViewTarget(item != null ? item : toolbar).getPoint();
    }
}
