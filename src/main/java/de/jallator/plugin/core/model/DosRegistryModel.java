/*
 * Maps a DoS registry entry between Couchbase documents and Java. getByDosId queries a view by DoS
 * ID and builds the model from the returned JSON through the JSON constructor. toJSONObject
 * produces the document body that the inherited save writes, and save adds "type" from
 * getDatabaseType when it first creates the document. The input JSON must hold the four required
 * string fields; the rest are optional.
 */
package de.jallator.plugin.core.model;

import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;

import de.jallator.plugin.couchbase.CouchbaseManager;
import de.jallator.plugin.couchbase.CouchbasePluginException;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DosRegistryModel DataModel
 */
public class DosRegistryModel extends Model implements Serializable {
    private String dosId;
    private String name;
    private String userName;
    private String location;
    private String usn;
    private String connector;
    /**
     * These two JSON object fields are transient, so Java serialization leaves them out and they
     * are null after deserialization. Only the JSON path carries them.
     */
    private transient JSONObject miscDescription;
    private transient JSONObject lockedSettings;
    private String serviceType;

    public DosRegistryModel() {
    }

    @Override
    protected String getDatabaseType() {
        // Model.save writes this value as "type" into each newly created document.
        return "DoSRegistryModel";
    }

    /**
     * Returns null when no document matches. When several match, an error is logged and the first
     * result is used, just as with exactly one match. A JSONException from a result that lacks a
     * required field reaches the caller.
     */
    public static DosRegistryModel getByDosId(String dosId) throws CouchbaseLiteException, CouchbasePluginException, JSONException {
        DosRegistryModel doreg = null;
        JSONObject options = new JSONObject();

        // The view is queried with a one-element keys array holding the given DoS ID, so only rows
        // whose key equals that ID come back.
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(dosId);

        options.put("keys", jsonArray);

        JSONArray payload = CouchbaseManager.getInstance().queryView("DoSRegistryModel_dosId", options);
        if (payload.length() == 0) {
        } else if (payload.length() > 1) {
            Log.e("DosRegistryModel", "Found " + payload.length() + " DoS with the same DoS ID!");
            doreg = new DosRegistryModel(payload.getJSONObject(0));
        } else {
            doreg = new DosRegistryModel(payload.getJSONObject(0));
        }

        return doreg;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Makes the inherited protected setter public.
     */
    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getDosId() {
        return dosId;
    }

    public void setDosId(String dosId) {
        this.dosId = dosId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getUsn() {
        return usn;
    }

    public void setUsn(String usn) {
        this.usn = usn;
    }

    public String getConnector() {
        return connector;
    }

    public void setConnector(String connector) {
        this.connector = connector;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public JSONObject getMiscDescription() {
        return miscDescription;
    }

    public void setMiscDescription(JSONObject miscDescription) {
        this.miscDescription = miscDescription;
    }

    public JSONObject getLockedSettings() {
        return lockedSettings;
    }

    public void setLockedSettings(JSONObject lockedSettings) {
        this.lockedSettings = lockedSettings;
    }

    /**
     * dosId, connector, name and userName are read with getString, which throws JSONException when
     * the key is missing, so such input fails the whole construction. The other keys are read only
     * when present and otherwise stay null.
     */
    public DosRegistryModel(JSONObject jsonObject) throws JSONException {
        dosId = jsonObject.getString("dosId");
        connector = jsonObject.getString("connector");
        name = jsonObject.getString("name");
        userName = jsonObject.getString("userName");

        if (jsonObject.has("id")) {
            id = jsonObject.getString("id");
        }
        if (jsonObject.has("location")) {
            location = jsonObject.getString("location");
        }
        if (jsonObject.has("usn")) {
            usn = jsonObject.getString("usn");
        }
        if (jsonObject.has("miscDescription")) {
            miscDescription = jsonObject.getJSONObject("miscDescription");
        }
        if (jsonObject.has("lockedSettings")) {
            lockedSettings = jsonObject.getJSONObject("lockedSettings");
        }
        if (jsonObject.has("serviceType")) {
            serviceType = jsonObject.getString("serviceType");
        }
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        // Null fields are passed to put as null, which removes the key, so the output holds only
        // the values that are set. A new model without an id therefore has no id key.
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("dosId", dosId);
        obj.put("name", name);
        obj.put("userName", userName);
        obj.put("location", location);
        obj.put("usn", usn);
        obj.put("connector", connector);
        obj.put("miscDescription", miscDescription);
        obj.put("lockedSettings", lockedSettings);
        obj.put("serviceType", serviceType);

        return obj;
    }
}
