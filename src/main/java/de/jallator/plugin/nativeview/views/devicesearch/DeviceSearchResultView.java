/*
 * Runs a device search over the Cordova callback and lists each found device in a three-column
 * grid, with a running total. Results arrive as JSON messages through onMessage. They are turned
 * into DosSearchResult objects and added, without duplicate ids, to a list shared with the
 * adapter. Tapping a device opens a setup box or a linkit selection as a child fragment. A setup
 * response closes that child and either shows the error or restarts the search with an empty list.
 * The manual button swaps this view for a service search view, and later messages are routed to it
 * through the child view reference.
 */
package de.jallator.plugin.nativeview.views.devicesearch;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.core.model.DosRegistryModel;
import de.jallator.plugin.nativeview.NativeView;
import de.jallator.plugin.nativeview.models.DosSearchResult;
import de.jallator.plugin.nativeview.views.Onboarding.ProgressBar.ProgressView;
import de.jallator.plugin.nativeview.views.SetupBoxes.HueDeviceConnectorSetupBoxView;
import de.jallator.plugin.nativeview.views.SetupBoxes.IkeaTradfriGatewaySetupBoxView;
import de.jallator.plugin.nativeview.views.SetupBoxes.ModbusTcpConnectorSetupBoxView;
import de.jallator.plugin.nativeview.views.SetupBoxes.SetupBoxView;

