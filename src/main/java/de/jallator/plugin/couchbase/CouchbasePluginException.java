/*
 * Checked exception that carries an integer error code next to its message and can turn itself
 * into a JSON object with _errorCode and _errorMessage to hand back to a caller.
 * PushPullReplication raises it for sync connection and state failures.
 */
package de.jallator.plugin.couchbase;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CouchbasePluginException extends Exception {
    private int code;

    /**
     * Codes are grouped by tens: 1 to 3 for general failures, 10 and 11 for lookups, 20 and 21 for
     * sync.
     */
    public static final int COUCHBASE_LITE_EXCEPTION = 1;
    public static final int GENERIC_EXCEPTION = 2;
    public static final int JSON_EXCEPTION = 3;
    public static final int DOCUMENT_NOT_FOUND = 10;
    public static final int VIEW_NOT_FOUND = 11;
    public static final int SYNC_CONNECTION_ERROR = 20;
    public static final int SYNC_INVALID_STATE = 21;

    public CouchbasePluginException(int code) {
        this.code = code;
    }

    public CouchbasePluginException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public JSONObject toJson() {
        JSONObject json;
        try {
            json = new JSONObject();
            json.put("_errorCode", this.code);
            // With the code-only constructor the message is null, and org.json's put then drops
            // the key, leaving only _errorCode.
            json.put("_errorMessage", this.getMessage());
            return json;
        } catch (JSONException e) {
            Log.e("Couchbase", "Error serializing exception");
            return new JSONObject();
        }
    }
}
