/*
 * Cordova entry point for the database: execute only queues each call, and one worker thread
 * started in the constructor takes calls in arrival order and runs them against CouchbaseManager,
 * so database work never overlaps and never runs on the caller's thread. The "initialize" action
 * fetches the singleton, opens the database and sets the user id; until it has run, manager is
 * null and every database action fails with a generic error. Results are sent from the worker
 * thread, and every exception becomes an error result carrying JSON from CouchbasePluginException.
 */
package de.jallator.plugin.couchbase;

import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouchbasePlugin extends CordovaPlugin {

    /**
     * Set by "initialize"; a repeated initialize reopens the database through init.
     */
    CouchbaseManager manager;

    protected BlockingQueue<Call> mCallQueue;
    /**
     * Bounds pending calls; once 500 are waiting, execute refuses the next one.
     */
    private static final int QUEUE_SIZE = 500;

    public CouchbasePlugin() {
        Log.d("CouchbaseQueue", "Constructor");
        mCallQueue = new LinkedBlockingQueue<Call>(QUEUE_SIZE);
        // The worker starts here and loops for the life of the process; nothing stops it.
        new Thread(new QueueWorker()).start();
    }

    // Run commands on the queue
    private class QueueWorker implements Runnable {

        @Override
        public void run() {
            while (true) {
                Log.d("CouchbaseQueue", "Processing command. Queue size:" + mCallQueue.size());

                try {
                    // take blocks until a call arrives, so the loop idles without spinning.
                    Call c = mCallQueue.take();
                    String action = c.action;
                    JSONArray args = c.args;
                    CallbackContext callbackContext = c.callbackContext;


                    try {
                        if (action.equals("initialize")) {
                            // Initialize - create database
                            manager = CouchbaseManager.getInstance();
                            manager.init(cordova.getActivity());
                            // Must follow init, because init clears the user id.
                            manager.setUserId(args.getString(0)); // Set the userId to associate with any new documents
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));

                        } else if (action.equals("runOneShotReplication")) {
                            // Start a one-shot replication with the server
                            manager.runOneShotReplication(args.getString(0), args.getString(1), callbackContext);

                        } else if (action.equals("startContinuousReplication")) {
                            // Start a continuous, push/pull replication. Notify when there are changes to the DB or replication status changes
                            manager.startContinuousReplication(args.getString(0), args.getString(1), callbackContext);
                            // Sent after replication is set up, as a kept-open result tagged
                            // "init" on the same callback that later carries progress and dbchange
                            // results.
                            JSONObject resObj = new JSONObject();
                            resObj.put("tag", "init");
                            PluginResult res = new PluginResult(PluginResult.Status.OK, resObj);
                            res.setKeepCallback(true);
                            callbackContext.sendPluginResult(res);

                        } else if (action.equals("clearDatabase")) {
                            // Clear the database. Any sync in progress is stopped first
                            manager.clearDatabase();
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));

                        } else if (action.equals("getDocumentById")) {
                            // Find and return a document by id
                            JSONObject res = manager.getDocumentById(args.getString(0));
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, res));

                        } else if (action.equals("getAllDocuments")) {
                            // Return all documents
                            JSONArray res = manager.getAllDocuments();
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, res));

                        } else if (action.equals("createDocument")) {
                            // Create a new document with a list of properties
                            JSONObject res = manager.createDocument(args.getJSONObject(0));
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, res));

                        } else if (action.equals("updateDocument")) {
                            // Update a document with a list of properties. An id must be provided
                            JSONObject res = manager.updateDocument(args.getJSONObject(0));
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, res));

                        } else if (action.equals("deleteDocument")) {
                            // Delete a single document
                            manager.deleteDocument(args.getString(0));
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));

                        } else if (action.equals("queryView")) {
                            // Run a view query. View name followed by paramaters
                            JSONArray res = manager.queryView(args.getString(0), args.getJSONObject(1));
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, res));

                        } else {
                            // Unknown actions get a bare error with no message.
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                        }

                    } catch (CouchbaseLiteException e) {
                        // Library failures are reported with the status's HTTP code and message.
                        CouchbasePluginException pe = new CouchbasePluginException(e.getCBLStatus().getHTTPCode(), e.getCBLStatus().getHTTPMessage());
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, pe.toJson()));

                    } catch (CouchbasePluginException e) {
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toJson()));

                    } catch (Exception e) {
                        // Anything else, including a null manager before initialize, is reported
                        // as GENERIC_EXCEPTION with its message.
                        CouchbasePluginException pe = new CouchbasePluginException(CouchbasePluginException.GENERIC_EXCEPTION, e.getMessage());
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, pe.toJson()));
                    }

                } catch (InterruptedException e) {
                    // An interrupt only prints the trace; the loop then waits for the next call.
                    e.printStackTrace();
                }
            }
        }
    }

    // Queue a call
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        Log.d("CouchbaseQueue", "Queueing call. Queue size:" + mCallQueue.size());
        // offer does not block: a full queue is answered at once with an error and false, while
        // true means the call was accepted and its result will come from the worker.
        if (!mCallQueue.offer(new Call(action, args, callbackContext))) {
            Log.d("CouchbaseQueue", "Queue add failed" + mCallQueue.size());
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Call queue full"));
            return false;
        } else {
            return true;
        }

    }

    /**
     * We store the Cordova parameters and use them to execute the call from
     * a separate thread context.
     */
    private class Call {
        public String action;
        public JSONArray args;
        public CallbackContext callbackContext;
        public Call(String action, JSONArray args, CallbackContext callbackContext) {
            this.action = action;
            this.args = args;
            this.callbackContext = callbackContext;
        }
    }
}
