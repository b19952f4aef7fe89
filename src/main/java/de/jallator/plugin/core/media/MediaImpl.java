package de.jallator.plugin.core.media;

import android.app.Activity;

import de.jallator.plugin.core.common.CoreBase;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the media core functionality.
 */
public class MediaImpl extends CoreBase {
    private final String resultKey = "type";
    private final String resultData = "data";

    private Activity mActivity;

    /**
     * Creates an media implementation instance
     *
     * @param activity activity
     */
    public MediaImpl(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean callMethod(CallbackContext callbackContext, JSONArray args) {
        try {
            String action = args.getString(0);
            JSONObject jsonObject = new JSONObject();
            // The action name is echoed under "type", so an unknown action still gets a result
            // that has no "data" key.
            jsonObject.put(resultKey, action);

            if (action.equals("playVideoUrl")) {
                MediaUtil mediaUtil = new MediaUtil(mActivity);
                String url = args.getString(1);
                boolean success = mediaUtil.playVideo(url);
                // A false value here means that the URL was null or empty, or that no app plays it.
                jsonObject.put(resultData, success);
            }

            sendResult(callbackContext, jsonObject);
        } catch (Exception e) {
            sendError(callbackContext, e.getMessage());
        }

        return true;
    }
}
