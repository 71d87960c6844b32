package com.ixlerex.cosnier.pbn;

/**
 * View and menu item ids
 */
public final class ViewIds {
    public static final int buttonSaveCurrentPalette = R.id.buttonSaveCurrentPalette;
    public static final int buttonUndoColorHexaEdit = R.id.buttonUndoColorHexaEdit;
    public static final int colorHexaEditText = R.id.colorHexaEditText;
    public static final int colorPicker = R.id.colorPicker;
    public static final int empty = R.id.empty;
    public static final int imageButtonCamera = R.id.imageButtonCamera;
    public static final int imageButtonCameraReset = R.id.imageButtonCameraReset;
    public static final int imageButtonUndo = R.id.imageButtonUndo;
    public static final int imageColorPicker = R.id.imageColorPicker;
    public static final int listViewPalettes = R.id.listViewPalettes;
    public static final int menu_palette_color_add = R.id.menu_palette_color_add;
    public static final int menu_palette_color_remove = R.id.menu_palette_color_remove;
    public static final int menu_palette_editor_help = R.id.menu_palette_editor_help;
    public static final int menu_palette_editor_save = R.id.menu_palette_editor_save;
    public static final int menu_palette_export_all = R.id.menu_palette_export_all;
    public static final int menu_palette_import = R.id.menu_palette_import;
    public static final int menu_palette_open = R.id.menu_palette_open;
    public static final int menu_palette_remove = R.id.menu_palette_remove;
    public static final int menu_palette_remove_all = R.id.menu_palette_remove_all;
    public static final int menu_palette_rename = R.id.menu_palette_rename;
    public static final int menu_palette_selector_save_current_palette = R.id.menu_palette_selector_save_current_palette;
    public static final int paletteView = R.id.paletteView;
    public static final int preference_preview_color_panel = R.id.preference_preview_color_panel;
    public static final int tabColorPicker = R.id.tabColorPicker;
    public static final int tabImageColorPicker = R.id.tabImageColorPicker;
    public static final int tabImagePaletteLibrary = R.id.tabImagePaletteLibrary;
    public static final int textViewName = R.id.textViewName;
    public static final int toolbar_palette = R.id.toolbar_palette;
    public static final int toolbar = R.id.toolbar;
    public static final int diagramView = R.id.diagramView;
    public static final int menu_open_image = R.id.menu_open_image;
    public static final int menu_edit_palette = R.id.menu_edit_palette;
    public static final int menu_export = R.id.menu_export;
}
