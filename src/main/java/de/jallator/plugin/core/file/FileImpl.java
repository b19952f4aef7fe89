package de.jallator.plugin.core.file;

import android.app.Activity;

import de.jallator.plugin.core.common.CoreBase;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the file core functionality.
 */
public class FileImpl extends CoreBase {
    private Activity mActivity;

    /**
     * Creates an file implementation instance
     *
     * @param activity activity
     */
    public FileImpl(Activity activity) {
        mActivity = activity;
    }

    /**
     * Always returns true, so the caller treats every action as handled. An action other than
     * "readAsText" sends neither a result nor an error.
     */
    @Override
    public boolean callMethod(CallbackContext callbackContext, JSONArray args) {
        try {
            String action = args.getString(0);
            JSONObject jsonObject = new JSONObject();

            if (action.equals("readAsText")) {
                jsonObject.put("content", readAsText(args.getString(1)));
                sendResult(callbackContext, jsonObject);
            }
        } catch (FileNotFoundException e) {
            sendError(callbackContext, "File not found: " + e.getMessage());
        } catch (Exception e) {
            sendError(callbackContext, e.getMessage());
        }

        return true;
    }

    /**
     * Reads a file from assets folder
     *
     * @param filePath the file path inside the assets folder
     * @return returns a file content as text
     * @throws IOException
     */
    private String readAsText(String filePath) throws IOException {
        BufferedReader br = null;

        StringBuilder sbText = new StringBuilder();

        try {
            // The text comes back as the file holds it, line terminators included. The reader uses
            // the platform default charset.
            br = new BufferedReader(new InputStreamReader(mActivity.getAssets().open(filePath)));
            char[] buffer = new char[4096];
            for (int n; (n = br.read(buffer)) > 0; ) {
                sbText.append(buffer, 0, n);
            }
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }

        return sbText.toString();
    }
}
