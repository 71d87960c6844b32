/*
 * Holds a named list of ARGB colors and converts it to and from JSON, writing colors as hex
 * strings and reading back either hex strings or plain integers. Unreadable data keeps the current
 * values or becomes transparent.
 */
package com.ixlerex.cosnier.pbn;

import android.graphics.Color;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Palette implements Serializable {
    public String displayName = "";
    public int[] palette = new int[0];

    /**
     * Return a JSONObject representing this palette
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("displayName", displayName);
            JSONArray arrayJson = new JSONArray();
            for (int i = 0; i < palette.length; i++) {
                // Hex text keeps the sign bit readable, so an opaque color such as 0xFF707070 is
                // written as "ff707070" and not as a negative decimal.
                arrayJson.put(i, Integer.toHexString(palette[i]));
            }
            json.put("palette", arrayJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * A missing name leaves displayName unchanged, and a missing palette array leaves the old
     * colors in place.
     */
    public void fromJson(JSONObject json) {
        try {
            displayName = json.getString("displayName");
        } catch (JSONException e) {
        }
        try {
            JSONArray arrayJson = json.getJSONArray("palette");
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
                        // Parsing as a long lets "ff707070", which is above Integer.MAX_VALUE,
                        // succeed; the int cast then gives back the negative 0xFF707070.
                        c = (int) Long.parseLong((String) value, 16);
                    } catch (Exception e) {
                    }
                } else if (value instanceof Integer) {
                    c = (Integer) value;
                }
                palette[i] = c;
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public int hashCode() {
        int result = displayName != null ? displayName.hashCode() : 0;
        // Combines the name and the color contents with the usual 31 multiplier; PaletteManager
        // uses the result as the key that rejects duplicates while parsing.
        result = 31 * result + Arrays.hashCode(palette);
        return result;
    }

    @Override
    public String toString() {
        String message;
        try {
            message = toJson().toString(4);
        } catch (Exception e) {
            e.printStackTrace();
            message = e.toString();
        }
        return message;
    }


}
