/*
 * Parses galleries, each with an id, a name, a main flag and a list of Image entries, from JSON
 * given either as a whole array or as one object. Both parsers require id, name and main, treat
 * media as optional, and pass the media array to Image.convertJSONToArray. JSON errors are caught
 * and logged, so callers get a partial list or null instead of an exception.
 */
package com.ixrovio.util.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gallery {

    private int id;
    private String name;
    private boolean main;
    private ArrayList<Image> media;

    public Gallery(int id, String name, boolean main, ArrayList<Image> media) {
        this.id = id;
        this.name = name;
        this.main = main;
        this.media = media;
    }

    /**
     * A missing or mistyped id, name or main on any entry throws inside the loop and stops it,
     * leaving only earlier galleries in the result. For example, a bad second entry out of five
     * returns one gallery. An empty array gives an empty list.
     */
    public static ArrayList<Gallery> convertJSONToArray(JSONArray customerGalleries) {

        int id;
        String name;
        boolean main;
        ArrayList<Gallery> galleries = new ArrayList<>();
        JSONObject jsonObject;
        JSONArray jsonArray;
        ArrayList<Image> media;
        try {
            for (int i = 0; i < customerGalleries.length(); i++) {
                jsonObject = customerGalleries.getJSONObject(i);
                id = jsonObject.getInt("id");
                name = jsonObject.getString("name");
                main = jsonObject.getBoolean("main");
                jsonArray = jsonObject.optJSONArray("media");
                // An absent or non-array media key gives an empty list rather than null, so
                // getMedia can be iterated without a null check.
                if (jsonArray == null) {
                    media = new ArrayList<>();
                } else {
                    media = Image.convertJSONToArray(jsonArray);
                }
                galleries.add(new Gallery(id, name, main, media));
            }
        } catch (JSONException e) {
            Log.d("TAG", "Gallery convertJSONToArrayList error: " + e);
        }
        return galleries;
    }

    /**
     * Returns null when any required key fails. A missing media array alone does not cause
     * failure; it becomes an empty list.
     */
    public static Gallery convertJSONToGallery(JSONObject jsonObject) {

        int id;
        String name;
        boolean main;
        Gallery gallery = null;
        JSONArray jsonArray;
        ArrayList<Image> media;
        try {
            id = jsonObject.getInt("id");
            name = jsonObject.getString("name");
            main = jsonObject.getBoolean("main");

            jsonArray = jsonObject.optJSONArray("media");
            if (jsonArray == null) {
                media = new ArrayList<>();
            } else {
                media = Image.convertJSONToArray(jsonArray);
            }
            gallery = new Gallery(id, name, main, media);

        } catch (JSONException e) {
            Log.d("TAG", "Gallery convertJSONToGallery error: " + e);
        }
        return gallery;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public ArrayList<Image> getMedia() {
        return media;
    }

    public void setMedia(ArrayList<Image> media) {
        this.media = media;
    }

}
