package com.ixlerex.cosnier.pbn;

/**
 * Dimension resource ids
 */
public final class DimenIds {
    public static final int button_margin = R.dimen.button_margin;
}
