package com.ixlerex.cosnier.pbn;

/**
 * Menu resource ids
 */
public final class MenuIds {

    /**
     * Fixed menu resource ids. They must be kept in step with the compiled resources, or lookups
     * will fail.
     */
    public static final int activity_main_drawer=2131558400;
    public static final int activity_paint_by_number=2131558401;
    public static final int activity_pdf_viewer=2131558402;
    public static final int activity_projects=2131558403;
    public static final int contextual_palette_color=2131558404;
    public static final int contextual_palette_selector=2131558405;
    public static final int contextual_project=2131558406;
    public static final int fragment_palette_editor=2131558407;
    }
