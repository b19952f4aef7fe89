/*
 * Shows a settings screen built on a PreferenceFragment, with server/client mode, home Wi-Fi
 * network, password change and account deletion, and reports the user's choices to the host
 * through the Cordova callback as JSON objects tagged by action. Values arrive through setArgs and
 * later onMessage, are kept in fields, and updateViews copies them into the preferences and the
 * default SharedPreferences. Clicks reach onPreferenceClick, which opens a dialog; the dialog
 * checks the input and calls one of the senders, and every one of them goes through
 * sendPluginResult. A changed password in a message also rewrites the stored fingerprint
 * credentials.
 */
package de.jallator.plugin.nativeview.views.Settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.auth.Auth;
import de.jallator.plugin.nativeview.NativeView;
import de.jallator.plugin.nativeview.common.fingerprintauth.FingerPrintAuthListener;
import de.jallator.plugin.nativeview.common.fingerprintauth.FingerprintAuth;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the password, home network and delete entries; the server
 * checkbox uses SharedPrefChangeListener instead.
 */
public class SettingsView extends NativeView implements Preference.OnPreferenceClickListener {
    /**
     * Looked up from the inflated layout in onCreateView and removed again in onDestroyView.
     */
    private PreferenceFragment prefsFragment;

    /**
     * The isServer and homeNetwork keys serve both as preference keys in the fragment and as JSON
     * keys in setArgs and onMessage.
     */
    private final String PREF_KEY_IS_SERVER = "isServer";
    private final String PREF_KEY_HOME_NETWORK = "homeNetwork";
    private final String PREF_KEY_CHANGE_PASSWORD = "changePassword";
    private final String PREF_KEY_DELETE_ACCOUNT = "deleteAccount";
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Last values received from the host, and the single source updateViews draws from.
     */
    private String homeNetwork;
    private Boolean isServer;
    /**
     * Password received from the host. The password dialog checks the typed old password against
     * it, and it is saved with the fingerprint credentials.
     */
    private String oldPasswordFromCore;
    private CheckBoxPreference isServerPref;
    private Preference homeNetworkPref;
    private Preference changePasswordPreference;
    private Preference deleteAccountPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mTheme = R.style.PreferenceScreen;
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_view, container);

        TextView titleTextView = (TextView) view.findViewById(R.id.toolbar_title);
        titleTextView.setText(R.string.toolbar_title_settings_view);

        ImageButton toolbarButton = (ImageButton) view.findViewById(R.id.toolbar_button_left);
        toolbarButton.setImageDrawable(getResources().getDrawable(R.drawable.back_arrow_24dp));
        toolbarButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               onDestroyView();
           }
        });

        // The fragment comes from the inflated layout, so every preference lookup below relies on
        // the inflate step above.
        prefsFragment = (PreferenceFragment)getFragmentManager().findFragmentById(R.id.preferenceFragment);
        changePasswordPreference = prefsFragment.findPreference(PREF_KEY_CHANGE_PASSWORD);

        // When the account type is null, the password entry stays on screen but gets no click
        // listener, so tapping it does nothing.
        Auth auth = new Auth(getActivity(), callbackContext);
        String accountType = auth.getAccountType();

        if(accountType != null) {
            // Only "jallator" accounts, in any letter case, can change the password here; for any
            // other type the entry is removed.
            if(accountType.equalsIgnoreCase("jallator")) {
                changePasswordPreference.setOnPreferenceClickListener(this);
            } else {
                prefsFragment.getPreferenceScreen().removePreference(changePasswordPreference);
            }
        }

        deleteAccountPreference = prefsFragment.findPreference(PREF_KEY_DELETE_ACCOUNT);
        deleteAccountPreference.setOnPreferenceClickListener(this);

        homeNetworkPref = prefsFragment.findPreference(PREF_KEY_HOME_NETWORK);
        homeNetworkPref.setOnPreferenceClickListener(this);

        // The field must be set before updateViews, which reads it right away.
        isServerPref = (CheckBoxPreference) prefsFragment.findPreference(PREF_KEY_IS_SERVER);

        // Shows whatever setArgs stored before the view was created.
        updateViews();

        // The white two-pixel divider is set on the fragment's list, which shows in this layout
        // under the standard list id.
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setDivider(new ColorDrawable(Color.WHITE));
        listView.setDividerHeight(2);

        return view;
    }

    /**
     * Reads the settings object at index 1 of args. A missing isServer becomes false, and missing
     * homeNetwork or oldPassword become null. For example, {"homeNetwork":"Lab"} gives homeNetwork
     * "Lab", isServer false and oldPasswordFromCore null.
     */
    @Override
    public void setArgs(JSONArray args) throws JSONException {
        super.setArgs(args);
        JSONObject argObj = args.getJSONObject(1);
        homeNetwork = argObj.optString(PREF_KEY_HOME_NETWORK, null);
        isServer = argObj.optBoolean(PREF_KEY_IS_SERVER, false);
        oldPasswordFromCore = argObj.optString("oldPassword", null);
    }

    /**
     * Only keys present in the message overwrite fields, so a partial update leaves the other
     * values alone. Any exception, such as a wrong value type, is printed and ends the method
     * early. Fields set before the failure stay changed, but updateViews is not scheduled.
     */
    @Override
    public void onMessage(JSONArray msg) throws JSONException {
        // The message may carry the password, so its content is not logged
        Log.d(TAG, "onMessage");
        try {
            JSONObject argObj= msg.getJSONObject(0);
            if (argObj.has(PREF_KEY_HOME_NETWORK)) {
                homeNetwork = argObj.getString(PREF_KEY_HOME_NETWORK);
            }

            if (argObj.has(PREF_KEY_IS_SERVER)) {
                isServer = argObj.getBoolean(PREF_KEY_IS_SERVER);
            }

            // The fingerprint store is rewritten only when the password really changes; a repeat
            // of the same value does nothing.
            if(argObj.has("oldPassword")) {
                String password = argObj.getString("oldPassword");

                if(password != null && !password.equals(oldPasswordFromCore)) {
                    oldPasswordFromCore = password;
                    updateFingerprintKeyChain();
                }
            }

            // Preference views must be changed on the UI thread, and messages may arrive on
            // another thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateViews();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The shared-preference value is written first so the stored value matches isServer. The
     * change listener is cleared and attached again around the checkbox update. With homeNetwork
     * null, the summary shows the not-set text and no preference value is written.
     */
    private void updateViews() {
        isServerPref.setOnPreferenceChangeListener(null);
        setSharedPrefValue(PREF_KEY_IS_SERVER, isServer);

        isServerPref.setChecked(isServer);
        if(isServer) {
            isServerPref.setSummary("Server");
        } else {
            isServerPref.setSummary("Client");
        }

        isServerPref.setOnPreferenceChangeListener(new SharedPrefChangeListener());

        if(homeNetwork != null) {
            setSharedPrefValue(PREF_KEY_HOME_NETWORK, homeNetwork);
            homeNetworkPref.setSummary(getString(R.string.settings_wifi_home_summary) + " " + homeNetwork);
        } else {
            homeNetworkPref.setSummary(getString(R.string.settings_wifi_home_summary) + " " +
                                                    getString(R.string.settings_wifi_home_not_set));
        }
    }

    /**
     * The account password is always updated. Fingerprint credentials are rewritten only when the
     * account has a non-empty email and fingerprint auth is available.
     */
    private void updateFingerprintKeyChain() {
        Auth auth = new Auth(getActivity(), callbackContext);
        auth.setAccountPassword(oldPasswordFromCore);
        String email = auth.getAccountEmail();

        if(email == null || email.isEmpty()) {
            return;
        }

        FingerprintAuth fingerprintAuth = new FingerprintAuth(getActivity(), new FingerprintListener(),
                                                                        "jallaTorFPAKeyUserCredentials");
        if(fingerprintAuth.isFingerprintAuthAvailable()) {
            // The old configuration is deleted first, so the save below replaces the entry rather
            // than adding to it.
            fingerprintAuth.deleteConfiguration();
            // The stored secret is the email and password joined by the literal separator shown.
            // The title is the text passed for the registration prompt.
            fingerprintAuth.saveUserCredentials(email + "| |" + oldPasswordFromCore,
                                                    getString(R.string.label_fingerprint_registration_title));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Also called directly by the toolbar back button and after account deletion.
     * commitAllowingStateLoss lets the removal run even after the activity has saved its state.
     */
    @Override
    public void onDestroyView() {
        getFragmentManager().beginTransaction().remove(prefsFragment).commitAllowingStateLoss();
        super.onDestroyView();
    }

    /**
     * Sends the final viewClose result. keepCallback is false, so the callback is closed after it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        notifyViewClose();
        super.onDismiss(dialog);
    }

    /**
     * Always returns true, so the click counts as handled. The password dialog needs a non-empty
     * oldPasswordFromCore because it checks the typed old password against it. The home-network
     * dialog needs a current Wi-Fi name, or an error dialog shows instead.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        if (key.equals(PREF_KEY_CHANGE_PASSWORD)) {
            if(oldPasswordFromCore != null && !oldPasswordFromCore.isEmpty()) {
                showPasswordChangeDialog();
            } else {
                showErrorMessage(getString(R.string.label_error), getString(R.string.label_error_unknown));
            }
        } else if (key.equals(PREF_KEY_HOME_NETWORK)) {
            String currentWiFi = getWifiName(getActivity());
            if(currentWiFi != null) {
                showHomeNetworkChangeDialog();
            } else {
                showErrorMessage(getString(R.string.settings_dialog_error_title),
                                    getString(R.string.settings_dialog_error_wifi_connection_text));
            }
        } else if (key.equals(PREF_KEY_DELETE_ACCOUNT)) {
            showDeleteAccountDialog();
        }

        return true;
    }

    /**
     * keepCallback true leaves the Cordova callback open for later results, and false ends it. A
     * null object sends an ERROR result instead of OK.
     */
    private void sendPluginResult(JSONObject jsonObject, boolean isKeepCallback) {
        if (jsonObject != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
            pluginResult.setKeepCallback(isKeepCallback);
            callbackContext.sendPluginResult(pluginResult);
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error returning result"));
        }
    }

    /**
     * Only Boolean, String and Integer values are written; any other type still commits, with no
     * change. commit writes the change right away and blocks until it is done.
     */
    private void setSharedPrefValue(String key, Object value) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPrefs.edit();

        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        }

        editor.commit();
    }

    /**
     * Returns a name only when Wi-Fi is on and the supplicant state maps to CONNECTED or
     * OBTAINING_IPADDR, and null in every other case.
     */
    private String getWifiName(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (manager.isWifiEnabled()) {
            WifiInfo wifiInfo = manager.getConnectionInfo();

            if (wifiInfo != null) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());

                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    String ssid = wifiInfo.getSSID();

                    // Android returns the SSID in double quotes when it is valid UTF-8. For
                    // example "\"HomeNet\"" becomes HomeNet, and an unquoted name is kept as it
                    // is.
                    if (ssid.startsWith("\"") && ssid.endsWith("\"")){
                        ssid = ssid.substring(1, ssid.length()-1);
                    }

                    return ssid;
                }
            }
        }

        return null;
    }

    /**
     * A simple dialog with one OK button that just dismisses it.
     */
    private void showErrorMessage(String title, String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(R.string.label_ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void showPasswordChangeDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.settings_password_change);

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.settings_change_password_view, null);
        dialogBuilder.setView(dialogView);

        final EditText editTextOldPassword = (EditText) dialogView.findViewById(R.id.editTextOldPassword);
        final EditText editTextNewPassword = (EditText) dialogView.findViewById(R.id.editTextNewPassword);
        final EditText editTextConfirmPassword = (EditText) dialogView.findViewById(R.id.editTextConfirmPassword);

        // An empty handler is still needed so the dialog creates the positive button. Its real
        // behaviour is attached after show().
        dialogBuilder.setPositiveButton(R.string.settings_password_change_button,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        });
        dialogBuilder.setNegativeButton(R.string.label_cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // Replaces the default handler so the dialog stays open while the input is invalid
        Button buttonPositive = (dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errors from an earlier attempt are cleared, so at most one field shows an error
                // after this click.
                editTextOldPassword.setError(null);
                editTextNewPassword.setError(null);
                editTextConfirmPassword.setError(null);
                String oldPassword = editTextOldPassword.getText().toString();
                String newPassword = editTextNewPassword.getText().toString();
                String confirmPassword = editTextConfirmPassword.getText().toString();

                // Checks run in order and stop at the first failure: old password match, then
                // non-empty new password, then confirmation match. For example, a correct old
                // password, new "abc" and confirm "abd" marks only the confirm field.
                if(!oldPassword.equals(oldPasswordFromCore)) {
                    editTextOldPassword.setError(getString(R.string.settings_dialog_error_password_old));
                } else if(newPassword.isEmpty()) {
                    editTextNewPassword.setError(getString(R.string.settings_dialog_error_password_empty));
                } else if(!newPassword.equals(confirmPassword)) {
                    editTextConfirmPassword.setError(getString(R.string.settings_dialog_error_password_confirm));
                } else {
                    // Only the request is sent here; oldPasswordFromCore changes once the host
                    // sends the new password back through onMessage.
                    changePassword(oldPassword, newPassword);
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * The Wi-Fi name is read when the dialog is built, and that value is the one sent on Yes. With
     * no current Wi-Fi, the current-network text keeps its layout default.
     */
    private void showHomeNetworkChangeDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.settings_wifi_home);

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.settings_change_home_network_view, null);
        dialogBuilder.setView(dialogView);

        TextView textViewHomeNetwork = (TextView) dialogView.findViewById(R.id.textViewHomeNetwork);
        TextView textViewCurrentWifi = (TextView) dialogView.findViewById(R.id.textViewCurrentWifi);

        textViewHomeNetwork.setText(homeNetwork != null ? homeNetwork : getString(R.string.settings_wifi_home_not_set));

        final String currentWiFi = getWifiName(getActivity());
        if(currentWiFi != null) {
            textViewCurrentWifi.setText(currentWiFi);
        }

        dialogBuilder.setPositiveButton(R.string.label_yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                // homeNetwork is not changed here; the summary
                                                // changes only when the host confirms it through
                                                // onMessage.
                                                setHomeNetwork(currentWiFi);
                                                dialog.dismiss();
                                            }
                                        });
        dialogBuilder.setNegativeButton(R.string.label_no,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void showDeleteAccountDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.settings_account_delete);

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.settings_delete_account_view, null);
        dialogBuilder.setView(dialogView);

        final EditText editTextDeleteAccount = (EditText) dialogView.findViewById(R.id.editTextDeleteAccount);

        // An empty handler makes the dialog create the button; the check is attached after show()
        // below.
        dialogBuilder.setPositiveButton(R.string.button_delete,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
        dialogBuilder.setNegativeButton(R.string.label_cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // Replaces the default handler so the dialog stays open until the confirmation word matches
        Button buttonPositive = (dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextDeleteAccount.setError(null);
                String password = editTextDeleteAccount.getText().toString();

                // The typed text must exactly equal the confirmation string from resources, case
                // included.
                if(!password.equals(getString(R.string.settings_account_delete_password))) {
                    editTextDeleteAccount.setError(getString(R.string.settings_dialog_error_account_delete));
                } else {
                    // The result closes the callback (keepCallback false), and the screen is then
                    // taken down through onDestroyView.
                    deleteAccount();
                    dialog.dismiss();
                    onDestroyView();
                }
            }
        });
    }

    /**
     * Both passwords go to the host with tag changePassword, and the callback stays open. A JSON
     * failure sends an ERROR result instead.
     */
    private void changePassword(String oldPassword, String newPassword) {
        try {
            JSONObject resObj = new JSONObject();
            resObj.put("tag", "changePassword");
            resObj.put("newPassword", newPassword);
            resObj.put("oldPassword", oldPassword);
            sendPluginResult(resObj, true);
        } catch (JSONException e) {
            sendPluginResult(null, true);
        }
    }

    /**
     * Tag accountDelete with verified true is the last result on this callback, because
     * keepCallback is false.
     */
    private void deleteAccount() {
        try {
            JSONObject resObj = new JSONObject();
            resObj.put("tag", "accountDelete");
            resObj.put("verified", true);
            sendPluginResult(resObj, false);
        } catch (JSONException e) {
            sendPluginResult(null, false);
        }
    }

    /**
     * Sends the checkbox's requested mode; the checkbox itself is updated only through a later
     * updateViews.
     */
    private void changeServerMode(boolean isServerMode) {
        try {
            JSONObject resObj = new JSONObject();
            resObj.put("tag", "changeServerMode");
            resObj.put("isServer", isServerMode);
            sendPluginResult(resObj,true);
        } catch (JSONException e) {
            sendPluginResult(null, true);
        }
    }

    /**
     * The value may be null if the dialog was built with no Wi-Fi name.
     */
    private void setHomeNetwork(String homeNetwork) {
        try {
            JSONObject resObj = new JSONObject();
            resObj.put("tag", "setHomeNetwork");
            resObj.put("homeNetwork", homeNetwork);
            sendPluginResult(resObj, true);
        } catch (JSONException e) {
            sendPluginResult(null, true);
        }
    }

    /**
     * Sent from onDismiss with keepCallback false, which ends the callback.
     */
    private void notifyViewClose() {
        try {
            JSONObject resObj = new JSONObject();
            resObj.put("tag", "viewClose");
            resObj.put("isSuccess", true);
            sendPluginResult(resObj, false);
        } catch (JSONException e) {
            sendPluginResult(null, false);
        }
    }

    /**
     * Returning false tells the preference not to apply or store the new value itself. The
     * checkbox therefore keeps its state until the host answers and updateViews runs again.
     */
    private class SharedPrefChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference == isServerPref) {
                // A CheckBoxPreference passes its new state as a Boolean, so the cast holds for
                // isServerPref.
                Boolean value = (Boolean) newValue;
                changeServerMode(value);
            }

            return false;
        }
    }

    /**
     * Passed to FingerprintAuth in updateFingerprintKeyChain. Each callback has an empty body, so
     * the outcome of the credential save leads to no action here.
     */
    private class FingerprintListener implements FingerPrintAuthListener {
        @Override
        public void onDecrypt(boolean isSuccess, String encryptedText) {

        }

        @Override
        public void onEncrypt(boolean isSuccess, String decryptedText) {

        }

        @Override
        public void onError(String error) {

        }

        @Override
        public void onCancel() {

        }
    }
}
