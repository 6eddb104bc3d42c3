package com.ixrovio.util.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vehicle type with its Hebrew name: {"id": int, "hebName": str} (the same key as FuelType;
 * "heName" is accepted too).
 */
public class VehicleType {

    private int id;
    private String heName;

    public VehicleType(int id, String heName) {
        this.id = id;
        this.heName = heName;
    }

    /**
     * Lenient parse: entries that are not objects are skipped, and missing fields become 0 or "".
     */
    public static ArrayList<VehicleType> convertJSONToArray(JSONArray jsonArray) {
        ArrayList<VehicleType> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            if (json == null) {
                continue;
            }
            String heName = json.optString("hebName", json.optString("heName", ""));
            list.add(new VehicleType(json.optInt("id", 0), heName));
        }
        return list;
    }

    public int getId() {
        return id;
    }

    public String getHeName() {
        return heName;
    }
}
