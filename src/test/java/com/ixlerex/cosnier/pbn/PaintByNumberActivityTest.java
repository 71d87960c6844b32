/*
 * Drives PaintByNumberActivity under Robolectric through its menu and answers its document
 * requests with files in a temporary folder. It checks the results through the shown bitmap, the
 * saved last project and the engine's parameters. Every test starts from reset statics and a
 * 90-by-40 photo of three colours, so the diagram should have borders only where the colours meet.
 */
package com.ixlerex.cosnier.pbn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.ixlerex.cosnier.pbn.engine.NativePBN;
import com.ixlerex.cosnier.pbn.helpers.ClickableImageView;
import com.ixlerex.cosnier.pbn.helpers.ImageUtils;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The activity's jobs, as a user does them: open a photo, edit its palette, export it.
 */
@RunWith(RobolectricTestRunner.class)
public class PaintByNumberActivityTest {
    private static final int RED = 0xFFE02020;
    private static final int GREEN = 0xFF20A040;
    private static final int BLUE = 0xFF2040E0;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File photo;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        // The photo is saved as a PNG in the rule's folder, which is deleted after each test.
        photo = TestSupport.savePng(TestSupport.bands(90, 40, RED, GREEN, BLUE), folder.newFile("photo.png"));
    }

    /** Starts the activity and answers its next request with the given file. */
    private static void answer(PaintByNumberActivity activity, File file) {
        // Taking the next request consumes it, so each call answers exactly one pending request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Idling the main looper runs the work the result posted, so the caller sees its effects
        // when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PaintByNumberActivity openPhoto() {
        PaintByNumberActivity activity = Robolectric.buildActivity(PaintByNumberActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(ViewIds.menu_open_image);
        answer(activity, photo);
        return activity;
    }

    private static Bitmap diagram(Activity activity) {
        ClickableImageView view = activity.findViewById(ViewIds.diagramView);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Whether the column x of the diagram holds an outline pixel (anything darker than white),
     * looked for above the labels, which sit at the bands' middle.
     */
    private static boolean outlineAt(Bitmap diagram, int x) {
        for (int dx = -1; dx <= 1; dx++) {
            // Rows are 40 high, so row 8 is checked. Only the low (blue) byte is tested, so a
            // pixel counts as outline when its blue is below 192. Checking three columns allows
            // the border to be one pixel off.
            if ((diagram.getPixel(x + dx, diagram.getHeight() / 5) & 0xFF) < 0xC0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void openingAPhotoShowsItsDiagramAndKeepsIt() {
        PaintByNumberActivity activity = openPhoto();

        Bitmap diagram = diagram(activity);
        assertEquals(90, diagram.getWidth());
        assertEquals(40, diagram.getHeight());
        // Three colours over 90 pixels meet at x = 30 and x = 60, while x = 15 sits inside the
        // first band.
        assertTrue(outlineAt(diagram, 30));
        assertTrue(outlineAt(diagram, 60));
        assertFalse(outlineAt(diagram, 15));

        Project last = new Project();
        last.loadLast(activity);
        // The last project records the chosen file's URI and its name without the extension.
        assertEquals(Uri.fromFile(photo).toString(), last.imageFilename);
        assertEquals("photo", last.displayName);
    }

    @Test
    public void aSavedPaletteRedrawsTheDiagramAndStaysWithTheProject() {
        PaintByNumberActivity activity = openPhoto();
        // Both edits below go through the editor with firstRunPaletteEditor off and the engine set
        // to three colours, one per band.
        ImageUtils.getPreferences(activity).edit().putBoolean("firstRunPaletteEditor", false).commit();
        NativePBN.setIntegerParam(NativePBN.paramIdNumColors, 3);

        // Leaving without saving changes nothing.
        shadowOf(activity).clickMenuItem(ViewIds.menu_edit_palette);
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = ShadowDialog.getLatestDialog().findViewById(ViewIds.toolbar_palette);
        toolbar.getMenu().performIdentifierAction(ViewIds.menu_palette_color_remove, 0);
        toolbar.getMenu().performIdentifierAction(ViewIds.menu_palette_color_add, 0);
        // Clicking every ImageButton child of the toolbar must close the dialog without saving, so
        // the remove and add before it must leave the engine's count at 3.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, NativePBN.getIntegerParam(NativePBN.paramIdNumColors));

        // The first colour removed: its band takes the nearest remaining colour.
        int removed = NativePBN.getPaletteElement(0);
        shadowOf(activity).clickMenuItem(ViewIds.menu_edit_palette);
        shadowOf(Looper.getMainLooper()).idle();
        toolbar = ShadowDialog.getLatestDialog().findViewById(ViewIds.toolbar_palette);
        toolbar.getMenu().performIdentifierAction(ViewIds.menu_palette_color_remove, 0);
        toolbar.getMenu().performIdentifierAction(ViewIds.menu_palette_editor_save, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, NativePBN.getIntegerParam(NativePBN.paramIdNumColors));
        Bitmap diagram = diagram(activity);
        // With two colours, two bands share one, so one of the two borders vanishes and the two
        // columns now disagree.
        assertNotEquals(outlineAt(diagram, 30), outlineAt(diagram, 60));

        activity.finish();
        // A fresh activity must restore the saved palette from the last project, put it back into
        // the engine and redraw with it.
        PaintByNumberActivity again = Robolectric.buildActivity(PaintByNumberActivity.class).setup().get();
        Project last = new Project();
        last.loadLast(again);
        assertFalse(last.paletteAuto);
        assertEquals(2, last.palette.length);
        assertNotEquals(removed, last.palette[0]);
        assertEquals(2, NativePBN.getIntegerParam(NativePBN.paramIdNumColors));
        assertNotEquals(outlineAt(diagram(again), 30), outlineAt(diagram(again), 60));
    }

    @Test
    public void eachExportTypeWritesAFileThatOpens() throws Exception {
        PaintByNumberActivity activity = openPhoto();
        // Indexed by position in the export dialog; the last entry writes a PNG again, at a
        // smaller width.
        String[] names = {"photo.pdf", "photo.svg", "photo.png", "photo.jpg", "photo.png"};
        for (int type = 0; type < names.length; type++) {
            shadowOf(activity).clickMenuItem(ViewIds.menu_export);
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(type);
            // Peeking leaves the request pending, so answer can consume it after the suggested
            // name is checked.
            Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
            assertEquals(names[type], request.getStringExtra(Intent.EXTRA_TITLE));
            File file = folder.newFile("export" + type);
            answer(activity, file);

            if (type == 0) {
                try (PDDocument pdf = Loader.loadPDF(file)) {
                    assertEquals(2, pdf.getNumberOfPages());
                }
            } else if (type == 1) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Turning off external DTD loading lets the SVG parse without fetching its
                // DOCTYPE.
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                assertTrue(factory.newDocumentBuilder().parse(file)
                        .getElementsByTagName("path").getLength() >= 3);
            } else {
                Bitmap image = BitmapFactory.decodeFile(file.getPath());
                assertNotNull(image);
                assertEquals(type == 4 ? 1024 : 3072, image.getWidth());
            }
        }
    }
}
