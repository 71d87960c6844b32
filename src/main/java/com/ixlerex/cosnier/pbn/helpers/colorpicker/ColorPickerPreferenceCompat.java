/*
 * Preference that stores one color as a persisted int and shows it in a ColorPanelView preview on
 * its row. The constructors swap in the color picker row and dialog layouts and OK and Cancel
 * buttons; the initial value comes from persisted storage or the XML default with black as
 * fallback. setColor is the committing path that persists, refreshes the row and notifies
 * listeners, while setCurrentColor changes only the in-memory value.
 */
package com.ixlerex.cosnier.pbn.helpers.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import com.ixlerex.cosnier.pbn.ViewIds;
import com.ixlerex.cosnier.pbn.LayoutIds;

public class ColorPickerPreferenceCompat extends DialogPreference {
    private boolean withAlpha = false;

    private String dialogMessage = null;

    private boolean hasSummary = false;
    private boolean useDefaultLayout = true;

    private int currentValue;

    /**
     * Both bounds start at -1 and are only exposed through getters.
     */
    private int minValue = -1;
    private int maxValue = -1;

    public ColorPickerPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(attrs);
    }

    public ColorPickerPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        // With useDefaultLayout and hasSummary at their initial values, the custom row layout is
        // always applied and any summary is cleared.
        if (useDefaultLayout) {
            setLayoutResource(LayoutIds.preference_color_picker);
        }

        if (!hasSummary) {
            setSummary(null);
        }

        setDialogLayoutResource(LayoutIds.dialog_color_picker);

        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    public String getDialogMessage() {
        return dialogMessage;
    }

    public int getColor() {
        return currentValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public boolean isWithAlpha() {
        return withAlpha;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A default attribute that is missing or not an integer falls back to opaque black.
        return a.getInteger(index, Color.BLACK);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        View colorPreview = holder.findViewById(ViewIds.preference_preview_color_panel);

        // The preview is updated only when the row layout contains that id, and that view is cast
        // to ColorPanelView.
        if (colorPreview != null) {
            ColorPanelView colorPanelView = (ColorPanelView)colorPreview;
            colorPanelView.setColor(currentValue);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // On restore the stored int is read with black as fallback; otherwise the XML default
        // becomes current and is written to storage immediately.
        if (restore) {
            currentValue = getPersistedInt(Color.BLACK);
        } else {
            currentValue = (Integer)defaultValue;
            persistInt(currentValue);
        }
    }

    /**
     * Persists first, then calls notifyChanged so the row rebinds and the preview repaints, then
     * reports the new value to any change listener.
     */
    public void setColor(int color) {
        currentValue = color;
        persistInt(currentValue);
        notifyChanged();
        callChangeListener(Integer.valueOf(currentValue));
    }

    /**
     * Changes only the field: nothing is persisted, the row is not refreshed and no listener is
     * called until setColor or a rebind.
     */
    public void setCurrentColor(int color) {
        currentValue = color;
    }
}
