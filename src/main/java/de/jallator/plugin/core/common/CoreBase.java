/*
 * Shared base for the feature handlers. Subclasses implement callMethod and answer through
 * sendResult or sendError, while callbacks registered with addEventListener receive repeated
 * results from fireEvent.
 */
package de.jallator.plugin.core.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CoreBase {

    /**
     * Uses the runtime subclass name, e.g. "DeviceImpl", so each handler logs under its own tag.
     */
    public final String TAG = this.getClass().getSimpleName();

    protected List<CallbackContext> mEventListeners;

    public CoreBase(){
        mEventListeners = new ArrayList<>();
    }

    public void addEventListener(CallbackContext cbk){
        try{
            mEventListeners.add(cbk);
        }
        catch (Exception ex){
            cbk.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    protected void fireEvent(String event, JSONObject data) throws JSONException{
        PluginResult res = new PluginResult(PluginResult.Status.OK, data);
        // Keeping the callback lets the same listener receive later events instead of being closed
        // after the first one.
        res.setKeepCallback(true);

        for(CallbackContext c : mEventListeners)
            c.sendPluginResult(res);
    }

    /**
     * Default method call from JS interface
     * @param cbk Callback for result
     * @param args Parameters from JS interface
     * @return TRUE or FALSE
     */
	public abstract boolean callMethod(final CallbackContext cbk, final JSONArray args);

    protected void sendResult(CallbackContext cbk, JSONObject result){

        PluginResult res = new PluginResult(PluginResult.Status.OK, result);
        // A success result closes the callback, so each call gets one final answer.
        res.setKeepCallback(false);
        // A null callback makes both sendResult and sendError do nothing.
        if(cbk != null)
            cbk.sendPluginResult(res);

    }

    protected void sendError(CallbackContext cbk, String error){

        PluginResult res = new PluginResult(PluginResult.Status.ERROR, error);
        res.setKeepCallback(true);
        if(cbk != null)
            cbk.sendPluginResult(res);

    }

}
