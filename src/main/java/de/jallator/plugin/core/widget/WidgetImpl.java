/*
 * Dispatches widget calls from Cordova by the type name in args[0] and answers with a JSON object
 * holding that type under "type" and the result under "data". Status bar changes answer at once.
 * The picker answers later through the UIInputListener callbacks, which use the stored callback
 * context.
 */
package de.jallator.plugin.core.widget;

import android.app.Activity;

import de.jallator.plugin.core.common.CoreBase;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetImpl extends CoreBase implements UIInputListener {

    private Activity mActivity;
    private final String resultKey = "type";
    private final String resultData = "data";
    private CallbackContext mCallbackContext;

    public WidgetImpl(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean callMethod(CallbackContext callbackContext, JSONArray args) {
        // Kept so the asynchronous picker callbacks can answer; each new call replaces it, so a
        // picker result goes to the context of the most recent call.
        mCallbackContext = callbackContext;

        try {
            String type = args.getString(0);

            JSONObject resultJSON = new JSONObject();
            resultJSON.put(resultKey, type);

            if (type.equals("setStatusBarTransparent")) {
                StatusBar statusBar = new StatusBar(mActivity);
                boolean transparent = args.getBoolean(1);
                boolean result = statusBar.setStatusBarTransparent(transparent);
                resultJSON.put(resultData, result);
                sendResult(callbackContext, resultJSON);

            } else if (type.equals("showPicker")) {

                ListPicker picker = new ListPicker(mActivity, this);
                JSONObject data = args.getJSONObject(1);
                picker.showPicker(data);

            }

        } catch (Exception e) {
            sendError(callbackContext, e.getMessage());
        }

        // Returns true for every type, including unknown ones, which get no result at all;
        // failures are reported through sendError instead.
        return true;
    }

    @Override
    public void onListItemSelected(String value) {
        try {
            JSONObject resultJSON = new JSONObject();
            resultJSON.put(resultKey, "showPicker");
            resultJSON.put(resultData, value);
            sendResult(mCallbackContext, resultJSON);
        } catch (JSONException e) {
            // Fail silently
        }
    }

    @Override
    public void onCancel() {
        // A cancelled picker reaches the caller as an error whose message is "Cancel".
        sendError(mCallbackContext, "Cancel");
    }

    @Override
    public void onError(Exception e) {
        sendError(mCallbackContext, e.getMessage());
    }
}
