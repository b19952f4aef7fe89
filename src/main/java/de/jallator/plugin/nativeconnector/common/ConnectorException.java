/*
 * Error that carries a numeric code beside its message, which toJson turns into the object sent as
 * a call's error result; the one-argument constructor uses code 0.
 */
package de.jallator.plugin.nativeconnector.common;

import org.json.JSONObject;

/**
 * Currently ConnectorException is used as Call error result.
 *
 */
public class ConnectorException extends Exception {

    private int mErrorCode;

    public ConnectorException(String message) {
        super(message);
        mErrorCode = 0;
    }

    public ConnectorException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public JSONObject toJson() {
        JSONObject res = new JSONObject();
        try {
            res.put("code", mErrorCode);
            res.put("message", getMessage());
        } catch (Exception e) {
            // Ignore
        }
        return res;
    }
}
