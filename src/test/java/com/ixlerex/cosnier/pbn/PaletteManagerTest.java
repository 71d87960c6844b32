/*
 * Checks that PaletteManager persists palettes in the app preferences: palettes written by save
 * come back through a new manager's load, and save only writes once load has run. It also covers
 * parsePalettes on duplicates and broken JSON, and removal by index. The last test shows that
 * ProjectManager keeps the same save-after-load rule for projects, under its own key.
 */
package com.ixlerex.cosnier.pbn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixlerex.cosnier.pbn.helpers.ImageUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaletteManagerTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        context = RuntimeEnvironment.getApplication();
    }

    private static Palette palette(String name, int... colors) {
        Palette p = new Palette();
        p.displayName = name;
        p.palette = colors;
        return p;
    }

    /**
     * Builds the same kind of JSON array string the manager stores, from each palette's toJson.
     */
    private static String json(Palette... palettes) {
        JSONArray array = new JSONArray();
        for (Palette p : palettes) {
            array.put(p.toJson());
        }
        return array.toString();
    }

    @Test
    public void saveThenLoadInANewManagerGivesThePalettesBack() {
        PaletteManager saving = new PaletteManager();
        saving.load(context);
        // Alpha values 0x80 and 0x00 must survive the round trip, so colours keep all 32 bits.
        saving.add(palette("Greys", 0xFF707070, 0x80FFFFFF));
        saving.add(palette("Sea", 0x00123456));
        saving.save(context);

        PaletteManager loading = new PaletteManager();
        loading.load(context);
        loading.load(context); // a second load replaces the list, not appends to it
        assertEquals(2, loading.getCount());
        assertEquals("Greys", loading.getPalette(0).displayName);
        assertArrayEquals(new int[]{0xFF707070, 0x80FFFFFF}, loading.getPalette(0).palette);
        assertEquals("Sea", loading.getPalette(1).displayName);
        assertArrayEquals(new int[]{0x00123456}, loading.getPalette(1).palette);
    }

    @Test
    public void saveBeforeLoadLeavesStoredPalettesAlone() {
        SharedPreferences prefs = ImageUtils.getPreferences(context);
        String stored = json(palette("Kept", 0xFF000000));
        // The stored string is written straight into the "palettes" key that the manager reads.
        prefs.edit().putString("palettes", stored).commit();
        PaletteManager unloaded = new PaletteManager();
        unloaded.add(palette("Lost", 0xFFFFFFFF));
        unloaded.save(context);
        // An unloaded manager's save is ignored, so the stored string stays unchanged.
        assertEquals(stored, prefs.getString("palettes", null));
    }

    @Test
    public void duplicatesWithinOneStringAreDropped() {
        PaletteManager manager = new PaletteManager();
        // The second A has the same name and colours as the first and is dropped; B has the same
        // colours but another name, so it stays at index 1.
        manager.parsePalettes(json(palette("A", 1, 2), palette("A", 1, 2), palette("B", 1, 2)));
        assertEquals(2, manager.getCount());
        assertEquals("B", manager.getPalette(1).displayName);
    }

    @Test
    public void malformedJsonKeepsThePalettesParsedBefore() {
        PaletteManager manager = new PaletteManager();
        manager.parsePalettes(json(palette("A", 1)));
        // Cut off mid-object, this string must not wipe the palette parsed by the first call.
        manager.parsePalettes("[{\"displayName\": \"B\"}, {\"displayName\": ");
        assertEquals("A", manager.getPalette(0).displayName);
    }

    @Test
    public void removeShiftsLaterPalettesDown() {
        PaletteManager manager = new PaletteManager();
        // Palettes with no colours are enough here, since only the names are checked.
        manager.parsePalettes(json(palette("A"), palette("B"), palette("C")));
        manager.removePalette(0);
        assertEquals(2, manager.getCount());
        assertEquals("B", manager.getPalette(0).displayName);
        assertEquals("C", manager.getPalette(1).displayName);
    }

    /** ProjectManager mirrors PaletteManager, but under its own key and with whole projects. */
    @Test
    public void projectManagerSavesOnlyAfterLoadAndLoadsProjectsBack() throws Exception {
        Project lake = ProjectTest.sample();
        Project sea = ProjectTest.sample();
        sea.displayName = "Sea";
        ProjectManager unloaded = new ProjectManager();
        unloaded.add(lake);
        unloaded.save(context);
        // Until load has run, ProjectManager's save writes nothing under "projects".
        assertFalse(ImageUtils.getPreferences(context).contains("projects"));

        ProjectManager saving = new ProjectManager();
        saving.load(context);
        saving.add(lake);
        saving.add(sea);
        saving.save(context);
        ProjectManager loading = new ProjectManager();
        loading.load(context);
        assertEquals(2, loading.getCount());
        // Each reloaded project must match its original under ProjectTest's comparison, in the
        // order they were added.
        ProjectTest.assertSameProject(lake, loading.getProject(0));
        ProjectTest.assertSameProject(sea, loading.getProject(1));
    }
}
