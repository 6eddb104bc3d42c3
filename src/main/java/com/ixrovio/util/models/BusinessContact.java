/*
 * Turns server JSON into business contact records holding identity fields plus lists of Tag and
 * Note objects. The list parser and the single-object parser both read id, name, email, phone,
 * desc and tags with strict getters, so any missing key raises JSONException. Each method catches
 * and logs that exception instead of propagating it. They differ on notes: the list form always
 * gives an empty notes list, while the single form parses the optional notes array.
 */
package com.ixrovio.util.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessContact {

    private int id;
    private String name;
    private String email;
    private String phone;
    private String desc;
    private ArrayList<Tag> tags;
    private ArrayList<Note> notes;

    public BusinessContact(int id, String name, String email, String phone, String desc, ArrayList<Tag> tags, ArrayList<Note> notes) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.desc = desc;
        this.tags = tags;
        this.notes = notes;
    }

    /**
     * A JSONException on item i ends the loop, so the result holds only the contacts before it.
     * For example, if the third entry lacks "email", two contacts are returned. An empty array
     * gives an empty list.
     */
    public static ArrayList<BusinessContact> convertJSONToArray(JSONArray commercialCustomers) {

        int id;
        String name, email, phone, desc;
        ArrayList<BusinessContact> customers = new ArrayList<>();
        JSONObject jsonObject;
        ArrayList<Tag> tags;
        ArrayList<Note> notes;
        try {
            for (int i = 0; i < commercialCustomers.length(); i++) {
                jsonObject = commercialCustomers.getJSONObject(i);
                id = jsonObject.getInt("id");
                name = jsonObject.getString("name");
                email = jsonObject.getString("email");
                phone = jsonObject.getString("phone");
                desc = jsonObject.getString("desc");
                tags = Tag.convertJSONToArrayList(jsonObject.getJSONArray("tags"));
                // Notes are not read here even if present in the JSON; each contact starts with
                // its own empty, mutable list.
                notes = new ArrayList<>();
                customers.add(new BusinessContact(id, name, email, phone, desc, tags, notes));
            }

        } catch (JSONException e) {
            Log.d("TAG", "Customer convertJSONToArrayList error: " + e);
        }
        return customers;
    }

    /**
     * Returns null, not a partial object, when any required key is missing or of the wrong type,
     * so callers must check for null.
     */
    public static BusinessContact convertJSONToBusinessContact(JSONObject jsonObject) {

        int id;
        String name, email, phone, desc;
        BusinessContact customer = null;
        ArrayList<Tag> tags;
        ArrayList<Note> notes;
        try {
            id = jsonObject.getInt("id");
            name = jsonObject.getString("name");
            email = jsonObject.getString("email");
            phone = jsonObject.getString("phone");
            desc = jsonObject.getString("desc");
            // optJSONArray yields null when "notes" is absent or not an array, and that value is
            // handed straight to Note.convertJSONToArrayList.
            notes = Note.convertJSONToArrayList(jsonObject.optJSONArray("notes"));
            tags = Tag.convertJSONToArrayList(jsonObject.getJSONArray("tags"));
            customer = new BusinessContact(id, name, email, phone, desc, tags, notes);

        } catch (JSONException e) {
            Log.d("TAG", "BusinessContact convertJSONToArrayList error: " + e);
        }
        return customer;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Returns the stored list itself, so changes made by the caller change this contact.
     */
    public ArrayList<Tag> getTags() {
        return tags;
    }

    public void setTags(ArrayList<Tag> tags) {
        this.tags = tags;
    }

    public ArrayList<Note> getNotes() {
        return notes;
    }

    public void setNotes(ArrayList<Note> notes) {
        this.notes = notes;
    }
}
