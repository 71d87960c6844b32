/*
 * Drives the palette editor's guided tour, a ShowcaseView placed in the editor dialog's window,
 * through PaintByNumberActivity under Robolectric. setUp loads a three-colour palette into
 * NativePBN before the activity is built, so the editor lists three colours. openEditor must run
 * before showcase, which reads the editor field it sets, and the helpers find the tour's title,
 * text and button by their order in the view tree. The fixed screen qualifier keeps the layout,
 * and so the pixels sampled by dimmingOver, the same from run to run.
 */
package com.ixlerex.cosnier.pbn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ixlerex.cosnier.pbn.engine.NativePBN;
import com.ixlerex.cosnier.pbn.helpers.ImageUtils;
import com.ixlerex.cosnier.pbn.helpers.showcaseview.ShowcaseView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class ShowcaseTourTest {
    private PaintByNumberActivity activity;
    private PaletteEditorFragment editor;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        int[] colors = {0xffcc2200, 0xff00aa44, 0xff2255ee};
        // The colour count is set before the elements, and both before the activity is built, so
        // the editor starts with three entries.
        NativePBN.setIntegerParam(NativePBN.paramIdNumColors, colors.length);
        for (int i = 0; i < colors.length; i++) {
            NativePBN.setPaletteElement(i, colors[i]);
        }
        activity = Robolectric.buildActivity(PaintByNumberActivity.class).setup().get();
    }

    private void openEditor() {
        shadowOf(activity).clickMenuItem(ViewIds.menu_edit_palette);
        // Running the main looper lets the menu's fragment transaction complete; until then
        // findFragmentByTag would return null.
        shadowOf(Looper.getMainLooper()).idle();
        editor = (PaletteEditorFragment) activity.getSupportFragmentManager().findFragmentByTag("paletteEditor");
    }

    /** The tour in the editor's dialog window, or null. */
    private ShowcaseView showcase() {
        // The tour is searched in the dialog's decor view, not the activity's, because the editor
        // is a dialog with a window of its own.
        List<ShowcaseView> found = TestSupport.find(editor.getDialog().getWindow().getDecorView(), ShowcaseView.class);
        return found.isEmpty() ? null : found.get(0);
    }

    private static Button button(ShowcaseView tour) {
        // The first Button in tree order is taken as the tour's Next or Close button.
        return TestSupport.find(tour, Button.class).get(0);
    }

    private void assertCard(ShowcaseView tour, int title, int text) {
        List<TextView> texts = TestSupport.find(tour, TextView.class);
        // The first two TextViews under the tour, in tree order, are taken as the card's title and
        // text.
        assertEquals(activity.getString(title), texts.get(0).getText().toString());
        assertEquals(activity.getString(text), texts.get(1).getText().toString());
    }

    /** Alpha of the tour's dimming over the centre of the view: 0 inside the marking circle. */
    private static int dimmingOver(ShowcaseView tour, View view) {
        // Draws the tour into an offscreen bitmap of its own size, then turns the view's screen
        // position into tour coordinates by subtracting the tour's origin: for a tour at (0, 24)
        // and a 48 by 48 view at (16, 100), the sampled pixel is (40, 100).
        Bitmap shot = Bitmap.createBitmap(tour.getWidth(), tour.getHeight(), Bitmap.Config.ARGB_8888);
        tour.draw(new Canvas(shot));
        int[] origin = new int[2], at = new int[2];
        tour.getLocationOnScreen(origin);
        view.getLocationOnScreen(at);
        return Color.alpha(shot.getPixel(at[0] - origin[0] + view.getWidth() / 2,
                at[1] - origin[1] + view.getHeight() / 2));
    }

    @Test
    public void helpItemWalksTheTourStepByStepAndTheLastPressHidesIt() {
        // Marking the first run as done keeps the tour from starting by itself, so the only tour
        // is the one the help item starts.
        ImageUtils.getPreferences(activity).edit().putBoolean("firstRunPaletteEditor", false).commit();
        openEditor();
        assertNull(showcase());
        TabHost tabs = editor.requireView().findViewById(android.R.id.tabhost);
        // The tour starts from tab 2, so the tab checks below show the tour switching tabs itself.
        tabs.setCurrentTab(2);
        Toolbar toolbar = editor.requireView().findViewById(ViewIds.toolbar_palette);
        toolbar.getMenu().performIdentifierAction(ViewIds.menu_palette_editor_help, 0);
        shadowOf(Looper.getMainLooper()).idle();

        ShowcaseView tour = showcase();
        assertTrue(tour.isShowing());
        assertCard(tour, R.string.sv_palette_editor_title_0, R.string.sv_palette_editor_text_0);
        assertEquals(activity.getString(R.string.sv_button_next), button(tour).getText().toString());
        RadioGroup colours = editor.requireView().findViewById(ViewIds.paletteView);
        // The first card leaves a clear circle over the first colour while the third colour stays
        // dimmed.
        assertEquals("first colour marked", 0, dimmingOver(tour, colours.getChildAt(0)));
        assertTrue("third colour dimmed", dimmingOver(tour, colours.getChildAt(2)) > 0);

        int[][] steps = {  // title, text, current tab after the press
                {R.string.sv_palette_editor_title_1, R.string.sv_palette_editor_text_1, 0},
                {R.string.sv_palette_editor_title_2, R.string.sv_palette_editor_text_2, 1},
                {R.string.sv_palette_editor_title_3, R.string.sv_palette_editor_text_3, 1},
                {R.string.sv_palette_editor_title_4, R.string.sv_palette_editor_text_4, 1},
                {R.string.sv_palette_editor_title_5, R.string.sv_palette_editor_text_5, 1},
                {R.string.sv_palette_editor_title_6, R.string.sv_palette_editor_text_6, 1},
                {R.string.sv_palette_editor_title_20, R.string.sv_palette_editor_text_20, 2}};
        // Each press of Next moves to the next card and may switch tab; the last card, title_20,
        // leaves the editor on tab 2, the tab set before the help press.
        for (int[] step : steps) {
            button(tour).performClick();
            assertTrue(tour.isShowing());
            assertCard(tour, step[0], step[1]);
            assertEquals(step[2], tabs.getCurrentTab());
        }
        // Only the last card labels its button Close, and pressing it hides the tour instead of
        // advancing.
        assertEquals(activity.getString(R.string.sv_button_close), button(tour).getText().toString());
        button(tour).performClick();
        assertFalse(tour.isShowing());
    }

    @Test
    public void tourStartsByItselfOnTheEditorsFirstRunOnly() {
        // resetStatics cleared the cached preferences, so firstRunPaletteEditor has no stored
        // value yet.
        openEditor();   // the preference is unset: first run
        ShowcaseView tour = showcase();
        assertNotNull("tour in the editor's window", tour);
        assertTrue(tour.isShowing());
        assertCard(tour, R.string.sv_palette_editor_title_0, R.string.sv_palette_editor_text_0);

        // After dismiss a second opening shows no tour, so showing it the first time ended the
        // editor's first run.
        editor.dismiss();
        openEditor();
        assertNull(showcase());
    }
}
