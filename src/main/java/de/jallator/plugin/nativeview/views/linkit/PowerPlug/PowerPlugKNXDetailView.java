/*
 * Shows and edits a power plug's KNX settings in a dialog-style native view, prefilled from the
 * launch arguments and reported back through the Cordova callback on save. onCreateView binds the
 * widgets, reads the dosDetailedList entries and fills the form from each entry that carries a
 * miscDescription object. changeVisibility shows or hides the push-button options to match the
 * toggle switch, both while prefilling and when the user flips it. save reads the form, builds a
 * JSON payload and checks both addresses against three group address formats; it sends a
 * "SaveKNXPowerPlug" result only when both pass. The back key sends "close" and dismisses the
 * dialog, and every OK result keeps the callback open so later results can use it.
 */
package de.jallator.plugin.nativeview.views.linkit.PowerPlug;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.NativeView;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PowerPlugKNXDetailView extends NativeView {

    private TextView toolbarTitle;
    private Button saveButton;
    private EditText groupAddressInput;
    private TextInputLayout groupAddressInputLayout;
    private EditText readAddressInput;
    private TextInputLayout readAddressInputLayout;
    private ToggleButton toggleButton;
    private EditText resetInput;
    private ToggleButton toggleStatus;
    /**
     * Entries from the launch arguments; replaced by an empty array on a parse failure so the
     * prefill loop runs zero times.
     */
    private JSONArray dosDetailedList;
    private TextView toggleText;
    private TextView toggleStatusText;
    private TextView resetInputText1;
    private TextView resetInputText2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.powerplug_knx_view, container);

        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("KNX device settings");

        saveButton = (Button) view.findViewById(R.id.saveButton);

        // A JSONException from save is only printed, so the user sees no message for it.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    save();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        groupAddressInput = (EditText) view.findViewById(R.id.groupAddressInput);
        groupAddressInputLayout = (TextInputLayout) view.findViewById(R.id.textInputLayout2);
        readAddressInput = (EditText) view.findViewById(R.id.readAddressInput);
        readAddressInputLayout = (TextInputLayout) view.findViewById(R.id.textInputLayout);
        resetInput = (EditText) view.findViewById(R.id.resetInput);

        toggleText = (TextView) view.findViewById(R.id.toggleText);
        toggleStatusText = (TextView) view.findViewById(R.id.toggleStatusText);
        resetInputText1 = (TextView) view.findViewById(R.id.resetInputText1);
        resetInputText2 = (TextView) view.findViewById(R.id.resetInputText2);

        toggleButton = (ToggleButton) view.findViewById(R.id.toggleButton);
        toggleStatus = (ToggleButton) view.findViewById(R.id.toggleStatus);

        // Registered before the prefill so setChecked below also updates visibility, but only when
        // the checked state actually changes.
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean boolValue) {
                changeVisibility(boolValue);
            }
        });

        // Settings are read from the first object of the second argument. Without them the form
        // stays empty.
        try {
            dosDetailedList = args.getJSONArray(1).getJSONObject(0).getJSONArray("dosDetailedList");
        } catch (JSONException e) {
            e.printStackTrace();
            dosDetailedList = new JSONArray();
        }

        // Each entry with miscDescription writes into the same fields, so with several such
        // entries the last one wins; a missing key throws and leaves that entry partly applied,
        // with the fields set before it kept.
        for (int i = 0; i < dosDetailedList.length(); i++) {
            try {
                JSONObject row = dosDetailedList.getJSONObject(i);
                if (row.has("miscDescription")) {

                    JSONObject miscDescription = row.getJSONObject("miscDescription");

                    // oneBitAddrFormatted
                    String oneBitAddrFormatted = miscDescription.getString("oneBitAddrFormatted");
                    groupAddressInput.setText(oneBitAddrFormatted);

                    // toggleSwitchStateOnActivation
                    boolean toggleSwitchStateOnActivation = miscDescription.getBoolean("toggleSwitchStateOnActivation");
                    toggleButton.setChecked(toggleSwitchStateOnActivation);
                    // Needed even though the listener exists: if the stored value equals the
                    // current checked state, setChecked fires no change and the widgets would not
                    // be adjusted.
                    changeVisibility(toggleSwitchStateOnActivation);

                    // switchDestAddr
                    JSONObject listenAddressFormatted = miscDescription.getJSONObject("listenAddressFormatted");
                    // listenAddressFormatted maps an address to a role; the read address is the
                    // key with role "switchDestAddr" that differs from the group address, e.g.
                    // {"1/1/1":"switchDestAddr","1/1/2":"switchDestAddr"} with group "1/1/1" gives
                    // "1/1/2".
                    Iterator<String> keys = listenAddressFormatted.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = listenAddressFormatted.getString(key);
                        if (!key.equals(oneBitAddrFormatted)) {
                            if (value.equals("switchDestAddr")) {
                                readAddressInput.setText(key);
                            }
                        }
                    }

                    // alwaysSetSwitchToOnState
                    boolean alwaysSetSwitchToOnState = miscDescription.getBoolean("alwaysSetSwitchToOnState");
                    toggleStatus.setChecked(alwaysSetSwitchToOnState);

                    // resetSwitchAfterPeriod
                    String resetSwitchAfterPeriod = miscDescription.getString("resetSwitchAfterPeriod");
                    resetInput.setText(resetSwitchAfterPeriod);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return view;
    }

    /**
     * True means toggle mode, where the always-on status and reset period do not apply and are
     * hidden; save mirrors this by sending fixed defaults for them.
     */
    private void changeVisibility(boolean toggleSwitchState) {
        if (toggleSwitchState) {
            toggleText.setText("Devices switches On and Off alternately (Linkit behaves like a toggle button)");
            toggleStatusText.setVisibility(View.GONE);
            toggleStatus.setVisibility(View.GONE);
            resetInputText1.setVisibility(View.GONE);
            resetInputText2.setVisibility(View.GONE);
            resetInput.setVisibility(View.GONE);
        } else {
            toggleText.setText("Device always switches to the same state (Linkit behaves like a push button)");
            toggleStatusText.setVisibility(View.VISIBLE);
            toggleStatus.setVisibility(View.VISIBLE);
            resetInputText1.setVisibility(View.VISIBLE);
            resetInputText2.setVisibility(View.VISIBLE);
            resetInput.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the form, builds the payload, validates both addresses and sends the payload only if
     * both are valid; on a validation failure the dialog stays open with the error labels shown.
     */
    private void save() throws JSONException {

        String oneBitAddrFormatted = groupAddressInput.getText().toString();
        String switchDestAddr = readAddressInput.getText().toString();
        boolean toggleSwitchStateOnActivation = toggleButton.isChecked();

        // The payload is built before validation and simply dropped when validation fails.
        JSONObject jsonData = new JSONObject();
        jsonData.put("switchDestAddr", oneBitAddrFormatted);
        jsonData.put("toggleSwitchStateOnActivation", toggleSwitchStateOnActivation);
        // In push-button mode the reset period is sent as the entered text, not a parsed number;
        // in toggle mode false and the number 0 are sent regardless of the hidden widgets.
        if (!toggleSwitchStateOnActivation) {
            boolean alwaysSetSwitchToOnState = toggleStatus.isChecked();
            String resetSwitchAfterPeriod = resetInput.getText().toString();

            jsonData.put("alwaysSetSwitchToOnState", alwaysSetSwitchToOnState);
            jsonData.put("resetSwitchAfterPeriod", resetSwitchAfterPeriod);
        } else {
            jsonData.put("alwaysSetSwitchToOnState", false);
            jsonData.put("resetSwitchAfterPeriod", 0);
        }

        // Produces listenerAddr.switchDestAddr as a two-element array of group address then read
        // address, e.g. ["1/2/3","1/2/4"].
        JSONArray switchDestAddrArr = new JSONArray();
        switchDestAddrArr.put(oneBitAddrFormatted);
        switchDestAddrArr.put(switchDestAddr);
        JSONObject listenerAddr = new JSONObject();
        listenerAddr.put("switchDestAddr", switchDestAddrArr);
        jsonData.put("listenerAddr", listenerAddr);

        // REGEX
        String REGEXPATTERN1 = "^\\d+/\\d+/\\d+$";
        // Accepts three digit groups separated by "/", "\" or "."; the Java literal doubles each
        // backslash twice, so the regex matches one backslash. No range is checked: "999/0/12345"
        // passes, while "1/2" or "1/2.3" fails.
        String REGEXPATTERN2 = "^\\d+\\\\\\d+\\\\\\d+$";
        String REGEXPATTERN3 = "^\\d+\\.\\d+\\.\\d+$";

        Pattern regexpattern1 = Pattern.compile(REGEXPATTERN1);
        Pattern regexpattern2 = Pattern.compile(REGEXPATTERN2);
        Pattern regexpattern3 = Pattern.compile(REGEXPATTERN3);

        Matcher oneBitAddrFormattedMatcher1 = regexpattern1.matcher(oneBitAddrFormatted);
        Matcher oneBitAddrFormattedMatcher2 = regexpattern2.matcher(oneBitAddrFormatted);
        Matcher oneBitAddrFormattedMatcher3 = regexpattern3.matcher(oneBitAddrFormatted);
        Matcher switchDestAddrMatcher1 = regexpattern1.matcher(switchDestAddr);
        Matcher switchDestAddrMatcher2 = regexpattern2.matcher(switchDestAddr);
        Matcher switchDestAddrMatcher3 = regexpattern3.matcher(switchDestAddr);

        // Both fields are checked before deciding, so both error labels update in one press;
        // setError(null) clears an error left from an earlier attempt.
        boolean hasErrors = false;

        if (oneBitAddrFormattedMatcher1.matches() || oneBitAddrFormattedMatcher2.matches() || oneBitAddrFormattedMatcher3.matches()) {
            groupAddressInputLayout.setError(null);
        } else {
            groupAddressInputLayout.setError("Wrong");
            hasErrors = true;
        }
        if (switchDestAddrMatcher1.matches() || switchDestAddrMatcher2.matches() || switchDestAddrMatcher3.matches()) {
            readAddressInputLayout.setError(null);
        } else {
            readAddressInputLayout.setError("Wrong");
            hasErrors = true;
        }

        if (!hasErrors) {
            try {

                // Build the result message
                JSONObject result = new JSONObject();
                result.put("tag", "SaveKNXPowerPlug");
                result.put("value", jsonData);

                PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
                // Keeps the callback registered so later results, such as "close", can still be
                // delivered through it.
                pr.setKeepCallback(true);
                callbackContext.sendPluginResult(pr);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("Saved");
                // The dialog's OK button does nothing else, and the view is not dismissed after
                // saving.
                alertDialogBuilder.setMessage("Changes has been saved.").setCancelable(false).setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            } catch (Exception e1) {
                // Sent for any exception while building or sending the result or showing the
                // dialog; this ERROR result does not keep the callback.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error returning result"));
            }
        }

    }

    /**
     * The dialog's back key is routed through onBackButton so a "close" result is sent before
     * dismissal.
     */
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
     * If sending throws, dismiss is skipped and an ERROR result is sent instead.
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
