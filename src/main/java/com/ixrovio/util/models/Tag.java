package com.ixrovio.util.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tag of a business contact: {"id": int, "name": str}. Tags added in the app get id 0, since only
 * their names are sent to the server.
 */
public class Tag {

    private int id;
    private String name;

    public Tag(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Never returns null: a null array gives an empty list, and a malformed entry stops the loop,
     * keeping the tags parsed before it.
     */
    public static ArrayList<Tag> convertJSONToArrayList(JSONArray jsonArray) {
        ArrayList<Tag> tags = new ArrayList<>();
        if (jsonArray == null) return tags;
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                tags.add(new Tag(jsonObject.optInt("id", 0), jsonObject.getString("name")));
            }
        } catch (JSONException e) {
            Log.d("TAG", "Tag convertJSONToArrayList error: " + e);
        }
        return tags;
    }

    public String getName() {
        return name;
    }
}
