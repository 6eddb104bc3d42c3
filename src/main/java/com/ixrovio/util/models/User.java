/*
 * Holds one account's details as parsed from a JSON object and keeps one shared "current" instance
 * in a static field. convertJsonToUser reads most keys as required and fills a few optional flags
 * and the info text with defaults. It hands the nested "modules", "subRegions" and "category"
 * values to the ModuleMini, SubRegion and Category converters. Any JSONException inside it is
 * logged and turns the whole result into null, which Profile.convertFromJson then stores as its
 * user. getUser and getCurrentUser read, and setUser and updateCurrentUser write, the same static
 * field.
 */
package com.ixrovio.util.models;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable; besides plain fields it holds lists of ModuleMini and SubRegion and a Category, so
 * whether a whole User serializes depends on those classes too.
 */
public class User implements Serializable {

    private String name;
    private String email;
    private String image;
    private String googleName;
    private String trialUntil;
    private String lastLogin;
    private String paidUntil;
    private boolean finishedSettings;
    /**
     * Not read by convertJsonToUser, which passes 0; only the constructor and setPhoneId give it
     * another value.
     */
    private int phoneId;
    private String phone;
    private int id;
    private String info;
    private String facebook;
    private String website;
    private String stageName;
    private String address;
    private boolean phoneVerified;
    private String fcmToken;
    private String contactsSyncAt;
    private String installedAppsSyncAt;
    private double storageAmount;
    private boolean disabled;
    private double kmPrice;
    private boolean displayPhone;
    private boolean displayEmail;
    private boolean workOnSaturday;
    /**
     * Stored as a boolean and set to false when the JSON lacks "gender".
     */
    private boolean gender;

    private ArrayList<ModuleMini> modules;
    private ArrayList<SubRegion> subRegions;
    private Category category;


    // Saved Locally - currentUser
    private static User user;

    /**
     * Stores every argument as given, list references included, with no checks. The arguments
     * follow field order except that gender comes last, after category, so a caller must match
     * that position.
     */
    public User(String name, String email, String image, String googleName, String trialUntil,
                String lastLogin, String paidUntil, boolean finishedSettings, int phoneId, String phone,
                int id, String info, String facebook, String website, String stageName, String address,
                boolean phoneVerified, String fcmToken, String contactsSyncAt, String installedAppsSyncAt,
                double storageAmount, boolean disabled, double kmPrice, boolean displayPhone, boolean displayEmail, boolean workOnSaturday,
                ArrayList<ModuleMini> modules, ArrayList<SubRegion> subRegions, Category category, boolean gender) {
        this.name = name;
        this.email = email;
        this.image = image;
        this.googleName = googleName;
        this.trialUntil = trialUntil;
        this.lastLogin = lastLogin;
        this.paidUntil = paidUntil;
        this.finishedSettings = finishedSettings;
        this.phoneId = phoneId;
        this.phone = phone;
        this.id = id;
        this.info = info;
        this.facebook = facebook;
        this.website = website;
        this.stageName = stageName;
        this.address = address;
        this.phoneVerified = phoneVerified;
        this.fcmToken = fcmToken;
        this.contactsSyncAt = contactsSyncAt;
        this.installedAppsSyncAt = installedAppsSyncAt;
        this.storageAmount = storageAmount;
        this.disabled = disabled;
        this.kmPrice = kmPrice;
        this.displayPhone = displayPhone;
        this.displayEmail = displayEmail;
        this.workOnSaturday = workOnSaturday;
        this.modules = modules;
        this.subRegions = subRegions;
        this.category = category;
        this.gender = gender;
    }



