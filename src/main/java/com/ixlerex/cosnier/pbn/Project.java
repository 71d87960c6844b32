/*
 * Holds the settings of one project: source image, blur, color count and palette, shape smoothing,
 * outlines, labels, paper, view zoom and pan, and an optional icon bitmap. All copying and storage
 * go through JSON: toJson and fromJson use the same keys, copy and copyFrom round-trip through
 * them, and save and loadLast keep one object under the "lastProject" preference. The constructor
 * fills defaults through the three reset methods, so fromJson only overwrites fields whose keys
 * are present and readable. hashCode covers every field except the icon, and ProjectManager uses
 * it to spot duplicates.
 */
package com.ixlerex.cosnier.pbn;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.ixlerex.cosnier.pbn.helpers.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Project implements Serializable {

    /**
     * The name of the project
     */
    public String displayName = "";
    /**
     * The name of the source image file
     */
    public String imageFilename = "";
    /**
     * Blur type
     */
    public int blurType;
    /**
     * Blur size
     */
    public int blurSize;

    /**
     * Number of colors quantized
     */
    public int numColor;
    /**
     * Palette auto
     */
    public boolean paletteAuto;
    /**
     * The palette used
     */
    public int[] palette;
    /**
     * Smooth iteration
     */
    public int smoothIteration;
    /**
     * The parameter "distance" used to smoothen the shape
     */
    public float simplificationDistance;
    /**
     * The parameter "area" used to smoothen the shape
     */
    public float minimumArea;
    /**
     * The outlines thickness
     */
    public float polygonThickness;
    /**
     * The outlines color
     */
    public int strokeColor;
    /**
     * The index of the background map
     */
    public int backgroundMapIndex;
    /**
     * Show label (boolean)
     */
    public boolean showLabels;
    /**
     * Font size of the labels
     */
    public int fontSize;
    /**
     * Show arrow (boolean)
     */
    public boolean showArrow;
    /**
     * Iterations applied for optimization
     */
    public int iteration;
    /**
     * Start label value
     */
    public int startNumber;
    /**
     * Paper size
     */
    public String paperSize;
    /**
     * Paper orientation
     */
    public boolean paperPortrait;
    /**
     * The view zoom factor
     */
    public float viewScaleFactor;
    /**
     * The view pan offset in X
     */
    public float viewPanOffsetX;
    /**
     * The view pan offset in Y
     */
    public float viewPanOffsetY;
    /**
     * The icon
     */
    public Bitmap icon = null;

    /**
     * Create a new project and sets the default values
     */
    public Project() {
        // The three resets together assign every field that has no initializer, so a new project
        // is complete before any fromJson call; palette starts empty and is sized to numColor only
        // when fromJson runs.
        resetDefaults();
        resetLabelDefaults();
        resetViewDefaults();
    }

    /**
     * Create a copy duplicate of this parameter
     *
     * @return A duplicate instance
     */
    public Project copy() {
        // Going through JSON gives the copy its own palette array and a freshly decoded icon, so
        // later changes to the copy do not reach this instance; fields absent from the JSON keep
        // the constructor defaults.
        Project copy = new Project();
        copy.fromJson(toJson());
        return copy;
    }

    /**
     * Get the last project parameters
     */
    public void loadLast(Context context) {
        SharedPreferences prefs = ImageUtils.getPreferences(context);
        // When nothing has been saved, the "{}" default parses to an empty object, so no field
        // changes except that the palette is resized to numColor.
        String jsonString = prefs.getString("lastProject", "{}");
        try {
            // Malformed stored text raises JSONException, which is printed and leaves this project
            // as it was.
            JSONObject json = (JSONObject) new JSONTokener(jsonString).nextValue();
            fromJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copy parameter from the project source into this instance
     */
    public void copyFrom(Project src) {
        // Keys missing from the source JSON leave this instance's values untouched; a source with
        // no icon writes no "icon" key, so this project keeps its own icon.
        fromJson(src.toJson());
    }

    /**
     * Load the parameters from a JSONObject
     */
    public void fromJson(JSONObject json) {

        // Each key is read in its own try, so a missing or wrongly typed value leaves only that
        // field as it was and the remaining keys are still read.
        try {
            displayName = json.getString("displayName");
        } catch (JSONException e) {
        }
        try {
            imageFilename = json.getString("imageFilename");
        } catch (JSONException e) {
        }
        try {
            blurType = json.getInt("blurType");
        } catch (JSONException e) {
        }
        try {
            blurSize = json.getInt("blurSize");
        } catch (JSONException e) {
        }
        try {
            numColor = json.getInt("numColor");
        } catch (JSONException e) {
        }
        try {
            paletteAuto = json.getBoolean("paletteAuto");
        } catch (JSONException e) {
        }
        try {
            JSONArray arrayJson = json.getJSONArray("palette");
            if (arrayJson != null) {
                int n = arrayJson.length();
                palette = new int[n];
                for (int i = 0; i < n; i++) {
                    // Unreadable entries fall back to a transparent color
                    Object value = null;
                    try {
                        value = arrayJson.get(i);
                    } catch (JSONException e) {
                    }
                    int c = Color.TRANSPARENT;
                    if (value instanceof String) {
                        try {
                            // Reading as a long accepts eight-digit hex such as "ff707070", which
                            // is outside the int range; the cast then restores the original
                            // negative int.
                            c = (int) Long.parseLong((String) value, 16);
                        } catch (Exception e) {
                        }
                    } else if (value instanceof Integer) {
                        c = (Integer) value;
                    }
                    palette[i] = c;
                }
            }
        } catch (JSONException e) {
        }
        // This runs whether or not a palette key was present, and after numColor has been read, so
        // the array ends up numColor long: extra colors are dropped and missing ones are padded
        // with 0, which is Color.TRANSPARENT. For example, the default empty palette with numColor
        // 7 becomes seven transparent entries.
        if (palette.length != numColor) {
            palette = Arrays.copyOf(palette, numColor);
        }
        try {
            smoothIteration = json.getInt("smoothIteration");
        } catch (JSONException e) {
        }
        try {
            simplificationDistance = (float) json.getDouble("simplificationDistance");
        } catch (JSONException e) {
        }
        try {
            minimumArea = (float) json.getDouble("minimumArea");
        } catch (JSONException e) {
        }
        try {
            polygonThickness = (float) json.getDouble("polygonThickness");
        } catch (JSONException e) {
        }
        try {
            strokeColor = json.getInt("strokeColor");
        } catch (JSONException e) {
        }
        try {
            backgroundMapIndex = json.getInt("backgroundMapIndex");
        } catch (JSONException e) {
        }
        try {
            showLabels = json.getBoolean("showLabels");
        } catch (JSONException e) {
        }
        try {
            fontSize = json.getInt("fontSize");
        } catch (JSONException e) {
        }
        try {
            showArrow = json.getBoolean("showArrow");
        } catch (JSONException e) {
        }
        try {
            iteration = json.getInt("iteration");
        } catch (JSONException e) {
        }
        try {
            startNumber = json.getInt("startNumber");
        } catch (JSONException e) {
        }
        try {
            paperSize = json.getString("paperSize");
        } catch (JSONException e) {
        }
        try {
            paperPortrait = json.getBoolean("paperPortrait");
        } catch (JSONException e) {
        }
        try {
            viewPanOffsetX = (float) json.getDouble("viewPanOffsetX");
        } catch (JSONException e) {
        }
        try {
            viewPanOffsetY = (float) json.getDouble("viewPanOffsetY");
        } catch (JSONException e) {
        }
        try {
            viewScaleFactor = (float) json.getDouble("viewScaleFactor");
        } catch (JSONException e) {
        }
        try {
            // The icon is Base64 text of PNG bytes, decoded with the same DEFAULT flags used when
            // writing; if the bytes do not form an image, BitmapFactory returns null and icon
            // becomes null.
            String base64String = json.getString("icon");
            if (base64String != null) {
                byte[] decodedString = Base64.decode(base64String, Base64.DEFAULT);
                icon = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Write all parameters in JSON
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("displayName", displayName);
            json.put("imageFilename", imageFilename);
            json.put("blurType", blurType);
            json.put("blurSize", blurSize);
            json.put("numColor", numColor);
            json.put("paletteAuto", paletteAuto);
            JSONArray arrayJson = new JSONArray();
            for (int i = 0; i < palette.length; i++) {
                // Integer.toHexString drops leading zeros, so transparent 0 is written as "0",
                // which fromJson parses back to 0.
                arrayJson.put(i, Integer.toHexString(palette[i]));
            }
            json.put("palette", arrayJson);
            json.put("smoothIteration", smoothIteration);
            json.put("simplificationDistance", simplificationDistance);
            json.put("minimumArea", minimumArea);
            json.put("polygonThickness", polygonThickness);
            json.put("strokeColor", strokeColor);
            json.put("backgroundMapIndex", backgroundMapIndex);
            json.put("showLabels", showLabels);
            json.put("fontSize", fontSize);
            json.put("showArrow", showArrow);
            json.put("iteration", iteration);
            json.put("startNumber", startNumber);
            json.put("paperSize", paperSize);
            json.put("paperPortrait", paperPortrait);
            // JSONObject rejects NaN with a JSONException, and because all puts share one try, a
            // single NaN would drop every later key; NaN is therefore written as the neutral pan 0
            // or zoom 1.
            json.put("viewPanOffsetX", Float.isNaN(viewPanOffsetX) ? 0 : viewPanOffsetX);
            json.put("viewPanOffsetY", Float.isNaN(viewPanOffsetY) ? 0 : viewPanOffsetY);
            json.put("viewScaleFactor", Float.isNaN(viewScaleFactor) ? 1 : viewScaleFactor);
            // The icon is only written when one exists; PNG keeps the bitmap lossless, and
            // fromJson decodes this same Base64 text.
            if (icon != null) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                icon.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
                json.put("icon", encodedImage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Save parameters in the preferences for reloading later
     */
    public void save(Context context) {
        String message;
        try {
            // Indented output is tried first; if that throws, the compact form is used, which
            // builds the JSON a second time.
            message = toJson().toString(1);
        } catch (JSONException e) {
            message = toJson().toString();
        }
        SharedPreferences prefs = ImageUtils.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // This is the key that loadLast reads; apply() writes to disk in the background, so save
        // returns before the data is stored.
        editor.putString("lastProject", message);
        editor.apply();
    }

    /**
     * reset default parameters
     */
    public void resetDefaults() {
        // Resets the processing, palette and paper settings only; labels and the view have their
        // own reset methods, and the name, image and icon keep their values.
        blurType = 1;
        blurSize = 4;
        numColor = 7;
        paletteAuto = true;
        palette = new int[0];
        smoothIteration = 1;
        simplificationDistance = 10;
        minimumArea = 6;
        polygonThickness = 1;
        strokeColor = 0xFF707070;
        backgroundMapIndex = 4;
        paperSize = "A4";
        paperPortrait = true;
    }

    /**
     * reset labels parameters
     */
    public void resetLabelDefaults() {
        showLabels = true;
        fontSize = 6;
        showArrow = true;
        iteration = 10;
        startNumber = 1;
    }

    /**
     * reset view's zoom and pan related parameters
     */
    public void resetViewDefaults() {
        viewPanOffsetX = 0;
        viewPanOffsetY = 0;
        // A zero scale factor is the stored default; toJson writes it unchanged, and only NaN is
        // replaced by 1.
        viewScaleFactor = 0;
    }

    @Override
    public int hashCode() {
        // ProjectManager.parseProjects uses this value to detect duplicates. The icon is left out,
        // so projects that differ only in their icon count as duplicates, while pan and zoom are
        // included, so a moved view makes a project distinct.
        int result = displayName != null ? displayName.hashCode() : 0;
        result = 31 * result + (imageFilename != null ? imageFilename.hashCode() : 0);
        result = 31 * result + blurType;
        result = 31 * result + blurSize;
        result = 31 * result + numColor;
        result = 31 * result + (paletteAuto ? 1 : 0);
        result = 31 * result + Arrays.hashCode(palette);
        result = 31 * result + smoothIteration;
        // The != +0.0f test is also false for -0.0f, so both zeros hash to 0 even though their bit
        // patterns differ.
        result = 31 * result + (simplificationDistance != +0.0f ? Float.floatToIntBits(simplificationDistance) : 0);
        result = 31 * result + (minimumArea != +0.0f ? Float.floatToIntBits(minimumArea) : 0);
        result = 31 * result + (polygonThickness != +0.0f ? Float.floatToIntBits(polygonThickness) : 0);
        result = 31 * result + strokeColor;
        result = 31 * result + backgroundMapIndex;
        result = 31 * result + (showLabels ? 1 : 0);
        result = 31 * result + fontSize;
        result = 31 * result + (showArrow ? 1 : 0);
        result = 31 * result + iteration;
        result = 31 * result + startNumber;
        result = 31 * result + (paperSize != null ? paperSize.hashCode() : 0);
        result = 31 * result + (paperPortrait ? 1 : 0);
        result = 31 * result + (viewPanOffsetX != +0.0f ? Float.floatToIntBits(viewPanOffsetX) : 0);
        result = 31 * result + (viewPanOffsetY != +0.0f ? Float.floatToIntBits(viewPanOffsetY) : 0);
        result = 31 * result + (viewScaleFactor != +0.0f ? Float.floatToIntBits(viewScaleFactor) : 0);
        return result;
    }

    @Override
    public String toString() {
        String message;
        try {
            // Returns JSON indented by four spaces; on failure it returns the exception text and
            // does not throw.
            message = toJson().toString(4);
        } catch (Exception e) {
            e.printStackTrace();
            message = e.toString();
        }
        return message;
    }

}
