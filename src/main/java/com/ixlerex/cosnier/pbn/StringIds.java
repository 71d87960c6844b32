package com.ixlerex.cosnier.pbn;

/**
 * String resource ids
 */
public final class StringIds {
    public static final int alert_are_you_sure = R.string.alert_are_you_sure;
    public static final int dialog_palettes_new_name = R.string.dialog_palettes_new_name;
    public static final int dialog_palettes_rename = R.string.dialog_palettes_rename;
    public static final int palette_editor_current_palette = R.string.palette_editor_current_palette;
    public static final int palette_library_item_text = R.string.palette_library_item_text;
    public static final int sv_button_close = R.string.sv_button_close;
    public static final int sv_button_next = R.string.sv_button_next;
    public static final int sv_palette_editor_text_0 = R.string.sv_palette_editor_text_0;
    public static final int sv_palette_editor_text_1 = R.string.sv_palette_editor_text_1;
    public static final int sv_palette_editor_text_2 = R.string.sv_palette_editor_text_2;
    public static final int sv_palette_editor_text_20 = R.string.sv_palette_editor_text_20;
    public static final int sv_palette_editor_text_3 = R.string.sv_palette_editor_text_3;
    public static final int sv_palette_editor_text_4 = R.string.sv_palette_editor_text_4;
    public static final int sv_palette_editor_text_5 = R.string.sv_palette_editor_text_5;
    public static final int sv_palette_editor_text_6 = R.string.sv_palette_editor_text_6;
    public static final int sv_palette_editor_title_0 = R.string.sv_palette_editor_title_0;
    public static final int sv_palette_editor_title_1 = R.string.sv_palette_editor_title_1;
    public static final int sv_palette_editor_title_2 = R.string.sv_palette_editor_title_2;
    public static final int sv_palette_editor_title_20 = R.string.sv_palette_editor_title_20;
    public static final int sv_palette_editor_title_3 = R.string.sv_palette_editor_title_3;
    public static final int sv_palette_editor_title_4 = R.string.sv_palette_editor_title_4;
    public static final int sv_palette_editor_title_5 = R.string.sv_palette_editor_title_5;
    public static final int sv_palette_editor_title_6 = R.string.sv_palette_editor_title_6;
    public static final int tab_color_picker = R.string.tab_color_picker;
    public static final int tab_image_picker = R.string.tab_image_picker;
    public static final int tab_palette_library = R.string.tab_palette_library;
    public static final int title_palette_editor = R.string.title_palette_editor;
    public static final int toast_cannot_remove_color_from_palette = R.string.toast_cannot_remove_color_from_palette;
}
