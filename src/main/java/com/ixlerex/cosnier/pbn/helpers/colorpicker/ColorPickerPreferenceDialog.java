package com.ixlerex.cosnier.pbn.helpers.colorpicker;

import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

/**
 * The dialog of a ColorPickerPreferenceCompat: its dialog layout, a ColorPickerView that starts at
 * the preference's colour. OK saves the picked colour; Cancel changes nothing.
 */
public class ColorPickerPreferenceDialog extends PreferenceDialogFragmentCompat
        implements ColorPickerView.OnColorChangedListener {
    private int color;

    public static ColorPickerPreferenceDialog newInstance(Preference preference) {
        ColorPickerPreferenceDialog instance = new ColorPickerPreferenceDialog();

        Bundle bundle = new Bundle(1);
        bundle.putString("key", preference.getKey());
        instance.setArguments(bundle);

        return instance;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        color = ((ColorPickerPreferenceCompat) getPreference()).getColor();
        // The dialog layout is the picker itself.
        ColorPickerView picker = (ColorPickerView) view;
        picker.setColor(color);
        picker.setOnColorChangedListener(this);
    }

    @Override
    public void onColorChanged(int color) {
        this.color = color;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            ((ColorPickerPreferenceCompat) getPreference()).setColor(color);
        }
    }
}
