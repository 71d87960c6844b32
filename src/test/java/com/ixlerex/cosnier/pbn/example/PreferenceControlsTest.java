/*
 * Tests the seek bar and colour preference controls through the example's settings screen:
 * PreferenceExample.Screen builds the activity, opens each dialog and drags in the picker, while
 * these tests assert what is persisted and what the rows show. Statics are reset before each test,
 * so no earlier preferences are cached.
 */
package com.ixlerex.cosnier.pbn.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixlerex.cosnier.pbn.TestSupport;
import com.ixlerex.cosnier.pbn.ViewIds;
import com.ixlerex.cosnier.pbn.helpers.colorpicker.ColorPanelView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The preference controls, each through the example's settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceControlsTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
    }

    @Test
    public void seekBarDialogPersistsTheChosenValueAndTheRowShowsItFormatted() {
        PreferenceExample.Screen screen = new PreferenceExample.Screen();
        // Nothing is stored yet, so the row shows the default thickness.
        assertEquals("1.0 pixel", screen.thickness.getSummary());

        Dialog dialog = screen.openThickness();
        View content = dialog.getWindow().getDecorView();
        // Moving the bar to 20 updates the dialog at once, before OK, to 2.5 pixels; after OK the
        // stored value is 25.
        TestSupport.find(content, SeekBar.class).get(0).setProgress(20);
        List<CharSequence> shown = new ArrayList<>();
        for (TextView text : TestSupport.find(content, TextView.class)) {
            shown.add(text.getText().toString());
        }
        assertTrue(shown.toString(), shown.contains("Thickness of the outlines"));
        assertTrue(shown.toString(), shown.contains("2.5 pixels"));

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects are posted, so the looper runs before the stored value and summary
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(25, screen.stored.getInt("lineThickness", -1));
        assertEquals("2.5 pixels", screen.thickness.getSummary());

        // The next screen reads the persisted value back.
        assertEquals("2.5 pixels", new PreferenceExample.Screen().thickness.getSummary());
    }

    @Test
    public void colorDialogStartsAtTheStoredColourOkSavesTheDragAndCancelKeepsIt() {
        PreferenceExample.Screen screen = new PreferenceExample.Screen();
        // The colour set here is the one the dialog is expected to start from.
        screen.color.setColor(0xFF2E7D32);
        float[] hsv = new float[3];
        Color.colorToHSV(0xFF2E7D32, hsv);
        // Letting go at the square's top-right corner keeps the hue the picker started at.
        int picked = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});

        Dialog dialog = screen.openColor();
        // x = 1 is the picker's full width, past the square's right edge, and the test expects
        // that release to give full saturation and, at the top, full value.
        PreferenceExample.Screen.drag(dialog, 1f, 0f);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(screen, picked);

        dialog = screen.openColor();
        // Dragging to the top-left corner changes the picker, but Cancel must discard it and leave
        // the colour chosen in the first dialog.
        PreferenceExample.Screen.drag(dialog, 0f, 0f);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(screen, picked);
    }

    private static void assertShown(PreferenceExample.Screen screen, int color) {
        // The colour is checked in three places: the stored preference, the preference object and
        // the preview panel in its shown row.
        assertEquals(color, screen.stored.getInt("lineColor", 0));
        assertEquals(color, screen.color.getColor());
        ColorPanelView panel = screen.row("lineColor").findViewById(ViewIds.preference_preview_color_panel);
        assertEquals(color, panel.getColor());
    }
}
