package com.ixlerex.cosnier.pbn;

/**
 * Layout resource ids
 */
public final class LayoutIds {
    public static final int activity_paint_by_number = R.layout.activity_paint_by_number;
    public static final int dialog_color_picker = R.layout.dialog_color_picker;
    public static final int fragment_palette_editor = R.layout.fragment_palette_editor;
    public static final int item_view_palette = R.layout.item_view_palette;
    public static final int preference_color_picker = R.layout.preference_color_picker;
}
