package com.ixlerex.cosnier.pbn;

/**
 * Drawable resource ids
 */
public final class DrawableIds {
    public static final int ic_keyboard_backspace_black_24dp = R.drawable.ic_keyboard_backspace_black_24dp;
}
