package com.ixrovio.util.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplier built from server JSON: {"id", "userId": int, "name", "phone", "email", "address",
 * "products", "website", "facebook", "services", "delivery": bool, "subRegion": {"id","name"},
 * "categories": [{"id","name"}]}.
 */
public class Supplier {

    private int id;
    private int userId;
    private String name;
    private String phone;
    private String email;
    private String address;
    private String products;
    private String website;
    private String facebook;
    private String services;
    private boolean deliveries;
    private SubRegion subRegion;
    private ArrayList<Category> categories;

    public Supplier(int id, int userId, String name, String phone, String email, String address,
                    String products, String website, String facebook, String services,
                    boolean deliveries, SubRegion subRegion, ArrayList<Category> categories) {
        this.id = id;
        this.userId = userId;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.address = address;
        this.products = products;
        this.website = website;
        this.facebook = facebook;
        this.services = services;
        this.deliveries = deliveries;
        this.subRegion = subRegion;
        this.categories = categories;
    }

    /**
     * Entries that fail to parse are skipped.
     */
    public static ArrayList<Supplier> convertJSONToArray(JSONArray jsonArray) {
        ArrayList<Supplier> suppliers = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            Supplier supplier = jsonObject == null ? null : convertJSONToSupplier(jsonObject);
            if (supplier != null) suppliers.add(supplier);
        }
        return suppliers;
    }

    /**
     * Returns null when "id" or "name" is missing. The other texts default to "", userId to -1,
     * categories to an empty list, and subRegion to null (only the edit screen reads it). The flag
     * is read from "delivery" (the name the app posts), or from "deliveries" when that is absent.
     */
    public static Supplier convertJSONToSupplier(JSONObject jsonObject) {
        Supplier supplier = null;
        try {
            JSONArray categories = jsonObject.optJSONArray("categories");
            supplier = new Supplier(jsonObject.getInt("id"), jsonObject.optInt("userId", -1),
                    jsonObject.getString("name"), jsonObject.optString("phone", ""),
                    jsonObject.optString("email", ""), jsonObject.optString("address", ""),
                    jsonObject.optString("products", ""), jsonObject.optString("website", ""),
                    jsonObject.optString("facebook", ""), jsonObject.optString("services", ""),
                    jsonObject.optBoolean("delivery", jsonObject.optBoolean("deliveries", false)),
                    SubRegion.convertJSONToSubRegion(jsonObject.optJSONObject("subRegion")),
                    categories == null ? new ArrayList<Category>() : Category.convertJSONToArray(categories));
        } catch (JSONException e) {
            Log.d("TAG", "Supplier convertJSONToSupplier error: " + e);
        }
        return supplier;
    }

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public String getProducts() {
        return products;
    }

    public String getWebsite() {
        return website;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getServices() {
        return services;
    }

    public boolean isDeliveries() {
        return deliveries;
    }

    public SubRegion getSubRegion() {
        return subRegion;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }
}
