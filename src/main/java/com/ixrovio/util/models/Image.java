/*
 * Media items parsed from JSON, each identified by an id and an optional thumbnail id, with a
 * selection flag that only the app sets. getImageUrl builds a fetch address from the server_url
 * string resource.
 */
package com.ixrovio.util.models;

import android.content.Context;
import android.util.Log;

import com.ixrovio.R;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Image implements Serializable {

    private int id;
    private String type;
    private int thumbnailId;
    /**
     * Not read from JSON; it starts false and changes only through setSelected.
     */
    private boolean selected;

    public Image(int id, String type, int thumbnailId) {
        this.id = id;
        this.type = type;
        this.thumbnailId = thumbnailId;
    }

    /**
     * id and type are required, and a failure on any item ends the loop and returns the items read
     * before it. A missing thumbnailId is stored as 0.
     */
    public static ArrayList<Image> convertJSONToArray(JSONArray jsonArray) {

        ArrayList<Image> images = new ArrayList<>();

        JSONObject jsonObject;

        int id, thumbnailId;
        String type;
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                id = jsonObject.getInt("id");
                thumbnailId = jsonObject.optInt("thumbnailId", 0);
                type = jsonObject.getString("type");
                images.add(new Image(id, type, thumbnailId));
            }
        } catch (JSONException e) {
            Log.d("TAG", "Image convertJSONToArrayList error: " + e);
        }
        return images;
    }

    public String getImageUrl(Context context) {
        // A positive thumbnailId wins over id: id 42 with thumbnailId 7 gives server_url +
        // "images/7", while thumbnailId 0 gives "images/42". The resource string is joined as is,
        // so it must end with its own separator.
        return context.getString(R.string.server_url) + "images/" + (thumbnailId > 0 ? thumbnailId : id);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getThumbnailId() {
        return thumbnailId;
    }

    public void setThumbnailId(int thumbnailId) {
        this.thumbnailId = thumbnailId;
    }
}
