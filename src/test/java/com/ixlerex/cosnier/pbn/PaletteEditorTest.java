/*
 * Exercises the palette editor dialog that the activity opens from its menu. The engine's palette
 * is set first, the editor fragment is found by its tag, and a listener captures what a save
 * reports. Tests then act through the dialog's toolbar menu, its colour slots, the
 * saturation/value picker and the image sampler, using synthetic touches and main-looper idling.
 * They check slot colours, the hex field, toasts and the saved palette, and the library test also
 * writes and reads a JSON file through the fragment's activity results.
 */
package com.ixlerex.cosnier.pbn;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ixlerex.cosnier.pbn.engine.NativePBN;
import com.ixlerex.cosnier.pbn.helpers.ClickableImageView;
import com.ixlerex.cosnier.pbn.helpers.ColorRadioButton;
import com.ixlerex.cosnier.pbn.helpers.ImageUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen size gives the dialog's pickers a real layout, which the picker and tap tests need
 * because they touch by view coordinates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class PaletteEditorTest {
    private static final int A = 0xffcc2200, B = 0xff00aa44, C = 0xff2255ee, BLACK = 0xff000000;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private PaintByNumberActivity activity;
    private PaletteEditorFragment editor;
    private Palette saved;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        ImageUtils.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("firstRunPaletteEditor", false).commit();
        activity = Robolectric.buildActivity(PaintByNumberActivity.class).setup().get();
    }

    /** Gives the engine this palette and opens the editor from the activity's menu. */
    private void open(int... colors) {
        // The count is set before the elements, and open() with no colours leaves the editor
        // without any slot.
        NativePBN.setIntegerParam(NativePBN.paramIdNumColors, colors.length);
        for (int i = 0; i < colors.length; i++) {
            NativePBN.setPaletteElement(i, colors[i]);
        }
        assertTrue(shadowOf(activity).clickMenuItem(ViewIds.menu_edit_palette));
        idle();
        editor = (PaletteEditorFragment) activity.getSupportFragmentManager().findFragmentByTag("paletteEditor");
        // A save reports ok with the palette; anything else clears saved, so save() can tell the
        // two apart.
        editor.setEditorListener((ok, palette) -> saved = ok ? palette : null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends View> T view(int id) {
        return editor.requireView().findViewById(id);
    }

    private void menu(int id) {
        Toolbar toolbar = view(ViewIds.toolbar_palette);
        // Fails the test when the menu has no item with that id.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    private int[] save() {
        menu(ViewIds.menu_palette_editor_save);
        assertNotNull("save reports the palette", saved);
        return saved.palette;
    }

    private ColorRadioButton slot(int i) {
        return (ColorRadioButton) ((RadioGroup) view(ViewIds.paletteView)).getChildAt(i);
    }

    private void select(int i) {
        slot(i).performClick();
        idle();
    }

    /** The hex field shows the colour's RGB digits. */
    private void assertHex(int color) {
        String hex = ((TextView) view(ViewIds.colorHexaEditText)).getText().toString().toUpperCase();
        // Only the last six digits are compared, in upper case, so alpha and letter case don't
        // matter: B must give a text ending in 00AA44.
        assertTrue(hex, hex.startsWith("#") && hex.endsWith(String.format("%06X", color & 0xffffff)));
    }

    @Test
    public void editPaletteMenuShowsTabsToolbarAndOneButtonPerColour() {
        open(A, B, C);

        assertTrue(editor.getDialog().isShowing());
        // Robolectric's ShadowTabHost keeps the tabs to itself: TabWidget gets no indicator views.
        ShadowTabHost tabs = shadowOf((TabHost) view(android.R.id.tabhost));
        assertEquals(activity.getString(R.string.tab_color_picker),
                shadowOf(tabs.getSpecByTag("ColorPicker")).getIndicatorLabel());
        assertEquals(activity.getString(R.string.tab_image_picker),
                shadowOf(tabs.getSpecByTag("ImageColorPicker")).getIndicatorLabel());
        assertEquals(activity.getString(R.string.tab_palette_library),
                shadowOf(tabs.getSpecByTag("Library")).getIndicatorLabel());
        Menu menu = ((Toolbar) view(ViewIds.toolbar_palette)).getMenu();
        for (int id : new int[]{ViewIds.menu_palette_editor_save, ViewIds.menu_palette_editor_help,
                ViewIds.menu_palette_color_add, ViewIds.menu_palette_color_remove,
                ViewIds.menu_palette_export_all, ViewIds.menu_palette_import}) {
            assertNotNull(menu.findItem(id));
        }
        RadioGroup group = view(ViewIds.paletteView);
        assertEquals(3, group.getChildCount());
        int[] expected = {A, B, C};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], slot(i).getButtonColor());
        }
    }

    @Test
    public void draggingInThePickerRecoloursTheSlotAndEitherUndoRestoresIt() {
        open(A, B, C);
        select(1);
        View picker = view(ViewIds.colorPicker);
        // The picker must be laid out with room to press at 30% and move to 20% of its size.
        assertTrue(picker.getWidth() > 100 && picker.getHeight() > 100);

        // Each round drags again and undoes with a different button, so both undo paths are
        // checked to restore B in the slot and in the hex field.
        for (int undo : new int[]{ViewIds.buttonUndoColorHexaEdit, ViewIds.imageButtonUndo}) {
            int pressed = drag(picker);
            assertNotEquals(B, pressed);
            // Pressing changes saturation and value but must keep B's hue, within 2 degrees.
            assertEquals("the square shows the slot's hue", hue(B), hue(pressed), 2f);
            assertEquals(Color.WHITE, slot(1).getButtonColor());
            assertHex(Color.WHITE);

            view(undo).performClick();
            assertEquals(B, slot(1).getButtonColor());
            assertHex(B);
        }
        // The last drag is kept, so save reports white in the middle slot.
        drag(picker);
        assertArrayEquals(new int[]{A, Color.WHITE, C}, save());
    }

    /**
     * Presses inside the saturation/value square and drags past its top-left corner (saturation 0,
     * value 1: white). Returns the slot's colour right after the press.
     */
    private int drag(View picker) {
        // The slot's colour is read right after ACTION_DOWN, so the slot and hex field must
        // already follow the press before any move.
        TestSupport.touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() * 0.3f, picker.getHeight() * 0.5f);
        int pressed = slot(1).getButtonColor();
        assertHex(pressed);
        TestSupport.touch(picker, MotionEvent.ACTION_MOVE, picker.getWidth() * 0.2f, picker.getHeight() * 0.3f);
        TestSupport.touch(picker, MotionEvent.ACTION_UP, 0, 0);
        return pressed;
    }

    private static float hue(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[0];
    }

    @Test
    public void addPutsBlackAfterTheSelectedColour() {
        open(A, B, C);
        select(1);
        menu(ViewIds.menu_palette_color_add);
        // With slot 1 selected, the new black slot lands at index 2 and pushes C to the end.
        assertArrayEquals(new int[]{A, B, BLACK, C}, save());
    }

    @Test
    public void removeStopsAtTwoColoursWithAToast() {
        open(A, B, C);
        select(1);
        // From three colours, the selected B is removed without a toast.
        menu(ViewIds.menu_palette_color_remove);
        assertNull(ShadowToast.getLatestToast());

        // At two colours the editor refuses, shows the toast and keeps A and C.
        menu(ViewIds.menu_palette_color_remove);
        assertEquals(activity.getString(R.string.toast_cannot_remove_color_from_palette),
                ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new int[]{A, C}, save());
    }

    @Test
    public void imageTapSamplesOnlyInsideTheImageAndOnlyWithASelectedSlot() {
        int left = 0xff123456, right = 0xffabcdef;
        // With no slot selected, a tap inside the image must not fill the hex field.
        open();   // no colours, so no slot is selected
        tapPixel(showImage(left, right), 30, 15);
        assertEquals("", ((TextView) view(ViewIds.colorHexaEditText)).getText().toString());
        editor.dismiss();
        idle();

        open(A, B, C);
        select(1);
        ClickableImageView image = showImage(left, right);
        tapPixel(image, 30, -3);   // above and below the image, still on the view
        tapPixel(image, 30, 30);
        assertEquals(B, slot(1).getButtonColor());
        // On the 40-pixel-wide bitmap, x = 30 falls in the right band and x = 5 in the left one.
        tapPixel(image, 30, 15);
        assertEquals(right, slot(1).getButtonColor());
        assertHex(right);
        tapPixel(image, 5, 29);
        assertEquals(left, slot(1).getButtonColor());
    }

    @Test
    public void exportedLibraryImportsBackIntoAnEmptiedLibrary() throws Exception {
        open(A, B, C);
        // Saving before and after adding a colour stores two different palettes in the library.
        menu(ViewIds.menu_palette_selector_save_current_palette);
        select(1);
        menu(ViewIds.menu_palette_color_add);
        menu(ViewIds.menu_palette_selector_save_current_palette);
        // The library is the activity's static settingsStore; the count of 2 shows the editor
        // saves into it.
        PaletteManager library = PaintByNumberActivity.settingsStore;
        assertEquals(2, library.getCount());
        String before = library.toJsonString();
        File file = temp.newFile("palettes.json");
        Uri uri = Uri.fromFile(file);

        menu(ViewIds.menu_palette_export_all);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // The document picker is answered by calling the fragment's onActivityResult directly,
        // with the request code the test pairs with export and the temp file's URI.
        editor.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(uri));
        // The file is a JSON array with one object per library palette, in library order.
        JSONArray json = new JSONArray(new String(Files.readAllBytes(file.toPath()), UTF_8));
        assertEquals(2, json.length());
        for (int i = 0; i < 2; i++) {
            Palette exported = new Palette();
            exported.fromJson(json.getJSONObject(i));
            assertEquals(library.getPalette(i).displayName, exported.displayName);
            assertArrayEquals(library.getPalette(i).palette, exported.palette);
        }

        // Emptying the library first proves that the import rebuilds it; the JSON string must
        // match exactly, including names, colours and order.
        library.clearPalettes();
        menu(ViewIds.menu_palette_import);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        editor.onActivityResult(11, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(before, library.toJsonString());
    }

    private ClickableImageView showImage(int... bands) {
        ClickableImageView image = view(ViewIds.imageColorPicker);
        image.setImageBitmap(TestSupport.bands(40, 30, bands));
        assertTrue(image.getWidth() > 0 && image.getHeight() > 0);
        return image;
    }

    /** A real single tap on the view point showing pixel (x, y), confirmed after the double-tap timeout. */
    private static void tapPixel(ClickableImageView image, float x, float y) {
        // Pixel centres map to view coordinates as offset plus (pixel + 0.5) times zoom: with zoom
        // 2 and both offsets 10, pixel (30, 15) is tapped at (71, 41).
        float vx = image.offsetX + (x + 0.5f) * image.zoom, vy = image.offsetY + (y + 0.5f) * image.zoom;
        // Taps outside the image must still land on the view, or the test would check nothing.
        assertTrue("tap on the view", vx >= 0 && vx < image.getWidth() && vy >= 0 && vy < image.getHeight());
        TestSupport.touch(image, MotionEvent.ACTION_DOWN, vx, vy);
        TestSupport.touch(image, MotionEvent.ACTION_UP, vx, vy);
        // Waiting past the double-tap timeout lets the gesture detector report a single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }
}