import java.util.ArrayList;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSearchResultView extends NativeView {
    private final   String      TAG                 = DeviceSearchResultView.class.getSimpleName();

    /**
     * Span count of the GridLayoutManager.
     */
    int                         mNumberOfColumns    = 3;

    private Button              btnManualDevice;

    private Button              btnDone;

    private TextView            tvTotalDevice;

    private RecyclerView        rvDeviceSearchResult;

    private DeviceSearchResultAdapter mAdapter;

    /**
     * The same instance is handed to the adapter, so every change here must be followed by
     * updateViews to refresh the grid and the total.
     */
    private ArrayList<DosSearchResult> mData            = new ArrayList<>();

    /**
     * Set to the tapped device's model on each item click.
     */
    private DosRegistryModel mDosRegistryModel;

    /**
     * Read from the args in setArgs and passed on in the bundle of each setup box and linkit
     * selection view.
     */
    private String mActiveRoomId;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.device_search_result_view, container);

        btnManualDevice = (Button)root.findViewById(R.id.btn_manuel_device);
        // Both buttons get their own ActionListener instance, which tells them apart by comparing
        // the clicked view's identity.
        btnManualDevice.setOnClickListener(new ActionListener());

        btnDone = (Button)root.findViewById(R.id.btn_done);
        btnDone.setOnClickListener(new ActionListener());

        tvTotalDevice = (TextView)root.findViewById(R.id.tv_total_device);

        rvDeviceSearchResult = (RecyclerView)root.findViewById(R.id.rv_device_search_result);
        rvDeviceSearchResult.setLayoutManager(new GridLayoutManager(getActivity(), mNumberOfColumns));
        mAdapter = new DeviceSearchResultAdapter(getActivity(), mData, new DeviceItemClickListener());
        rvDeviceSearchResult.setAdapter(mAdapter);

        // The first request also opens the progress dialog; later restarts after setup pass false
        // and skip it.
        requestDeviceList(true);

        return root;
    }

    @Override
    public void onMessage(JSONArray msg) throws JSONException {
        // Once the manual search has replaced this view, the messages are the service search's.
        if (getChildView() instanceof ServiceSearchResultView) {
            getChildView().onMessage(msg);
        } else {
            parseMessage(msg);
        }
    }

    @Override
    public void setArgs(JSONArray args) throws JSONException {
        super.setArgs(args);

        // Expects the second argument to be an array whose first object has activeRoomId;
        // otherwise JSONException propagates after super.setArgs has stored the args.
        mActiveRoomId = args.getJSONArray(1).getJSONObject(0).getString("activeRoomId");
    }

    // Handles found devices and setup responses
    private void parseMessage(JSONArray msg) {
        try {
            // Entries are handled in order; each one is a device result, a setup response, or else
            // passed to the current child view.
            for (int i = 0; i < msg.length(); i++) {
                JSONObject obj = msg.getJSONObject(i);
                if (obj != null) {
                    if (obj.has("deviceSearchResult")) {
                        JSONObject objDeviceSearchResult = obj.getJSONObject("deviceSearchResult");

                        JSONObject objDos = objDeviceSearchResult.getJSONObject("dosInfo");

                        // Builds the registry model from the nested dosInfo object; requiresSetup
                        // decides later whether a tap opens a setup box.
                        DosRegistryModel dos = new DosRegistryModel(objDos);

                        DosSearchResult result = new DosSearchResult(dos, objDeviceSearchResult.getBoolean("requiresSetup"));

                        addDevice(result);
                    }
                    else if (obj.has("setupResponse")) {
                        JSONObject objSetupResponse = obj.getJSONObject("setupResponse");

                        handleSetupResponse(objSetupResponse);
                    }
                    else if (getChildView() != null) {
                        // The whole message array is passed on, not only this entry, once for each
                        // unmatched entry.
                        getChildView().onMessage(msg);
                    }
                }
            }
        }
        catch(JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        catch(Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void handleSetupResponse(JSONObject objSetupResponse) {
        try {
            // The child, such as the setup box or progress view, is closed before an error dialog
            // or a new search starts.
            closeChildView();

            if (objSetupResponse.has("error")) {
                // Any error key counts as failure; its string is shown under the generic error
                // title.
                String message = objSetupResponse.getString("error");

                showErrorMessage(getString(R.string.label_error), message);
            }
            else {
                // Setup succeeded: restart the search
                mData.clear();
                updateViews();

                // Restarts the search without opening a progress dialog.
                requestDeviceList(false);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Adds the device unless one with the same id is already listed, on the UI thread, which
    // reads the list
    private void addDevice(final DosSearchResult result) {
        // The check and the add both run on the UI thread, so they never interleave with the
        // adapter reading the list.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (DosSearchResult model: mData) {
                    // A result whose dosId equals one already listed is dropped, so repeated
                    // reports of one device add a single row.
                    if (model.getDos().getDosId().equals(result.getDos().getDosId()))
                        return;
                }

                mData.add(result);
                updateViews();
            }
        });
    }

    private void updateViews() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();

                String totalDeviceString = getString(R.string.label_search_result_total);
                // Replace the digit placeholder in the label with the device count
                totalDeviceString = totalDeviceString.replaceAll("\\d", "" + mData.size());

                tvTotalDevice.setText(totalDeviceString);
            }
        });
    }

    /**
     * Sends {"tag":"search","type":"device"} with keepCallback set so the same callback can keep
     * receiving results.
     */
    private void requestDeviceList(boolean isProgressBar) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "search");
            obj.put("type", "device");

            sendPluginResult(obj, true);
        }
        catch (JSONException e) {
            // A failed build sends an ERROR result through the same helper.
            sendPluginResult(null, true);
        }

        if (isProgressBar)
            openProgressDialog(getString(R.string.label_search_title), getString(R.string.label_search_subtitle), true, 30);
    }

    // Opens the setup box matching the device's connector
    private void openDeviceSetupBox(DosRegistryModel dos) {
        SetupBoxView setupBoxView = null;

        String connector = dos.getConnector();
        // Connector names are matched case-insensitively; the Varta and Sma connectors share the
        // Modbus TCP setup box.
        if (connector.equalsIgnoreCase("HueDeviceConnector"))
            setupBoxView = new HueDeviceConnectorSetupBoxView();
        else if (connector.equalsIgnoreCase("VartaDeviceConnector") || connector.equalsIgnoreCase("SmaDeviceConnector"))
            setupBoxView = new ModbusTcpConnectorSetupBoxView();
        else if (connector.equalsIgnoreCase("IkeaTradfriDeviceConnector"))
            setupBoxView = new IkeaTradfriGatewaySetupBoxView();
        else
            showDialog(dos.getUserName(), "Please try to add later.");

        if (setupBoxView != null) {
            // The setup box gets the same callback and args as this view, plus the device and room
            // in its bundle.
            setupBoxView.setCallbackContext(callbackContext);
            try {
                setupBoxView.setArgs(args);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            Bundle bundle = new Bundle();
            bundle.putSerializable("dosInfo", dos);
            bundle.putString("activeRoomId", mActiveRoomId);
            setupBoxView.setArguments(bundle);

            setupBoxView.setParentView(this);

            // Registering it as the child routes unmatched messages to it and lets closeChildView
            // dismiss it when a setup response arrives.
            setChildView(setupBoxView);

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.add(setupBoxView, "setupBoxView");
            fragmentTransaction.commit();
        }
    }

    // Replaces this view with the service search result view
    private void openServiceSearchResultView() {
        ServiceSearchResultView resultView = new ServiceSearchResultView();
        resultView.setCallbackContext(callbackContext);
        try {
            resultView.setArgs(args);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // When this view has no parent it becomes the parent itself, which is the case onMessage
        // checks for when forwarding to the service search.
        NativeView parentView = getParentView();
        if (parentView == null)
            parentView = this;

        resultView.setParentView(parentView);

        parentView.setChildView(resultView);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // This view is removed and the replacement added in one transaction, so both changes
        // commit together.
        fragmentTransaction.remove(this);

        fragmentTransaction.add(resultView, "resultView");
        fragmentTransaction.commit();
    }

    /**
     * Used for devices that need no setup; it passes the same bundle keys as the setup box path
     * and also becomes the child view.
     */
    public void openLinkitSelectionView(DosRegistryModel dos) {
        LinkitSelectionView linkitSelectionView = new LinkitSelectionView();
        linkitSelectionView.setCallbackContext(callbackContext);
        try {
            linkitSelectionView.setArgs(args);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("dosInfo", dos);
        bundle.putString("activeRoomId", mActiveRoomId);
        linkitSelectionView.setArguments(bundle);

        linkitSelectionView.setParentView(this);

        setChildView(linkitSelectionView);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.add(linkitSelectionView, "linkitSetupBoxView");
        fragmentTransaction.commit();
    }

    private void sendPluginResult(JSONObject jsonObject, boolean isKeepCallback) {
        // A null object means the request could not be built and is reported as an ERROR result
        // without keepCallback.
        if (jsonObject != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
            pluginResult.setKeepCallback(isKeepCallback);

            callbackContext.sendPluginResult(pluginResult);
        }
        else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error returning result"));
        }
    }

    /**
     * Builds and shows the dialog directly, so callers off the UI thread go through
     * showErrorMessage.
     */
    private void showDialog(String title, String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void showErrorMessage(final String title, final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(title, message);
            }
        });
    }

    /**
     * Passes title, message, cancel flag and timeout in the bundle; timeout is 30 for the initial
     * search.
     */
    public void openProgressDialog(String title, String subTitle, boolean isCancellable, int timeout) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", subTitle);
        bundle.putBoolean("isCancellable", isCancellable);
        bundle.putInt("timeout", timeout);

        ProgressView progressView = new ProgressView();
        progressView.setCallbackContext(callbackContext);
        try {
            progressView.setArgs(args);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        progressView.setArguments(bundle);

        progressView.setParentView(this);

        // The progress view replaces any earlier child reference, so later unmatched messages and
        // closeChildView reach it.
        setChildView(progressView);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.add(progressView, "progressDialog");
        ft.commit();
    }

    /**
     * Handles the manual device and done buttons.
     */
    private class ActionListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(v == btnManualDevice) {
                openServiceSearchResultView();
            }
            else if (v == btnDone) {
                closeNativeView();
            }
        }
    }

    // Opens the setup box if the device needs setup, otherwise the linkit selection
    private class DeviceItemClickListener implements DeviceSearchResultAdapter.ItemClickListener {
        @Override
        public void onItemClick(DosSearchResult model) {
            // Records the tapped device's model before choosing which view to open.
            mDosRegistryModel = model.getDos();

            if (model.getRequiresSetup())
                openDeviceSetupBox(model.getDos());
            else {
                openLinkitSelectionView(model.getDos());
            }
        }
    }
}
