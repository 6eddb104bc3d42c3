package com.ixrovio.util.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sub-region of a MainRegion: {"id": int, "name": str}. The selected flag is local UI state and is
 * not read from the JSON. Serializable because User holds a list of them.
 */
public class SubRegion implements Serializable {

    private int id;
    private String name;
    private boolean selected;

    public SubRegion(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Lenient parse: a null array gives an empty list, entries that are not objects are skipped,
     * and missing fields become -1 or "".
     */
    public static ArrayList<SubRegion> convertJSONToArray(JSONArray jsonArray) {
        ArrayList<SubRegion> list = new ArrayList<>();
        if (jsonArray == null) return list;
        for (int i = 0; i < jsonArray.length(); i++) {
            SubRegion subRegion = convertJSONToSubRegion(jsonArray.optJSONObject(i));
            if (subRegion != null) list.add(subRegion);
        }
        return list;
    }

    /**
     * Returns null for a null object.
     */
    public static SubRegion convertJSONToSubRegion(JSONObject json) {
        if (json == null) return null;
        return new SubRegion(json.optInt("id", -1), json.optString("name", ""));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
