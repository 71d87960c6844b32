/*
 * A runnable walk-through of the two preference controls, whose Screen class the controls test
 * reuses. Screen builds the example activity and reaches its preferences fragment, the two
 * preferences and the default shared preferences; openThickness and openColor click a row and
 * fetch the dialog the click shows, drag feeds a press and a release to the colour picker, and row
 * lays out the list to find a preference's row. run takes the same steps a user would and prints
 * the results instead of asserting them.
 */
package com.ixlerex.cosnier.pbn.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlerex.cosnier.pbn.TestSupport;
import com.ixlerex.cosnier.pbn.ViewIds;
import com.ixlerex.cosnier.pbn.helpers.SeekBarPreference;
import com.ixlerex.cosnier.pbn.helpers.SeekBarPreferenceDialog;
import com.ixlerex.cosnier.pbn.helpers.colorpicker.ColorPanelView;
import com.ixlerex.cosnier.pbn.helpers.colorpicker.ColorPickerPreferenceCompat;
import com.ixlerex.cosnier.pbn.helpers.colorpicker.ColorPickerPreferenceDialog;
import com.ixlerex.cosnier.pbn.helpers.colorpicker.ColorPickerView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The preference controls' example: opens the seek bar's dialog, moves the bar, presses OK, opens
 * the colour's dialog, drags in its picker, presses OK, and prints what was persisted and what the
 * rows show.
 * mvn -q test -Dtest=PreferenceExample
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceExample {
    /** The running example, its settings screen and its open dialog, as a user sees them. */
    static class Screen {
        /**
         * Field initialisers run in declaration order, so the activity is built and set up before
         * the fragment, the preferences and the store are looked up from it.
         */
        final PreferenceExampleActivity activity =
                Robolectric.buildActivity(PreferenceExampleActivity.class).setup().get();
        /**
         * The settings fragment is the one placed in the activity's content view.
         */
        final PreferenceFragmentCompat settings = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        final SeekBarPreference thickness = settings.findPreference("lineThickness");
        final ColorPickerPreferenceCompat color = settings.findPreference("lineColor");
        /**
         * Both controls persist here; the tests read lineThickness and lineColor from this store.
         */
        final SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(activity);

        /** Clicks the seek bar's row, which shows its dialog, and returns the dialog. */
        Dialog openThickness() {
            thickness.performClick();
            // The dialog fragment is added by a posted transaction, so the looper must run before
            // findFragmentByTag can see it under its tag.
            shadowOf(Looper.getMainLooper()).idle();
            return ((SeekBarPreferenceDialog) activity.getSupportFragmentManager()
                    .findFragmentByTag("seekBar")).getDialog();
        }

        /** Clicks the colour's row, which shows its dialog, and returns the dialog. */
        Dialog openColor() {
            color.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return ((ColorPickerPreferenceDialog) activity.getSupportFragmentManager()
                    .findFragmentByTag("colorPicker")).getDialog();
        }

        /**
         * Presses in the middle of the dialog's picker and lets go at (x, y), as fractions of its
         * size; the picker's saturation/value square spans most of its width from the left.
         */
        static void drag(Dialog dialog, float x, float y) {
            // Only the first ColorPickerView in the dialog is used.
            View picker = TestSupport.find(dialog.getWindow().getDecorView(), ColorPickerView.class).get(0);
            // The press starts at 30% of the width and half the height, inside the square; no move
            // events are sent, so the picker sees only the press and the release.
            TestSupport.touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() * 0.3f, picker.getHeight() * 0.5f);
            TestSupport.touch(picker, MotionEvent.ACTION_UP, picker.getWidth() * x, picker.getHeight() * y);
        }

        /** The shown row of the preference with that key. */
        View row(String key) {
            RecyclerView list = settings.getListView();
            // The list is measured and laid out at a fixed 1080 by 1920 so its rows are bound as
            // children before they are searched; a row beyond that height is not found.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                // A row is matched when its title text equals the preference's title, rows without
                // a title view are skipped, and null means no shown row matched.
                if (child.findViewById(android.R.id.title) != null
                        && ((TextView) child.findViewById(android.R.id.title)).getText()
                        .equals(settings.findPreference(key).getTitle())) {
                    return child;
                }
            }
            return null;
        }
    }

    @Test
    public void run() {
        Screen screen = new Screen();
        // Prints the summary before any change, showing the default.
        System.out.println("Line thickness row: " + screen.thickness.getSummary());

        Dialog dialog = screen.openThickness();
        View content = dialog.getWindow().getDecorView();
        SeekBar bar = TestSupport.find(content, SeekBar.class).get(0);
        // Progress 20 is the value the controls test expects to be stored as 25 and shown as 2.5
        // pixels.
        bar.setProgress(20);
        for (TextView text : TestSupport.find(content, TextView.class)) {
            // Empty TextViews are skipped, so only text with content is printed.
            if (text.getText().length() > 0) {
                System.out.println("Dialog shows: " + text.getText());
            }
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work of the OK press so the new thickness is persisted before the colour
        // dialog opens.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog colorDialog = screen.openColor();
        System.out.println("Line colour before: " + Integer.toHexString(screen.color.getColor()));
        // Lets go at the square's top-right corner: the stored colour's hue, fully saturated.
        Screen.drag(colorDialog, 1f, 0f);
        ((AlertDialog) colorDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The panel is read from the row as laid out after OK, so it shows the colour the row
        // displays.
        ColorPanelView panel = screen.row("lineColor").findViewById(ViewIds.preference_preview_color_panel);
        System.out.println("Persisted lineThickness: " + screen.stored.getInt("lineThickness", -1));
        System.out.println("Line thickness row: " + screen.thickness.getSummary());
        // Hex shows the alpha byte along with the colour.
        System.out.println("Persisted lineColor: " + Integer.toHexString(screen.stored.getInt("lineColor", 0)));
        System.out.println("Line colour row panel: " + Integer.toHexString(panel.getColor()));
    }
}
