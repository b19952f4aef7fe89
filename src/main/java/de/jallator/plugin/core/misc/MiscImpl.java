/*
 * Answers version queries from the JavaScript side: callMethod takes the action name from the
 * first argument and builds a reply whose "type" echoes that action. For the two version actions
 * it adds a "data" value read from a new MiscInfo.
 */
package de.jallator.plugin.core.misc;

import android.app.Activity;

import de.jallator.plugin.core.common.CoreBase;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class MiscImpl extends CoreBase {
    private final String resultKey = "type";
    private final String resultData = "data";

    private Activity mActivity;

    public MiscImpl(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean callMethod(CallbackContext callbackContext, JSONArray args) {
        try {
            String action = args.getString(0);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(resultKey, action);

            // An unknown action still gets a successful reply, carrying only the "type" key.
            if (action.equals("getVersionNumber")) {
                MiscInfo miscInfo = new MiscInfo();
                String version = miscInfo.getVersionName();
                jsonObject.put(resultData, version);
            } else if (action.equals("getVersionCode")) {
                MiscInfo miscInfo = new MiscInfo();
                int version = miscInfo.getVersionCode();
                jsonObject.put(resultData, version);
            }

            sendResult(callbackContext, jsonObject);
        } catch (Exception e) {
            // Any failure, such as a missing first argument, becomes an error callback with the
            // exception message. The method returns true in both cases.
            sendError(callbackContext, e.getMessage());
        }

        return true;
    }
}
