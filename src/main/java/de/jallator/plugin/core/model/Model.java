package de.jallator.plugin.core.model;

import com.couchbase.lite.CouchbaseLiteException;

import de.jallator.plugin.couchbase.CouchbaseManager;
import de.jallator.plugin.couchbase.CouchbasePluginException;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The abstact Model class handles saving and deleting a data object
 * model in the Couchbase database.
 */
abstract class Model implements Serializable {
    //Used as identification for couchbase documents
    protected String id = null;
    protected String userId = null;

    /**
     * Both id and userId start as null. save uses a null id as the sign that the model is new.
     */
    protected Model() {

    }

    /**
     * Provides the database type for the current Model object
     *
     * @return the database type
     */
    protected abstract String getDatabaseType();

    /**
     * If the object is new. It will be pushed as new entry into the database and
     * the {@link #id} field will be set if the entry was created successfully.
     * If the {@link #id} has been set before (not null). Then it will be updated.
     *
     * @throws CouchbaseLiteException
     * @throws CouchbasePluginException
     * @throws JSONException
     */
    public void save() throws CouchbaseLiteException, CouchbasePluginException, JSONException {
        // A null id means the document is new. Only a create adds the "type" field, so an update
        // sends toJSONObject without it. The returned id is stored so that later saves update
        // instead of creating again.
        if (id == null) {
            JSONObject obj = toJSONObject();
            obj.put("type", getDatabaseType());
            JSONObject created = CouchbaseManager.getInstance().createDocument(obj);
            id = created.getString("id");
        } else {
            CouchbaseManager.getInstance().updateDocument(toJSONObject());
        }
    }

    /**
     * Deletes the saved object from the database
     *
     * @throws CouchbaseLiteException
     * @throws CouchbasePluginException
     */
    public void delete() throws CouchbaseLiteException, CouchbasePluginException {
        // A null id, as on a model that was never saved, is passed through unchanged.
        CouchbaseManager.getInstance().deleteDocument(id);
    }

    /**
     * Convert the current Model object into an {@link JSONObject}
     *
     * @return returns an {@link JSONObject} object with the converted Model object's fields
     * @throws JSONException
     */
    abstract JSONObject toJSONObject() throws JSONException;

    /**
     * Returns the unique document id of the dataset
     *
     * @return string with id
     */
    public String getId() {
        return this.id;
    }

    /**
     * Set the unique document id of the dataset
     *
     * @param id string
     */
    protected void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the user id.
     *
     * @return string with id
     */
    public String getUserId() {
        return this.userId;
    }
}
