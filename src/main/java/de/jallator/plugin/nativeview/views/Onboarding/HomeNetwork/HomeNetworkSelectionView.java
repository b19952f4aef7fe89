/*
 * Onboarding screen that offers the phone's current Wi-Fi network as the home network. While the
 * fragment is started it listens for supplicant state broadcasts and refreshes the layout on each
 * one; it also refreshes on resume. The refresh reads the connected SSID. With a name it shows the
 * network panel with the name filled in and the confirm button enabled; otherwise it shows the
 * no-network panel with the button disabled. Confirming sends a setHomeNetwork result with the
 * SSID. A later message whose resultType is success closes the view, and any other value is shown
 * as an error.
 */
package de.jallator.plugin.nativeview.views.Onboarding.HomeNetwork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.views.Onboarding.OnboardingView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeNetworkSelectionView extends OnboardingView {

    private LinearLayout llNetworkInfoContainer;
    private LinearLayout llNoNetworkInfoContainer;
    private Button btnBrowseWifi;
    private Button btnSearchLater;
    private TextView tvTitle;
    private TextView tvSubtitle;
    private EditText etSSID;
    /**
     * Assigned anew on every getSSID call rather than once.
     */
    private WifiManager mWifiManager;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.home_network_selection_view, container);

        llNetworkInfoContainer = (LinearLayout) view.findViewById(R.id.ll_network_info_container);
        llNoNetworkInfoContainer = (LinearLayout) view.findViewById(R.id.ll_no_network_info_container);

        btnBrowseWifi = (Button) view.findViewById(R.id.btn_browse_wifi);
        // Both buttons share one listener class that dispatches by comparing the clicked view with
        // these fields.
        btnBrowseWifi.setOnClickListener(new ActionListener());

        btnSearchLater = (Button) view.findViewById(R.id.btn_search_later);
        btnSearchLater.setOnClickListener(new ActionListener());

        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvSubtitle = (TextView) view.findViewById(R.id.tv_subtitle);

        etSSID = (EditText) view.findViewById(R.id.et_ssid);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on resume picks up network changes made while the screen was away, since the
        // receiver only runs between onStart and onStop.
        updateViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is paired with the unregister in onStop. Unregistering a receiver that
        // was never registered throws IllegalArgumentException, so the two must stay balanced.
        getActivity().registerReceiver(myWifiReceiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(myWifiReceiver);
    }

    @Override
    public void onMessage(JSONArray msg) throws JSONException {
        // Only the first element is examined. An empty array is ignored, and so is a first object
        // without resultType.
        if (msg.length() > 0) {
            JSONObject object = msg.getJSONObject(0);

            if (object.has("resultType")) {
                String resultType = object.getString("resultType");

                // The comparison ignores case, so "SUCCESS" also closes. Any other string becomes
                // the error dialog's message.
                if (resultType.equalsIgnoreCase("success")) {
                    closeNativeView();
                }
                else {
                    showDialog(getString(R.string.label_error), resultType);
                }
            }
        }
    }


    /**
     * True only when getSSID yields a non-empty name, the same test updateViews and
     * saveHomeNetwork apply.
     */
    private boolean isConnectedToNetwork() {
        String ssid = getSSID();
        return (ssid != null && !ssid.isEmpty());
    }


    private void updateViews() {
        // Both panels are hidden first so that exactly one is visible after the branch below.
        llNetworkInfoContainer.setVisibility(View.GONE);
        llNoNetworkInfoContainer.setVisibility(View.GONE);

        String ssid = getSSID();

        if (ssid != null && !ssid.isEmpty()) {
            llNetworkInfoContainer.setVisibility(View.VISIBLE);
            etSSID.setText(ssid);
            tvTitle.setText(getString(R.string.label_network_selection_title));
            tvSubtitle.setText(getString(R.string.label_network_selection_subtitle));
            btnBrowseWifi.setEnabled(true);
        }
        else {
            llNoNetworkInfoContainer.setVisibility(View.VISIBLE);
            tvTitle.setText(getString(R.string.label_network_selection_title_disabled));
            tvSubtitle.setText(getString(R.string.label_network_selection_subtitle_disabled));
            btnBrowseWifi.setEnabled(false);
        }
    }

    private String getSSID() {
        String ssid = null;

        mWifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // With Wi-Fi off the method returns null, and updateViews shows the no-network state.
        if (mWifiManager.isWifiEnabled()) {
            WifiInfo info = mWifiManager.getConnectionInfo();

            if (info != null) {
                ssid = info.getSSID();

                // Android wraps a readable SSID in double quotes, and those quotes are stripped.
                // For example, "\"HomeNet\"" has length 9, and substring(1, 8) gives HomeNet.
                if (!ssid.isEmpty() && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
                // Wi-Fi is on, but connected to no network
                if (ssid.equals("<unknown ssid>")) {
                    ssid = null;
                }
            }
        }

        return ssid;
    }

    private void saveHomeNetwork() {
        String ssid = getSSID();

        // The SSID is read again at tap time, so nothing is sent if the connection dropped after
        // the screen was drawn.
        if (ssid != null && !ssid.isEmpty()) {
            try {
                JSONObject resObj = new JSONObject();
                resObj.put("tag", "setHomeNetwork");
                resObj.put("homeNetwork", ssid);

                sendPluginResult(resObj, true);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private BroadcastReceiver myWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The new supplicant state only chooses the log line. Every broadcast triggers the
            // same refresh.
            SupplicantState newState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

            switch (newState) {
                case ASSOCIATED:
                    Log.d("WIFI", "CONNECTED");
                    break;
                case DISCONNECTED:
                    Log.d("WIFI", "DISCONNECTED");
                    break;
                default:
                    Log.d("WIFI", "Not connected");
                    break;
            }

            // The refresh is posted to the activity's UI thread, where view changes must be made.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateViews();
                }
            });
        }
    };


    private class ActionListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v == btnBrowseWifi) {
                saveHomeNetwork();
            }
            else if (v == btnSearchLater) {
                closeNativeView();
            }
        }
    }

}