    /**
     * Returns null when any key read with a get method is missing or has the wrong type. For
     * example, a user object without "kmPrice" or "subRegions" yields null even if every other key
     * is valid. Keys read with opt methods ("info", "disabled", "displayPhone", "displayEmail",
     * "workOnShabat", "category", "gender") fall back to defaults instead.
     */
    public static User convertJsonToUser(JSONObject jsonObject) {
        User currentUser = null;
        try {
            String name = jsonObject.getString("name");
            String email = jsonObject.getString("email");
            String image = jsonObject.getString("image");
            String googleName = jsonObject.getString("googleName");
            String trialUntil = jsonObject.getString("trialUntil");
            String lastLogin = jsonObject.getString("lastLogin");
            String paidUntil = jsonObject.getString("paidUntil");
            boolean finishedSettings = jsonObject.getBoolean("finishedSettings");
            String phone = jsonObject.getString("phone");
            int id = jsonObject.getInt("id");
            // Unlike the other text keys, "info" may be absent, and it then becomes "".
            String info = jsonObject.optString("info", "");
            String facebook = jsonObject.getString("facebook");
            String website = jsonObject.getString("website");
            String stageName = jsonObject.getString("stageName");
            String address = jsonObject.getString("address");
            boolean phoneVerified = jsonObject.getBoolean("phoneVerified");
            String fcmToken = jsonObject.getString("fcmToken");
            // Read as a double, like the field, so a fractional storage amount keeps its fraction.
            double storageAmount = jsonObject.getDouble("storageAmount");
            String contactsSyncAt = jsonObject.getString("contactsSyncAt");
            String installedAppsSyncAt = jsonObject.getString("installedAppsSyncAt");
            // These flags read as false when absent, so a missing key counts the same as an
            // explicit false.
            boolean disabled = jsonObject.optBoolean("disabled", false);
            boolean displayPhone = jsonObject.optBoolean("displayPhone", false);
            boolean displayEmail = jsonObject.optBoolean("displayEmail", false);
            // The flag is read from key "workOnShabat" and stored in workOnSaturday.
            boolean workOnSaturday = jsonObject.optBoolean("workOnShabat", false);
            double kmPrice = jsonObject.getDouble("kmPrice");
            // getJSONArray throws when "modules" or "subRegions" is absent, so both arrays must be
            // present for a user to be built.
            ArrayList<ModuleMini> modules = ModuleMini.convertJsonToArrayList(jsonObject.getJSONArray("modules"));
            ArrayList<SubRegion> subRegions = SubRegion.convertJSONToArray(jsonObject.getJSONArray("subRegions"));
            // optJSONObject gives null for an absent "category", so Category.convertJSONToCategory
            // may receive null.
            Category category = Category.convertJSONToCategory(jsonObject.optJSONObject("category"));
            boolean gender = jsonObject.optBoolean("gender", false);
            // Arguments are positional and must stay in constructor order; 0 fills phoneId because
            // no JSON value is read for it.
            currentUser = new User(name, email, image, googleName, trialUntil, lastLogin, paidUntil,
                    finishedSettings, 0, phone, id, info, facebook, website, stageName,
                    address, phoneVerified, fcmToken, contactsSyncAt, installedAppsSyncAt,
                    storageAmount, disabled, kmPrice, displayPhone, displayEmail, workOnSaturday,
                    modules, subRegions, category, gender);

        } catch (JSONException e) {
            Log.d("TAG", "User convertJsonToUser error: " + e);
        }


        return currentUser;
    }

    @Override
    public String toString() {
        // Covers the fields up to disabled and leaves out kmPrice, the display flags,
        // workOnSaturday, modules, subRegions, category and gender. The boolean fields
        // finishedSettings and phoneVerified are wrapped in quotes like strings.
        return "User{" +
                "name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", image='" + image + '\'' +
                ", googleName='" + googleName + '\'' +
                ", trialUntil='" + trialUntil + '\'' +
                ", lastLogin='" + lastLogin + '\'' +
                ", paidUntil='" + paidUntil + '\'' +
                ", finishedSettings='" + finishedSettings + '\'' +
                ", phoneId=" + phoneId +
                ", phone='" + phone + '\'' +
                ", id=" + id +
                ", info='" + info + '\'' +
                ", facebook='" + facebook + '\'' +
                ", website='" + website + '\'' +
                ", stageName='" + stageName + '\'' +
                ", address='" + address + '\'' +
                ", phoneVerified='" + phoneVerified + '\'' +
                ", fcmToken='" + fcmToken + '\'' +
                ", contactsSyncAt='" + contactsSyncAt + '\'' +
                ", installedAppsSyncAt='" + installedAppsSyncAt + '\'' +
                ", storageAmount=" + storageAmount +
                ", disabled=" + disabled +
                '}';
    }

