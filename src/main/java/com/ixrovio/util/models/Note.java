/*
 * Holds one note (an integer id, its text and two timestamp strings kept exactly as given) and
 * builds notes from org.json data. Both converters read the same four keys. "id" is required and
 * the three strings default to empty. The list converter stops at the first bad element and keeps
 * what it has already parsed, while the single-object converter returns null on failure.
 */
package com.ixrovio.util.models;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, so Java serialization writes all four fields; every field can also be changed
 * later through its setter.
 */
public class Note implements Serializable {
    private int id;
    private String content;
    private String createdAt;
    private String editedAt;

    public Note(int id, String content, String createdAt, String editedAt) {
        this.id = id;
        this.content = content;
        this.createdAt = createdAt;
        this.editedAt = editedAt;
    }

    /**
     * Returns a new list in array order; a null array gives an empty list. A JSONException on
     * element i ends the loop, and the list keeps only elements 0 to i-1. For example, with three
     * objects where the second lacks "id", the result holds just the first note.
     */
    public static ArrayList<Note> convertJSONToArrayList(JSONArray jsonArray) {
        ArrayList<Note> notes = new ArrayList<>();
        if (jsonArray == null) return notes;
        try {
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject currentObject = jsonArray.getJSONObject(i);

                int id = currentObject.getInt("id");
                // Absent text keys become empty strings rather than null, so callers can use the
                // values without a null check.
                String content = currentObject.optString("content", "");
                String createdAt = currentObject.optString("createdAt", "");
                String editedAt = currentObject.optString("editedAt", "");

                notes.add(new Note(id, content, createdAt, editedAt));
            }
        } catch (JSONException e) {
            Log.d("TAG", "Note convertJSONToArrayList error: " + e);
        }
        return notes;
    }

    /**
     * Returns null when "id" is missing or not an int; otherwise it returns a note whose absent
     * text fields are "".
     */
    public static Note convertJSONToNote(JSONObject currentObject) {
        Note currentNote = null;
        try {
            int id = currentObject.getInt("id");
            String content = currentObject.optString("content", "");
            String createdAt = currentObject.optString("createdAt", "");
            String editedAt = currentObject.optString("editedAt", "");

            currentNote =  new Note(id, content, createdAt, editedAt);
        } catch (JSONException e) {
            Log.d("TAG", "CustomerNote convertJSONToArrayList error: " + e);
        }
        return currentNote;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getEditedAt() {
        return editedAt;
    }

    public void setEditedAt(String editedAt) {
        this.editedAt = editedAt;
    }

    @Override
    public String toString() {
        return "CustomerNote{" +
                "id=" + id +
                ", content='" + content + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", editedAt='" + editedAt + '\'' +
                '}';
    }
}
