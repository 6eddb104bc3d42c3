package com.ixrovio.util.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Category of a user, place or supplier: {"id": int, "name": str}. Serializable because User holds
 * one.
 */
public class Category implements Serializable {

    private int id;
    private String name;

    public Category(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Lenient parse: entries that are not objects are skipped, and missing fields become -1 or "".
     */
    public static ArrayList<Category> convertJSONToArray(JSONArray jsonArray) {
        ArrayList<Category> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Category category = convertJSONToCategory(jsonArray.optJSONObject(i));
            if (category != null) list.add(category);
        }
        return list;
    }

    /**
     * Returns null for a null object (an absent "category"), so callers must check the result.
     */
    public static Category convertJSONToCategory(JSONObject json) {
        if (json == null) return null;
        return new Category(json.optInt("id", -1), json.optString("name", ""));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
