/*
 * Fuel type entries, each with an id and two names, read from a JSON array.
 */
package com.ixrovio.util.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FuelType {

    private int id;
    private String hebName;
    private String enName;

    public FuelType(int id, String hebName, String enName) {
        this.id = id;
        this.hebName = hebName;
        this.enName = enName;
    }

    /**
     * Parsing never throws for bad entries. Items that are not JSON objects are skipped, and
     * missing fields default to id 0 and empty names. The output can therefore be shorter than the
     * input but never contains null elements.
     */
    public static ArrayList<FuelType> convertJSONToArray(JSONArray jsonArray) {

        ArrayList<FuelType> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            if (json == null) {
                continue;
            }
            int id = json.optInt("id", 0);
            String hebName = json.optString("hebName", "");
            String enName = json.optString("enName", "");
            list.add(new FuelType(id, hebName, enName));
        }
        return list;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getHebName() {
        return hebName;
    }

    public void setHebName(String hebName) {
        this.hebName = hebName;
    }

    public String getEnName() {
        return enName;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }
}
