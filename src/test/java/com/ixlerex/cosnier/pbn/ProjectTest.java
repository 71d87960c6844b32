/*
 * Checks that a Project survives its JSON form, a save and reload, and the duplicate check of
 * ProjectManager. sample builds a project whose public fields all differ from a fresh Project, and
 * assertSameProject compares two projects field by field through reflection, so a public field
 * added to Project is covered without changing these tests. Each test starts from resetStatics, so
 * preferences written by save in one test cannot be read in another.
 */
package com.ixlerex.cosnier.pbn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProjectTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        context = RuntimeEnvironment.getApplication();
    }

    /** A project whose every field differs from the defaults. */
    static Project sample() {
        // Every value is set away from its default, including colours with alpha 0x80 and 0x00, so
        // a round trip that dropped the alpha byte would show.
        Project p = new Project();
        p.displayName = "Lake";
        p.imageFilename = "content://media/7";
        p.blurType = 2;
        p.blurSize = 9;
        p.numColor = 3;
        p.paletteAuto = false;
        p.palette = new int[]{0xFF707070, 0x80123456, 0x00ABCDEF};
        p.smoothIteration = 4;
        p.simplificationDistance = 2.5f;
        p.minimumArea = 0.75f;
        p.polygonThickness = 3.25f;
        p.strokeColor = 0x80112233;
        p.backgroundMapIndex = 1;
        p.showLabels = false;
        p.fontSize = 11;
        p.showArrow = false;
        p.iteration = 3;
        p.startNumber = 5;
        p.paperSize = "A3";
        p.paperPortrait = false;
        p.viewScaleFactor = 1.5f;
        p.viewPanOffsetX = -12.5f;
        p.viewPanOffsetY = 40f;
        // A 4 by 2 bitmap: columns 0 and 1 are red, columns 2 and 3 blue.
        p.icon = TestSupport.bands(4, 2, Color.RED, Color.BLUE);
        return p;
    }

    static void assertSameProject(Project expected, Project actual) throws IllegalAccessException {
        // getFields lists only public fields, inherited ones included, so private state of Project
        // is never compared.
        for (Field f : Project.class.getFields()) {
            Object e = f.get(expected);
            Object a = f.get(actual);
            // Arrays need element comparison because equals on an array compares references, and
            // bitmaps need sameAs, which compares size, config and pixels; the branch is chosen by
            // the expected value, so a null expected field falls through to assertEquals.
            if (e instanceof int[]) {
                assertArrayEquals(f.getName(), (int[]) e, (int[]) a);
            } else if (e instanceof Bitmap) {
                assertTrue(f.getName(), ((Bitmap) e).sameAs((Bitmap) a));
            } else {
                assertEquals(f.getName(), e, a);
            }
        }
    }

    @Test
    public void jsonRoundTripKeepsEveryFieldAlphaAndIcon() throws Exception {
        Project original = sample();
        Project defaults = new Project();
        for (Field f : Project.class.getFields()) {
            // A field left at its default would not show a loss.
            assertNotEquals(f.getName(), f.get(defaults), f.get(original));
        }
        Project copy = new Project();
        // Parsing the printed string rather than reusing the JSONObject sends every value through
        // its text form, as it would be on disk.
        copy.fromJson(new JSONObject(original.toJson().toString()));
        assertSameProject(original, copy);
    }

    @Test
    public void paletteIsCutOrPaddedToNumColor() throws Exception {
        JSONObject json = sample().toJson();
        Project p = new Project();
        // put changes json in place, so the second fromJson reads the same object with numColor
        // now 2: with 5 the three stored colours are followed by two zeros, with 2 the last colour
        // is dropped.
        p.fromJson(json.put("numColor", 5));
        assertArrayEquals(new int[]{0xFF707070, 0x80123456, 0x00ABCDEF, 0, 0}, p.palette);
        p.fromJson(json.put("numColor", 2));
        assertArrayEquals(new int[]{0xFF707070, 0x80123456}, p.palette);
    }

    @Test
    public void nanViewValuesAreWrittenAsZeroPanAndUnitScale() throws Exception {
        Project p = sample();
        p.viewPanOffsetX = Float.NaN;
        p.viewPanOffsetY = Float.NaN;
        p.viewScaleFactor = Float.NaN;
        JSONObject json = p.toJson();
        // A NaN pan or scale is written as the neutral view, pan 0 and scale 1, and the icon is
        // still written.
        assertEquals(0, json.getDouble("viewPanOffsetX"), 0);
        assertEquals(0, json.getDouble("viewPanOffsetY"), 0);
        assertEquals(1, json.getDouble("viewScaleFactor"), 0);
        assertTrue(json.has("icon"));
    }

    @Test
    public void missingOrMistypedKeysKeepCurrentValues() throws Exception {
        Project p = sample();
        // blurType and palette hold strings where a number and an array belong and are skipped,
        // the integer 3 is accepted for the float viewScaleFactor, and every key absent from the
        // object leaves its field as it was.
        p.fromJson(new JSONObject("{\"blurType\": \"strong\", \"palette\": \"none\", \"viewScaleFactor\": 3}"));
        Project expected = sample();
        expected.viewScaleFactor = 3;
        assertSameProject(expected, p);
    }

    @Test
    public void saveThenLoadLastRestoresTheProject() throws Exception {
        Project saved = sample();
        saved.save(context);
        Project loaded = new Project();
        // loadLast reads what save stored through the same context; the preferences were reset in
        // setUp, so nothing older can be found.
        loaded.loadLast(context);
        assertSameProject(saved, loaded);
    }

    @Test
    public void projectsDifferingOnlyInTheirIconAreDuplicates() {
        Project other = sample();
        other.icon = TestSupport.bands(4, 2, Color.GREEN);
        ProjectManager manager = new ProjectManager();
        // Both projects go through one JSON array string, and a count of 1 shows that the icon
        // plays no part in deciding a duplicate.
        manager.parseProjects(new JSONArray().put(sample().toJson()).put(other.toJson()).toString());
        assertEquals(1, manager.getCount());
    }
}
