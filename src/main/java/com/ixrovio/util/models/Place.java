package com.ixrovio.util.models;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Place built from server JSON: {"id", "name", "address", "website", "desc", "phone", "max": int,
 * "share": bool, "category": {"id","name"}, "subRegion": {"id","name"}}. Serializable so an edit
 * can hand the saved place to the detail screen.
 */
public class Place implements Serializable {

    private int id;
    private String name;
    private String address;
    private String website;
    private String desc;
    private String phone;
    private int max;
    private boolean share;
    private Category category;
    private SubRegion subRegion;

    public Place(int id, String name, String address, String website, String desc, String phone,
                 int max, boolean share, Category category, SubRegion subRegion) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.website = website;
        this.desc = desc;
        this.phone = phone;
        this.max = max;
        this.share = share;
        this.category = category;
        this.subRegion = subRegion;
    }

    /**
     * Entries that fail to parse are skipped.
     */
    public static ArrayList<Place> convertJSONToArray(JSONArray jsonArray) {
        ArrayList<Place> places = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            Place place = jsonObject == null ? null : convertJSONToPlace(jsonObject);
            if (place != null) places.add(place);
        }
        return places;
    }

    /**
     * Returns null when "id", "name", "category" or "subRegion" is missing, since the list shows
     * the category and sub-region names unchecked. The other texts default to "", max to 0 and
     * share to false.
     */
    public static Place convertJSONToPlace(JSONObject jsonObject) {
        Place place = null;
        try {
            place = new Place(jsonObject.getInt("id"), jsonObject.getString("name"),
                    jsonObject.optString("address", ""), jsonObject.optString("website", ""),
                    jsonObject.optString("desc", ""), jsonObject.optString("phone", ""),
                    jsonObject.optInt("max", 0), jsonObject.optBoolean("share", false),
                    Category.convertJSONToCategory(jsonObject.getJSONObject("category")),
                    SubRegion.convertJSONToSubRegion(jsonObject.getJSONObject("subRegion")));
        } catch (JSONException e) {
            Log.d("TAG", "Place convertJSONToPlace error: " + e);
        }
        return place;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getWebsite() {
        return website;
    }

    public String getDesc() {
        return desc;
    }

    public String getPhone() {
        return phone;
    }

    public int getMax() {
        return max;
    }

    public boolean isShare() {
        return share;
    }

    public Category getCategory() {
        return category;
    }

    public SubRegion getSubRegion() {
        return subRegion;
    }
}
