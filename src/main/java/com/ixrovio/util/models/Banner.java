/*
 * Holds one banner record built from a JSON object. Its picture is kept as a Base64 string and
 * decoded into a Bitmap each time it is asked for. convertJSONToBanner fills missing fields with
 * defaults instead of failing, so it always returns a Banner.
 */
package com.ixrovio.util.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONObject;

public class Banner {

    private int id;
    private int supplierId;
    private String name;
    private String image;
    private int duration;

    public Banner(int id, int supplierId, String name, String image, int duration) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.supplierId = supplierId;
        this.duration = duration;
    }

    /**
     * Missing keys do not throw: id and supplierId fall back to -1, name and image to empty
     * strings, and duration to 15*1000 = 15000.
     */
    public static Banner convertJSONToBanner(JSONObject jsonObject) {

        int id = jsonObject.optInt("id", -1);
        int supplierId = jsonObject.optInt("supplierId", -1);
        String name = jsonObject.optString("name", "");
        String image = jsonObject.optString("image", "");
        int duration = jsonObject.optInt("duration", 15*1000);
        return new Banner(id, supplierId, name, image, duration);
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

    /**
     * Decodes again on every call with no caching, so callers that draw the banner repeatedly pay
     * the decode cost each time.
     */
    public Bitmap getBitmap() {
        return convertBase64ToBitmap();
    }

    public int getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(int supplierId) {
        this.supplierId = supplierId;
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input.
     * BitmapFactory.decodeByteArray returns null when the bytes are not an image, which includes
     * the empty-string default.
     */
    private Bitmap convertBase64ToBitmap() {
        byte[] decodedString = Base64.decode(image, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getDuration() {
        return duration;
    }
}
