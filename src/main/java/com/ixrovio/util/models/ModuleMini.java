/*
 * Light module descriptors read from a JSON array: an id and a name with dashboard and nav flags.
 */
package com.ixrovio.util.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleMini {

    private boolean dashboard;
    private boolean nav;
    private String name;
    private int id;

    public ModuleMini(String name, int id, boolean dashboard, boolean nav) {
        this.name = name;
        this.id = id;
        this.dashboard = dashboard;
        this.nav = nav;
    }

    /**
     * Only id is required. A missing or non-integer id, or a non-object entry, throws, prints the
     * stack trace and ends the loop, so the modules read so far are returned. name defaults to
     * empty and both flags to false; for example, {"id":4} yields name "", dashboard false and nav
     * false.
     */
    public static ArrayList<ModuleMini> convertJsonToArrayList(JSONArray jsonArray) {

        int id;
        boolean dashboard, nav;
        String name;
        JSONObject jsonObject;
        ArrayList<ModuleMini> modules = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                id = jsonObject.getInt("id");
                name = jsonObject.optString("name", "");
                dashboard = jsonObject.optBoolean("dashboard", false);
                nav = jsonObject.optBoolean("nav", false);
                modules.add(new ModuleMini(name, id, dashboard, nav));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return modules;
    }

    public boolean isDashboard() {
        return dashboard;
    }

    public void setDashboard(boolean dashboard) {
        this.dashboard = dashboard;
    }

    public boolean isNav() {
        return nav;
    }

    public void setNav(boolean nav) {
        this.nav = nav;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
