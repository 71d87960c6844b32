package com.ixlerex.cosnier.pbn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseArray;

import com.ixlerex.cosnier.pbn.helpers.ImageUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds the palettes in memory. They are persisted as one JSON array under the "palettes"
 * preference key.
 */
public class PaletteManager {
    private ArrayList<Palette> palettes = new ArrayList<>();
    private boolean loaded = false;

    /**
     * Returns the palette corresponding to the given index.
     *
     * @param index The index of the palette
     * @return The palette at the given index
     */
    Palette getPalette(int index) {
        return palettes.get(index);
    }

    /**
     * Clear all palettes. This does not delete the preferences!
     */
    public void clear() {
        palettes.clear();
    }

    /**
     * Loads the palettes from the preferences
     *
     * @param context Is used to open the preferences.
     */
    public void load(Context context) {
        // parsePalettes only appends, so clearing first makes load replace the list instead of
        // growing it.
        clear();
        SharedPreferences prefs = ImageUtils.getPreferences(context);
        String jsonString = prefs.getString("palettes", "[]");
        parsePalettes(jsonString);
        // Set only after a load. save does nothing until then, so an unloaded, empty list never
        // overwrites stored palettes.
        loaded = true;
    }

    /**
     * Add the given palette
     */
    void add(Palette palette) {
        palettes.add(palette);
    }

    /**
     * Parse the given JSON string and add all its palettes, skipping duplicates
     */
    void parsePalettes(String jsonString) {
        // Duplicates are detected by hashCode alone, and only within this string. Palettes already
        // in the list are not compared.
        SparseArray<Palette> map = new SparseArray<>();
        try {
            // Malformed JSON stops parsing at the failing entry. Palettes added before it stay in
            // the list.
            JSONArray arrayJson = (JSONArray) new JSONTokener(jsonString).nextValue();
            for (int i = 0; i < arrayJson.length(); i++) {
                Palette palette = new Palette();
                palette.fromJson((JSONObject) arrayJson.get(i));
                int key = palette.hashCode();
                if (map.get(key) == null) {
                    map.put(key, palette);
                    palettes.add(palette);
                } else {
                    Log.d("PaletteManager", "Palette duplicated!");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return Returns a JSON string with all the palettes.
     */
    String toJsonString() {
        JSONArray arrayJson = new JSONArray();
        for (int i = 0; i < palettes.size(); i++) {
            arrayJson.put(palettes.get(i).toJson());
        }
        String string;
        try {
            // One-space indentation keeps the stored text small but readable. The compact form is
            // used if indenting fails.
            string = arrayJson.toString(1);
        } catch (JSONException e) {
            string = arrayJson.toString();
        }
        return string;
    }

    /**
     * Remove a palette corresponding to the given curIndex
     */
    void removePalette(int curIndex) {
        // Later palettes shift down by one, so indexes held elsewhere move with them.
        palettes.remove(curIndex);
    }

    /**
     * Saves all palettes
     *
     * @param context Is used to save the preferences.
     */
    public void save(Context context) {
        if (!loaded) {
            return;
        }
        String jsonString = toJsonString();
        SharedPreferences prefs = ImageUtils.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("palettes", jsonString);
        // apply updates the preferences in memory at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * @return getCount Returns the number of palettes.
     */
    int getCount() {
        return palettes.size();
    }

    /**
     * clear the palettes
     */
    void clearPalettes() {
        palettes.clear();
    }


}
