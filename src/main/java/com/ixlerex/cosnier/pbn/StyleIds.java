/*
 * Holds resource ids as public int constants. Seven are fixed literals that stay correct only
 * while they match the compiled resources, and AppTheme is copied from the generated R class.
 */
package com.ixlerex.cosnier.pbn;

/**
 * XML resource ids
 */
public final class StyleIds {
    public static final int provider_paths=2131886082;
    public static final int standalone_badge=2131886083;
    public static final int standalone_badge_gravity_bottom_end=2131886084;
    public static final int standalone_badge_gravity_bottom_start=2131886085;
    public static final int standalone_badge_gravity_top_start=2131886086;
    public static final int pbn_parameters=2131886080;
    public static final int pbn_parameters_advanced=2131886081;
    public static final int AppTheme = R.style.AppTheme;
}
