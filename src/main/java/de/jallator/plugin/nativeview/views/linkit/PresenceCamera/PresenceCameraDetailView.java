/*
 * Shows a presence camera's name, text details, snapshot and protection state, and lets the user
 * delete, rename or toggle protection, each reported through the Cordova callback as a tagged JSON
 * result. State arrives as a JSON array whose first object may carry any of several optional
 * fields. It comes from the launch arguments at creation and from later onMessage calls, both
 * routed through refreshViewOnUIThread so widgets change on the UI thread. refreshView stores
 * isProtected in lockLevel, which showProtectDialog reads to choose between "lock" and "unlock".
 * Rename and protect take the serial number from dosId in the launch arguments only.
 */
package de.jallator.plugin.nativeview.views.linkit.PresenceCamera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.NativeView;
import de.jallator.plugin.nativeview.common.DownloadImageTask;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresenceCameraDetailView extends NativeView {

    private TextView toolbarTitle;
    private TextView presenceMetaLabel;
    private TextView presenceDetailsLabel;
    private ImageView cameraPreview;
    private Button deleteButton;
    private Button renameButton;
    private Button protectionButton;
    /** The latest isProtected, from the launch arguments or a later message. */
    private int lockLevel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.presence_camera_view, container);

        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.toolbar_title_presence_camera);

        presenceMetaLabel = (TextView) view.findViewById(R.id.presenceCameraLabel1);
        presenceDetailsLabel = (TextView) view.findViewById(R.id.presenceCameraLabel2);

        deleteButton = (Button) view.findViewById(R.id.delete_cam_button);
        cameraPreview = (ImageView) view.findViewById(R.id.presenceCameraPreview);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteAlert();
            }
        });

        renameButton = (Button) view.findViewById(R.id.rename_cam_button);
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });

        protectionButton = (Button) view.findViewById(R.id.protection_cam_button);
        protectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProtectDialog();
            }
        });

        try {
            // Launch state takes the same path as later updates; a JSON error here is only logged,
            // and the widgets keep their layout defaults.
            refreshViewOnUIThread(args.getJSONArray(1));
        } catch (JSONException e) {
            Log.e("PresenceCamera",e.getMessage());
        }

        return view;
    }

    @Override
    public void onMessage(final JSONArray msg) throws JSONException {
        refreshViewOnUIThread(msg);
    }

    /**
     * A "delete" result is sent only on Yes; No closes the alert without any result.
     */
    private void showDeleteAlert() {

        new AlertDialog.Builder(getActivity())
                .setMessage("Delete this cam?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteLinkit();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

    }

    private void showRenameDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Rename");

        // Set up the input
        final EditText input = new EditText(getActivity());
        // Specify the type of input expected;
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        // Prefilled with the current toolbar title, which holds the latest name from state updates
        // or a previous rename.
        input.setText(toolbarTitle.getText());

        if (input.requestFocus()) {
        }

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is passed on unchecked, so an empty name is sent as is.
                renameLinkit(input.getText().toString());
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * The protection state is the latest one, from the launch arguments or a later update, as the
     * button label shows it.
     */
    private void showProtectDialog() {

        try {

            JSONObject result = new JSONObject();

            JSONObject object = args.getJSONArray(1).getJSONObject(0);

            String dosId = object.getString("dosId");
            // lockLevel is 0 until some state carries isProtected, so the first press then sends
            // "lock"; with isProtected 2 the press sends "unlock". Pressing does not change
            // lockLevel itself.
            int isProtected = lockLevel;

            if (isProtected > 0) {
                result.put("tag", "unlock");
            } else {
                result.put("tag", "lock");
            }

            // A missing dosId throws before anything is sent, and an ERROR result is sent instead.
            result.put("serialNumber", dosId);

            PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
            pr.setKeepCallback(true);
            callbackContext.sendPluginResult(pr);


        } catch (Exception e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error returning result"));
        }

    }

    public void refreshViewOnUIThread(final JSONArray state) {
        // Needs an attached activity, since getActivity() supplies the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                refreshView(state);
            }
        });
    }

    /**
     * Only keys present in the first object change widgets, so a partial update leaves the other
     * widgets as they were; a JSONException, e.g. from an empty array or a wrong value type, stops
     * the rest of the update.
     */
    public void refreshView(final JSONArray state) {

        try {
            JSONObject object = state.getJSONObject(0);

            if (object.has("presenceMetaText")) {
                String text = object.getString("presenceMetaText");
                presenceMetaLabel.setText(text);
            }

            if (object.has("name")) {
                String name = object.getString("name");
                toolbarTitle.setText(name);
            }

            if (object.has("isProtected")) {
                int isProtected = object.getInt("isProtected");
                lockLevel = isProtected;
                // Any positive level counts as protected: 0 gives "ADD PROTECTION", 1 or more
                // "REMOVE PROTECTION".
                if (isProtected > 0) {
                    protectionButton.setText("REMOVE PROTECTION");
                } else {
                    protectionButton.setText("ADD PROTECTION");
                }
            }

            if (object.has("presenceDetailsText")) {
                String text = object.getString("presenceDetailsText");
                presenceDetailsLabel.setText(text);
            }

            if (object.has("snapshotUrl")) {
                String url = object.getString("snapshotUrl");
                // Each update with a snapshotUrl starts a new download task that writes into the
                // same preview image.
                new DownloadImageTask(cameraPreview).execute(url);
            }

        } catch (JSONException e) {

            PluginResult r = new PluginResult(PluginResult.Status.ERROR, "Error returning result");
            r.setKeepCallback(true);
            // Unlike the other ERROR results in this class, this one keeps the callback so later
            // updates can still report.
            callbackContext.sendPluginResult(r);
            Log.d("error", "error" + e.getMessage());

        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // creating the dialog
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                onBackButton();
            }
        };
    }

    /**
     * Only reports the request and closes; the view itself removes nothing.
     */
    private void deleteLinkit() {
        try {

            // Build the result message
            JSONObject result = new JSONObject();
            result.put("tag", "delete");
            PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
            pr.setKeepCallback(true);
            callbackContext.sendPluginResult(pr);

            dismiss();
        } catch (Exception e)
        {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error returning result"));
        }
    }

    private void renameLinkit(String newName) {
        try {

            JSONObject result = new JSONObject();


            String dosId = args.getJSONArray(1).getJSONObject(0).getString("dosId");

            result.put("tag", "rename");
            result.put("value", newName);
            result.put("serialNumber", dosId);

            // The title changes locally before sending, so it shows the new name even if no update
            // follows; a failed dosId lookup above leaves the title unchanged.
            toolbarTitle.setText(newName);

            PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
            pr.setKeepCallback(true);
            callbackContext.sendPluginResult(pr);

        } catch (Exception e)
        {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error returning result"));
        }
    }

    /**
     * Sends "close" and dismisses; if sending throws, dismiss is skipped and an ERROR result is
     * sent instead.
     */
    private void onBackButton() {
        try {

            // Build the result message
            JSONObject result = new JSONObject();
            result.put("tag", "close");
            PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
            pr.setKeepCallback(true);
            callbackContext.sendPluginResult(pr);

            dismiss();
        } catch (Exception e)
        {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error returning result"));
        }
    }

}
