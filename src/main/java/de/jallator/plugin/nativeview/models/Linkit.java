/*
 * Holds four text fields of a prototype entry and converts them from and to JSON. Because it is
 * Serializable, the whole object can travel through Java serialization.
 */
package de.jallator.plugin.nativeview.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model to contain prototype info data
 */
public class Linkit implements Serializable {
    String prototype;
    String title;
    String summary;
    String storeImgName;

    public Linkit() {
    }

    /**
     * Every key is required: getString throws JSONException for a missing one, so no half-filled
     * object is built. The prototype comes from the "XRObjectName" key.
     */
    public Linkit(JSONObject json) throws JSONException {
        this.prototype = json.getString("XRObjectName");
        this.title = json.getString("title");
        this.summary = json.getString("summary");
        this.storeImgName = json.getString("storeImgName");
    }

    public String getPrototype() {
        return prototype;
    }

    public void setPrototype(String prototype) {
        this.prototype = prototype;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getStoreImgName() {
        return storeImgName;
    }

    public void setStoreImgName(String storeImgName) {
        this.storeImgName = storeImgName;
    }

    /**
     * Writes the prototype under "prototype", which differs from the "XRObjectName" key the JSON
     * constructor reads. Null fields are left out, since JSONObject.put with a null value removes
     * the key.
     */
    public JSONObject getJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("prototype", this.prototype);
        jsonObject.put("title", this.title);
        jsonObject.put("summary", this.summary);
        jsonObject.put("storeImgName", this.storeImgName);
        return jsonObject;
    }

    @Override
    public String toString() {
        return "Linkit{" +
                "prototype='" + this.prototype + '\'' +
                ", title='" + this.title + '\'' +
                ", summary='" + this.summary + '\'' +
                ", storeImgName='" + this.storeImgName + '\'' +
                '}';
    }
}
