package com.ixrovio.util.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Customer with its notes, built from server JSON:
 * {"id", "name", "email", "phone1", "type", "city", "address", "notes": [Note]}.
 */
public class Customer {

    private int id;
    private String name;
    private String email;
    private String phone1;
    private String type;
    private String city;
    private String address;
    private ArrayList<Note> notes;

    public Customer(int id, String name, String email, String phone1, String type, String city, String address, ArrayList<Note> notes) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.phone1 = phone1;
        this.type = type;
        this.city = city;
        this.address = address;
        this.notes = notes;
    }

    /**
     * Entries that fail to parse (not an object, or no id or name) are skipped.
     */
    public static ArrayList<Customer> convertJSONToArrayList(JSONArray jsonArray) {
        ArrayList<Customer> customers = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            Customer customer = jsonObject == null ? null : convertJSONToCustomer(jsonObject);
            if (customer != null) customers.add(customer);
        }
        return customers;
    }

    /**
     * Returns null when "id" or "name" is missing, so callers must check the result. The other
     * texts default to "" (JSON null gives the text "null"), and notes to an empty list.
     */
    public static Customer convertJSONToCustomer(JSONObject jsonObject) {
        Customer customer = null;
        try {
            customer = new Customer(jsonObject.getInt("id"), jsonObject.getString("name"),
                    jsonObject.optString("email", ""), jsonObject.optString("phone1", ""),
                    jsonObject.optString("type", ""), jsonObject.optString("city", ""),
                    jsonObject.optString("address", ""),
                    Note.convertJSONToArrayList(jsonObject.optJSONArray("notes")));
        } catch (JSONException e) {
            Log.d("TAG", "Customer convertJSONToCustomer error: " + e);
        }
        return customer;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone1() {
        return phone1;
    }

    public String getType() {
        return type;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    public ArrayList<Note> getNotes() {
        return notes;
    }
}
