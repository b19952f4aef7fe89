/*
 * Handles the Cordova actions simpleEncrypt and simpleDecrypt by passing the string arguments to
 * Crypto and sending its JSON result back to the JavaScript caller, or an error that carries the
 * exception message.
 */
package de.jallator.plugin.crypto;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cordova plugin to simple encrypt and decrypt.
 *
 */
public class CryptoPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stays true for both known actions even when they fail, because the failure is already
        // reported through the callback; only an unknown action returns false.
        boolean status = true;

        if (action.equals("simpleEncrypt")) {
            try {
                // A missing argument makes getString throw inside the try, so it also ends as an
                // ERROR result instead of escaping execute.
                JSONObject cipher = Crypto.simpleEncrypt(args.getString(0), args.getString(1), args.getString(2));
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, cipher));
            } catch (Exception e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
            }
        } else if (action.equals("simpleDecrypt")) {
            try {
                JSONObject plain = Crypto.simpleDecrypt(args.getString(0), args.getString(1), args.getString(2),
                        args.getString(3));
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, plain));
            } catch (Exception e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
            }
        } else {
            status = false;
        }

        return status;
    }
}
