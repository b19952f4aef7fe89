/*
 * Provides the shared part of the detail screens: inflating a layout with a toolbar and delete,
 * rename and protection buttons, applying the common name and isProtected fields, and reporting
 * user actions. Subclasses call initView from onCreateView and call super.refreshView before
 * handling their own fields. Every action is reported as a JSON object with a "tag" key, sent as
 * an OK result with keep-callback set, so one callback carries all of them. Delete and close also
 * dismiss the dialog after sending. The back key is routed to the same close path as the toolbar
 * arrow.
 */
package de.jallator.plugin.nativeview.views.linkit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.NativeView;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LinkitDetailView extends NativeView {
    protected TextView toolbarTitle;
    /**
     * The last isProtected value received; above 0 means protected. It decides both the button
     * label and whether the protection button sends unlock or lock.
     */
    protected int lockLevel;
    protected Button deleteButton;
    protected Button renameButton;
    protected Button protectionButton;

    protected View initView(int layout, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    /* Inflate the layout for this fragment */
        View view = inflater.inflate(layout, container);

        // The layout must contain every id looked up here; findViewById returns null for a missing
        // one, and the listener call that follows would then throw.
        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);

        deleteButton = (Button) view.findViewById(R.id.button_delete_linkit);
        // Each button opens its own flow: delete asks for confirmation, rename shows a text
        // dialog, and protection sends at once.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteAlert();
            }
        });

        renameButton = (Button) view.findViewById(R.id.button_rename_linkit);
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });

        protectionButton = (Button) view.findViewById(R.id.button_protect_linkit);
        protectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProtectDialog();
            }
        });

        ImageButton toolbarButton = (ImageButton) view.findViewById(R.id.toolbar_button_left);
        toolbarButton.setImageDrawable(getResources().getDrawable(R.drawable.back_arrow_24dp));
        toolbarButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackButton();
            }
        });

        return view;
    }

    public void refreshView(JSONObject state) throws JSONException {
        if(state.has("isProtected")) {
            // A non-numeric value throws to the caller, which in the subclasses ends the whole
            // update.
            lockLevel = state.getInt("isProtected");

            if(lockLevel > 0) {
                protectionButton.setText(R.string.linkit_detail_protection_remove);
            }
            else {
                protectionButton.setText(R.string.linkit_detail_protection_add);
            }
        }

        if(state.has("name")) {
            String name = state.getString("name");
            toolbarTitle.setText(name);
        }
    }

    private void showDeleteAlert() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.linkit_dialog_delete_confirmation)
                .setPositiveButton(R.string.linkit_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete is sent only after the user confirms; cancel does nothing beyond
                        // closing the alert.
                        deleteLinkit();
                    }
                })
                .setNegativeButton(R.string.linkit_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    private void deleteLinkit() {
        try {
            JSONObject result = new JSONObject();
            result.put("tag", "delete");

            PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
            pr.setKeepCallback(true);
            callbackContext.sendPluginResult(pr);
            // The result is sent before the screen is dismissed; if building it throws, an error
            // is sent and the screen stays open.
            dismiss();
        } catch (Exception e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error returning result"));
        }
    }

    private void showRenameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.linkit_detail_rename);

        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        // Prefilled with the current title so the user edits the existing name.
        input.setText(toolbarTitle.getText());

        builder.setPositiveButton(R.string.linkit_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                renameLinkit(input.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.linkit_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void renameLinkit(String newName) {
        try {
            JSONObject result = new JSONObject();
            result.put("tag", "rename");
            result.put("value", newName);

            // The title changes at once, without waiting for the host; the text is sent as typed,
            // with no check for an empty name.
            toolbarTitle.setText(newName);

            PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
            pr.setKeepCallback(true);
            callbackContext.sendPluginResult(pr);
        } catch (Exception e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error returning result"));
        }
    }

    private void showProtectDialog() {
        try {
            // No dialog is shown. One click sends "unlock" when lockLevel is above 0, otherwise
            // "lock", and lockLevel itself changes only when a later state carries isProtected.
            JSONObject result = new JSONObject();
            if(lockLevel > 0) {
                result.put("tag", "unlock");
            }
            else {
                result.put("tag", "lock");
            }

            PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
            pr.setKeepCallback(true);
            callbackContext.sendPluginResult(pr);
        } catch (Exception e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error returning result"));
        }
    }

    /**
     * Override the onCreateDialog lifecycle method to intercept the creation
     * of the Dialog used to render the Fragment.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog uses the fragment's theme; only its back handling differs.
        return new Dialog(getActivity(), this.getTheme()) {
            /** Route the back button through onBackButton instead of
             * dismissing the dialog directly.
             */
            @Override
            public void onBackPressed() {
                onBackButton();
            }
        };
    }

    private void onBackButton() {
        try {
            JSONObject result = new JSONObject();
            // The back key and the toolbar arrow both end here: "close" is sent first, then the
            // dialog is dismissed.
            result.put("tag", "close");

            PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
            pr.setKeepCallback(true);
            callbackContext.sendPluginResult(pr);
            dismiss();
        } catch (Exception e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error returning result"));
        }
    }
}
