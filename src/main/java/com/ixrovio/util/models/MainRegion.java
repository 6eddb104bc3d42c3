/*
 * Regions read from JSON. Each region owns a list of sub-regions, a SubRegionsAdapter built over
 * that same list, and an open/closed flag. Parsing needs a Context only because every region
 * creates its adapter at construction time.
 */
package com.ixrovio.util.models;

import android.content.Context;

import com.ixrovio.main.profile.adapters.SubRegionsAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainRegion {

    private int id;
    private String name;
    private ArrayList<SubRegion> subRegions;
    /**
     * Created once in the constructor from the list passed in; setSubRegions does not rebuild it.
     */
    private SubRegionsAdapter subRegionsAdapter;
    /**
     * Starts false and changes only through setOpen.
     */
    private boolean isOpen;

    public MainRegion(int id, String name, ArrayList<SubRegion> subRegions, Context context) {
        this.id = id;
        this.name = name;
        this.subRegions = subRegions;
        this.subRegionsAdapter = new SubRegionsAdapter(context, subRegions);
    }

    /**
     * Entries that are not objects are skipped, a missing id becomes -1 and a missing name an
     * empty string. optJSONArray gives null when subRegions is absent, and that null is passed on
     * to SubRegion.convertJSONToArray.
     */
    public static ArrayList<MainRegion> convertJSONToArray(JSONArray jsonArray, Context context) {

        ArrayList<MainRegion> list = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            if (json == null) {
                continue;
            }
            int id = json.optInt("id", -1);
            String name = json.optString("name", "");
            ArrayList<SubRegion> subRegions = SubRegion.convertJSONToArray(json.optJSONArray("subRegions"));
            list.add(new MainRegion(id, name, subRegions, context));
        }
        return list;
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

    public ArrayList<SubRegion> getSubRegions() {
        return subRegions;
    }

    public void setSubRegions(ArrayList<SubRegion> subRegions) {
        this.subRegions = subRegions;
    }

    public SubRegionsAdapter getSubRegionsAdapter() {
        return subRegionsAdapter;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }
}
