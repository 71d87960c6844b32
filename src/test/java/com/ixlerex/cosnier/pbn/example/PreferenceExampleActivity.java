/*
 * Shows a settings screen inflated from an XML resource and opens custom dialogs for the two
 * custom preference types. onCreate puts SettingsFragment into the content area with commitNow, so
 * its onCreatePreferences has already run when onCreate returns. That step inflates the
 * preferences and keeps the "lineThickness" summary current. When a dialog preference is opened,
 * onDisplayPreferenceDialog sends SeekBarPreference and ColorPickerPreferenceCompat to their own
 * dialogs and leaves every other type to the library.
 */
package com.ixlerex.cosnier.pbn.example;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.ixlerex.cosnier.pbn.R;
import com.ixlerex.cosnier.pbn.helpers.SeekBarPreference;
import com.ixlerex.cosnier.pbn.helpers.SeekBarPreferenceDialog;
import com.ixlerex.cosnier.pbn.helpers.colorpicker.ColorPickerPreferenceCompat;
import com.ixlerex.cosnier.pbn.helpers.colorpicker.ColorPickerPreferenceDialog;

/**
 * The host of the preference controls' example: a settings screen built from
 * res/xml/example_preferences.xml, holding a SeekBarPreference and a ColorPickerPreferenceCompat.
 */
public class PreferenceExampleActivity extends AppCompatActivity {
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.example_preferences, rootKey);
            // The key must exist in the XML; otherwise findPreference gives null and the next line
            // throws.
            SeekBarPreference thickness = findPreference("lineThickness");
            // Sets the summary once at start, because the listener below only runs on later
            // changes.
            thickness.updateSummary();
            thickness.setOnPreferenceChangeListener((preference, value) -> {
                ((SeekBarPreference) preference).updateSummary();
                // Returning true lets the new value be stored.
                return true;
            });
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            if (preference instanceof SeekBarPreference) {
                SeekBarPreferenceDialog dialog = SeekBarPreferenceDialog.newInstance(preference);
                // The dialog gets this fragment as its target, which links it back to the screen
                // that opened it.
                dialog.setTargetFragment(this, 0);
                dialog.show(getParentFragmentManager(), "seekBar");
            } else if (preference instanceof ColorPickerPreferenceCompat) {
                ColorPickerPreferenceDialog dialog = ColorPickerPreferenceDialog.newInstance(preference);
                dialog.setTargetFragment(this, 0);
                dialog.show(getParentFragmentManager(), "colorPicker");
            } else {
                // Any other dialog preference keeps the library's default dialog.
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commitNow();
    }
}
