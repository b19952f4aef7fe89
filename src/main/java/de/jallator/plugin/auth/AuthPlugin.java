/*
 * Routes Cordova actions to an Auth built fresh for each call from the current activity and that
 * call's callback. A known action returns true and reports its outcome later through the callback;
 * an unknown action or a thrown exception sends an error result and returns false.
 */
package de.jallator.plugin.auth;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AuthPlugin extends CordovaPlugin {

    //
    // On cordova plugin execute
    //
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        boolean result = false;
        try {


            // A new Auth per call carries no in-memory state over; saved login data comes back
            // from preferences in its constructor.
            Auth auth = new Auth(cordova.getActivity(), callbackContext);
            if (action.equals("refreshSession"))
            {
                // The boolean returns of the Auth methods are ignored; their outcomes reach the
                // app through the callback.
                auth.refreshSession();

            } else if (action.equals("refreshFacebookSession")) {

                auth.refreshFacebookSession();

            } else if (action.equals("refreshGoogleSession")) {

                auth.refreshGoogleSession();

            } else if (action.equals("logoutFacebook")) {

                auth.logoutFacebook();

            } else if (action.equals("logoutGoogle")) {

                auth.logoutGoogle();

            } else {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Unknown action: " + action));
                return result;
            }
            result = true;

        } catch (Exception ex) {

            // Send error to app
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ex.getMessage()));
        }

        // false here follows an exception, after its error result has already been sent.
        return result;
    }

}
