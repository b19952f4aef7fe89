/*
 * Base for device connectors that turns calls from JavaScript into a queue handled one call at a
 * time. call adds a request to a bounded queue. A worker thread started in the constructor takes
 * each request, holds mConnectorLock while callMethod dispatches on the method name at index 1 to
 * one of the abstract operations, and sends the returned JSON or an error to that request's
 * callback. Event listeners are kept by uuid with kept-alive callbacks, and fireEvent pushes each
 * event to all of them.
 */
package de.jallator.plugin.nativeconnector.common;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base class of all native connectors.
 */
public abstract class Connector {

    /**
     * Capacity of the call queue; once 100 calls are waiting, further calls are rejected with code
     * 102.
     */
    private static final int QUEUE_SIZE = 100;

    /**
     * Keyed by the listener uuid, so registering the same uuid again replaces its earlier
     * callback.
     */
    protected Map<String, CallbackContext> mEventListeners = new HashMap<>();

    protected Context mContext;

    // Connector lock
    protected Object mConnectorLock = new Object();

    // Class to represent a call
    private class Call {
        public JSONArray args;
        public CallbackContext callbackContext;

        public Call(JSONArray callArgs, CallbackContext context) {
            args = callArgs;
            callbackContext = context;
        }
    }

    // The call queue
    protected BlockingQueue<Call> mCallQueue;

    /**
     * Each new connector starts its own worker thread, which runs as long as the process because
     * its loop has no exit.
     */
    public Connector() {
        mCallQueue = new LinkedBlockingQueue<>(QUEUE_SIZE);
        Thread worker = new Thread(new QueueWorker());
        worker.start();
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Make a call to the device.
     *
     */
    public void call(JSONArray args, CallbackContext callbackContext) {
        // offer does not block, so a full queue is reported to this caller right away instead of
        // holding up execute.
        if(!mCallQueue.offer(new Call(args, callbackContext))) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, new ConnectorException(102, "Call queue full").toJson()));
        }
    }

    // Queue worker function
    private class QueueWorker implements Runnable {
        @Override
        public void run() {

            while (true) {
                try {
                    // Get next call
                    Call c = mCallQueue.take();

                    // Lock
                    synchronized (mConnectorLock) {

                        // Holding mConnectorLock for the whole call keeps it from overlapping with
                        // other connector code that locks the same object.
                        try {
                            // Call to the connector
                            JSONObject callResult = callMethod(c.args);
                            if(callResult != null) {
                                c.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, callResult));
                            } else {
                                // A null result from the called method is sent as plain OK with no
                                // payload.
                                c.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                            }
                        } catch (ConnectorException e) {
                            // A ConnectorException is sent as a JSON object with code and message;
                            // any other exception is sent only as its message text.
                            c.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toJson()));
                        } catch (Exception e) {
                            c.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
                        }
                    }

                } catch (InterruptedException e) {
                    // An interrupt is only printed, and the loop goes on taking calls.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Add listener callback for this connector.
     *
     */
    public void addEventListener(JSONArray args, CallbackContext callbackContext) {
        try {
            // Index 0 names the connector; each listener comes with its own uuid.
            String uuid = args.getString(1);
            mEventListeners.put(uuid, callbackContext);

            JSONObject event = new JSONObject();
            event.put("type", "open");
            // With a null value, put leaves no data key, so the open event carries only its type.
            event.put("data", null);

            PluginResult res = new PluginResult(PluginResult.Status.OK, event);
            // Keeping the callback lets later fireEvent results reach the same JavaScript
            // listener; without it the callback would be released after this first result.
            res.setKeepCallback(true);
            callbackContext.sendPluginResult(res);
        } catch (Exception e) {
            // A missing uuid lands here before anything is stored, so that listener is not
            // registered.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    /**
     * Builds one event from type and data and sends the same kept-alive result to every registered
     * listener; with no listeners, nothing is sent.
     */
    protected void fireEvent(String type, JSONObject data) throws JSONException {
        JSONObject event = new JSONObject();
        event.put("type", type);
        event.put("data", data);

        PluginResult res = new PluginResult(PluginResult.Status.OK, event);
        res.setKeepCallback(true);
        for (CallbackContext c : mEventListeners.values()) {
            c.sendPluginResult(res);
        }
    }

    /**
     * For example, dosId a1 becoming unreachable sends an event of type reachability whose data
     * holds dosId a1 and reachability false.
     */
    protected void fireReachabilityEvent(String dosId, boolean reachability) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("dosId", dosId);
        data.put("reachability", reachability);
        fireEvent("reachability", data);
    }

    /**
     * Reset the connector.
     *
     */
    public abstract void reset(CallbackContext callbackContext);

    /**
     * Called when the network status has changed.
     *
     */
    public void onNetworkChange(JSONArray args, CallbackContext callbackContext) {
        // Default reply that confirms the call without doing anything else.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    /**
     * (Re-)establish the connection and start watching device.
     *
     */
    protected abstract JSONObject activateForDos(JSONArray args) throws JSONException, ConnectorException;

    /**
     * Stop watching the doS.
     *
     */
    protected abstract JSONObject deactivateForDos(JSONArray args) throws JSONException, ConnectorException;

    /**
     * Search for a new device.
     *
     */
    protected abstract JSONObject customSearch(JSONArray args) throws JSONException, ConnectorException;

    /**
     * Run an action.
     *
     */
    protected abstract JSONObject runAction(JSONArray args) throws JSONException, ConnectorException;

    /**
     * Update.
     *
     */
    protected abstract JSONObject update(JSONArray args) throws JSONException, ConnectorException;

    /**
     * Get current State.
     *
     */
    protected abstract JSONObject getState(JSONArray args) throws JSONException, ConnectorException;

    /**
     * Calls the actual connector and returns results.
     *
     */
    protected JSONObject callMethod(JSONArray args) throws ConnectorException {
        JSONObject result = null;

        try {
            // Each method receives the full args array, which still includes the connector name
            // and method name at indexes 0 and 1.
            String methodName = args.getString(1);

            if(methodName.equals("activateForDos")) {
                result = activateForDos(args);
            } else if(methodName.equals("deactivateForDos")) {
                result = deactivateForDos(args);
            } else if(methodName.equals("customSearch")) {
                result = customSearch(args);
            } else if(methodName.equals("runAction")) {
                result = runAction(args);
            } else if(methodName.equals("update")) {
                result = update(args);
            } else if(methodName.equals("getState")) {
                result = getState(args);
            } else {
                throw new ConnectorException(101, "Unsupported call");
            }
        } catch (JSONException e) {
            // Also catches JSONException thrown from inside the called method, so those failures
            // end as code 100 too.
            throw new ConnectorException(100, "Parse error");
        }

        return result;
    }
}
