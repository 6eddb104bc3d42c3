/*
 * Holds the session data for one signed-in account, parsed from a single JSON object, and keeps
 * one shared instance in a static field. convertFromJson passes the nested "user" object to
 * User.convertJsonToUser and "dailyTip" to DailyTip. It reads both message counters from a nested
 * "messages" object and fills optional values with defaults. Callers store a parsed result with
 * setProfile or updateCurrenProfile and read it back with getProfile or getCurrentProfile; all
 * four touch the same static field.
 */
package com.ixrovio.util.models;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile implements Serializable {

    private User user;
    private ArrayList<CardVisit> cardVisits;
    private ArrayList<Review> reviews;
    private double usedStorage;
    private boolean phoneSync;
    private boolean firstLogin;
    private boolean licenseAlmostEnd;
    private String status;
    private String token;
    private int numberOfMessages;
    private int numberOfUnreadMessages;
    private int totalUsers;

    private String weatherApiKey;
    private String directionsApiKey;

    private DailyTip dailyTip;
    private long bannerTimeout;


    // Saved Globally - current profile
    private static Profile profile;

    public Profile(User user, ArrayList<CardVisit> cardVisits, ArrayList<Review> reviews,
                   double usedStorage, boolean phoneSync, boolean firstLogin, boolean licenseAlmostEnd,
                   String status, String token, int numberOfMessages, int numberOfUnreadMessages,
                   int totalUsers, String weatherApiKey, String directionsApiKey, DailyTip dailyTip, long bannerTimeout) {
        this.user = user;
        this.cardVisits = cardVisits;
        this.reviews = reviews;
        this.usedStorage = usedStorage;
        this.phoneSync = phoneSync;
        this.firstLogin = firstLogin;
        this.licenseAlmostEnd = licenseAlmostEnd;
        this.status = status;
        this.token = token;
        this.numberOfMessages = numberOfMessages;
        this.numberOfUnreadMessages = numberOfUnreadMessages;
        this.totalUsers = totalUsers;
        this.weatherApiKey = weatherApiKey;
        this.directionsApiKey = directionsApiKey;
        this.dailyTip = dailyTip;
        this.bannerTimeout = bannerTimeout;
    }

    /**
     * Returns null if any required key is missing or has the wrong type: "user", "usedStorage",
     * "phoneSync", "firstLogin", "licenseAlmostEnd", "status", or "messages" with its "total" and
     * "unread". User.convertJsonToUser returns null instead of throwing, so a present but
     * incomplete user object still yields a profile, one whose user is null.
     */
    public static Profile convertFromJson(JSONObject jsonObject) {
        Profile currentProfile = null;
        try {
            // getJSONObject throws when "user" is absent, and that ends the whole profile parse;
            // an absent key and a malformed user object therefore lead to different results.
            User currentUser = User.convertJsonToUser(jsonObject.getJSONObject("user"));
            // Card visits and reviews are not read from the JSON; both start empty
            ArrayList<CardVisit> cardVisits = new ArrayList<>();
            ArrayList<Review> reviews = new ArrayList<>();
            // Read as a double, like the field, so a fractional amount keeps its fraction.
            double usedStorage = jsonObject.getDouble("usedStorage");

            boolean phoneSync = jsonObject.getBoolean("phoneSync");
            boolean firstLogin = jsonObject.getBoolean("firstLogin");
            boolean licenseAlmostEnd = jsonObject.getBoolean("licenseAlmostEnd");
            String status = jsonObject.getString("status");
            // The token is not read from the JSON and always starts as an empty string.
            String token = "";
            // Both counters come from the same nested object. If "messages" is absent, the first
            // getJSONObject throws and no profile is built.
            int numMessages = jsonObject.getJSONObject("messages").getInt("total");
            int numUnreadMessages = jsonObject.getJSONObject("messages").getInt("unread");

            // An absent "totalUsers" gives -1, which stays distinct from a real count of zero.
            int totalUsers = jsonObject.optInt("totalUsers", -1);
            // Absent keys give empty strings rather than null.
            String weatherApiKey = jsonObject.optString("weatherApiKey", "");
            String directionsApiKey = jsonObject.optString("directionsApiKey", "");

            // optJSONObject returns null when "dailyTip" is absent, so the DailyTip converter may
            // be handed null.
            DailyTip dailyTip = DailyTip.convertFromJsonToDailyTip(jsonObject.optJSONObject("dailyTip"));
            // An absent "bannerTimeout" becomes 15000.
            long bannerTimeout = jsonObject.optLong("bannerTimeout", 15_000);

            currentProfile = new Profile(currentUser, cardVisits, reviews, usedStorage, phoneSync,
                    firstLogin, licenseAlmostEnd, status, token, numMessages, numUnreadMessages, totalUsers,
                    weatherApiKey, directionsApiKey, dailyTip, bannerTimeout);

        } catch (JSONException e) {
            Log.d("TAG", "Profile convertFromJson JSONException : " + e);
        }


        return currentProfile;
    }

    @Override
    public String toString() {
        // Lists only the user, card visits, reviews and storage; a null user prints as "null".
        return "Profile{" +
                "user=" + user +
                ", cardVisits=" + cardVisits +
                ", reviews=" + reviews +
                ", usedStorage=" + usedStorage +
                '}';
    }

    public DailyTip getDailyTip() {
        return dailyTip;
    }

    public String getWeatherApiKey() {
        return weatherApiKey;
    }

    public String getDirectionsApiKey() {
        return directionsApiKey;
    }

    public int getTotalUsers() {
        return totalUsers;
    }

    public int getNumberOfMessages() {
        return numberOfMessages;
    }

    public void setNumberOfMessages(int numberOfMessages) {
        this.numberOfMessages = numberOfMessages;
    }

    public int getNumberOfUnreadMessages() {
        return numberOfUnreadMessages;
    }

    public void setNumberOfUnreadMessages(int numberOfUnreadMessages) {
        this.numberOfUnreadMessages = numberOfUnreadMessages;
    }

    public boolean isPhoneSync() {
        return phoneSync;
    }

    public void setPhoneSync(boolean phoneSync) {
        this.phoneSync = phoneSync;
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    public void setFirstLogin(boolean firstLogin) {
        this.firstLogin = firstLogin;
    }

    public boolean isLicenseAlmostEnd() {
        return licenseAlmostEnd;
    }

    public void setLicenseAlmostEnd(boolean licenseAlmostEnd) {
        this.licenseAlmostEnd = licenseAlmostEnd;
    }

    public long getBannerTimeout() {
        return bannerTimeout;
    }

    public void setBannerTimeout(long bannerTimeout) {
        this.bannerTimeout = bannerTimeout;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to it changes this profile.
     */
    public ArrayList<CardVisit> getCardVisits() {
        return cardVisits;
    }

    public void setCardVisits(ArrayList<CardVisit> cardVisits) {
        this.cardVisits = cardVisits;
    }

    public ArrayList<Review> getReviews() {
        return reviews;
    }

    public void setReviews(ArrayList<Review> reviews) {
        this.reviews = reviews;
    }

    public double getUsedStorage() {
        return usedStorage;
    }

    public void setUsedStorage(double usedStorage) {
        this.usedStorage = usedStorage;
    }

    /**
     * Returns the shared instance, which is null until setProfile or updateCurrenProfile has run.
     */
    public static Profile getProfile() {
        return profile;
    }

    /**
     * Writes the same static field as updateCurrenProfile, so whichever of the two runs last
     * decides the current profile.
     */
    public static void setProfile(Profile profile) {
        Profile.profile = profile;
    }


    /**
     * Same field as getProfile; the two always return the same object.
     */
    public static Profile getCurrentProfile() {
        return profile;
    }


    /**
     * Same effect as setProfile.
     */
    public static void updateCurrenProfile(Profile profile) {
        Profile.profile = profile;
    }



}