    public boolean isGender() {
        return gender;
    }

    public void setGender(boolean gender) {
        this.gender = gender;
    }

    /**
     * Returns the shared current user, which is null until setUser or updateCurrentUser stores
     * one.
     */
    public static User getUser() {
        return user;
    }

    /**
     * Writes the same static field as updateCurrentUser, so whichever of the two runs last wins.
     */
    public static void setUser(User user) {
        User.user = user;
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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getGoogleName() {
        return googleName;
    }

    public void setGoogleName(String googleName) {
        this.googleName = googleName;
    }

    public String getTrialUntil() {
        return trialUntil;
    }

    public void setTrialUntil(String trialUntil) {
        this.trialUntil = trialUntil;
    }

    public String getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }

    public String getPaidUntil() {
        return paidUntil;
    }

    public void setPaidUntil(String paidUntil) {
        this.paidUntil = paidUntil;
    }

    public boolean isFinishedSettings() {
        return finishedSettings;
    }

    public void setFinishedSettings(boolean finishedSettings) {
        this.finishedSettings = finishedSettings;
    }

    /**
     * Users built by convertJsonToUser report 0 here until setPhoneId changes it.
     */
    public int getPhoneId() {
        return phoneId;
    }

    public void setPhoneId(int phoneId) {
        this.phoneId = phoneId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getStageName() {
        return stageName;
    }

    public void setStageName(String stageName) {
        this.stageName = stageName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isPhoneVerified() {
        return phoneVerified;
    }

    public void setPhoneVerified(boolean phoneVerified) {
        this.phoneVerified = phoneVerified;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public String getContactsSyncAt() {
        return contactsSyncAt;
    }

    public void setContactsSyncAt(String contactsSyncAt) {
        this.contactsSyncAt = contactsSyncAt;
    }

    public String getInstalledAppsSyncAt() {
        return installedAppsSyncAt;
    }

    public void setInstalledAppsSyncAt(String installedAppsSyncAt) {
        this.installedAppsSyncAt = installedAppsSyncAt;
    }

    /**
     * A double, matching the getDouble read in the parser.
     */
    public double getStorageAmount() {
        return storageAmount;
    }

    public void setStorageAmount(double storageAmount) {
        this.storageAmount = storageAmount;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Reads the same static field as getUser, so both always return the same object.
     */
    public static User getCurrentUser() {
        return user;
    }


    /**
     * Same effect as setUser; the earlier current user is replaced.
     */
    public static void updateCurrentUser(User user) {
        User.user = user;
    }

    /**
     * Required during parsing, so every user built from JSON has this value from the "kmPrice"
     * key.
     */
    public double getKmPrice() {
        return kmPrice;
    }

    public void setKmPrice(double kmPrice) {
        this.kmPrice = kmPrice;
    }

    public boolean isDisplayPhone() {
        return displayPhone;
    }

    public void setDisplayPhone(boolean displayPhone) {
        this.displayPhone = displayPhone;
    }

    public boolean isDisplayEmail() {
        return displayEmail;
    }

    public void setDisplayEmail(boolean displayEmail) {
        this.displayEmail = displayEmail;
    }

    public boolean isWorkOnSaturday() {
        return workOnSaturday;
    }

    public void setWorkOnSaturday(boolean workOnSaturday) {
        this.workOnSaturday = workOnSaturday;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it alter this user.
     */
    public ArrayList<ModuleMini> getModules() {
        return modules;
    }

    public void setModules(ArrayList<ModuleMini> modules) {
        this.modules = modules;
    }

    /**
     * Also returns the stored list itself, so edits through it change this user.
     */
    public ArrayList<SubRegion> getSubRegions() {
        return subRegions;
    }

    public void setSubRegions(ArrayList<SubRegion> subRegions) {
        this.subRegions = subRegions;
    }

    /**
     * Holds whatever Category.convertJSONToCategory returned during parsing, or the value most
     * recently passed to setCategory.
     */
    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }
}
