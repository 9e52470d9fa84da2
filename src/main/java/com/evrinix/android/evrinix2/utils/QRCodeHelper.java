package com.evrinix.android.evrinix2.utils;

import com.evrinix.android.evrinix2.db.entities.TagEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the tag a scanned QR code holds: a JSON object with the tag's id and name.
 */
public class QRCodeHelper {

    public static TagEntity buildTag(String json) {
        TagEntity tag = new TagEntity();
        try {
            JSONObject object = new JSONObject(json);
            tag.setId(object.getInt("id"));
            tag.setName(object.getString("name"));
        } catch (JSONException e) {
            // a code that is not a tag object is kept as a tag named by its text
            Crash.report(e);
            tag.setId(json.hashCode());
            tag.setName(json);
        }
        return tag;
    }
}
