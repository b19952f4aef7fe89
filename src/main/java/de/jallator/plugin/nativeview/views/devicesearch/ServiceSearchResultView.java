/*
 * Runs a manual service search through the plugin and shows the results in two horizontal lists:
 * services that can be added, and accounts already set up. setArgs reads the active room, and
 * onCreateView builds both lists and sends the search request. Each search result that arrives in
 * onMessage is sorted into one of the lists by its type. Tapping an available service opens either
 * a setup box for its connector or the linkit selection dialog as a child view, and messages this
 * view does not handle are forwarded to that child. A setup response clears both lists and
 * searches again.
 */
package de.jallator.plugin.nativeview.views.devicesearch;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.jallator.appv2.R;
import de.jallator.plugin.core.model.DosRegistryModel;
import de.jallator.plugin.nativeview.NativeView;
import de.jallator.plugin.nativeview.models.DosSearchResult;
import de.jallator.plugin.nativeview.views.SetupBoxes.DiscovergyServiceSetupBoxView;
import de.jallator.plugin.nativeview.views.SetupBoxes.NestServiceSetupBoxView;
import de.jallator.plugin.nativeview.views.SetupBoxes.NetatmoServiceSetupBoxView;
import de.jallator.plugin.nativeview.views.SetupBoxes.SetupBoxView;
import de.jallator.plugin.nativeview.views.SetupBoxes.SmokeDetectorServiceSetupBoxView;
import de.jallator.plugin.nativeview.views.SetupBoxes.TeslaServiceSetupBoxView;
import de.jallator.plugin.nativeview.views.SetupBoxes.TrafficServiceSetupBoxView;
import de.jallator.plugin.nativeview.views.SetupBoxes.WeatherServiceSetupBoxView;

import java.util.ArrayList;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceSearchResultView extends NativeView {

    private final String TAG = ServiceSearchResultView.class.getSimpleName();

    private RecyclerView rvAdded, rvAvailable;
    private Button btnDone;
    /**
     * Both lists are handed to their adapters and only changed in place on the UI thread, so the
     * adapters always read these objects.
     */
    private ArrayList<DosSearchResult> mAvailableData = new ArrayList<DosSearchResult>();
    private ArrayList<DosSearchResult> mSelectionData = new ArrayList<DosSearchResult>();
    private ServiceSearchResultAdapter mAvailableAdapter;
    private ServiceSearchResultAdapter mSelectionAdapter;
    private String mActiveRoomId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.service_search_result_view, container);

        btnDone = (Button) view.findViewById(R.id.btn_done);
        btnDone.setOnClickListener(new ActionListener());

        // Each RecyclerView needs its own layout manager, which is why two are built.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        rvAvailable = (RecyclerView) view.findViewById(R.id.rv_available);
        rvAvailable.setLayoutManager(layoutManager);
        mAvailableAdapter = new ServiceSearchResultAdapter(getActivity(), mAvailableData, new ServiceItemClickListener());
        rvAvailable.setAdapter(mAvailableAdapter);


        LinearLayoutManager layoutManagerAdded = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        rvAdded = (RecyclerView) view.findViewById(R.id.rv_added);
        rvAdded.setLayoutManager(layoutManagerAdded);
        mSelectionAdapter = new ServiceSearchResultAdapter(getActivity(), mSelectionData, new ServiceSelectedItemClickListener());
        rvAdded.setAdapter(mSelectionAdapter);


        // Sent each time the view is built; results arrive later through onMessage.
        requestServiceList();


        return view;
    }

    public void onMessage(JSONArray msg) throws JSONException {

        parseMessage(msg);

    }

    @Override
    public void setArgs(JSONArray args) throws JSONException {

        super.setArgs(args);
        // Expects args[1][0] to be an object holding "activeRoomId". getString throws
        // JSONException if the key is missing, and that exception reaches the caller.
        JSONObject jsonObject = args.getJSONArray(1).getJSONObject(0);
        mActiveRoomId = jsonObject.getString("activeRoomId");

    }


    private void parseMessage(JSONArray msg) {

        try {
            for (int i = 0; i < msg.length(); i++) {

                JSONObject object = msg.getJSONObject(i);
                // A null element ends the whole loop, so no element after it is read.
                if (object == null) {
                    return;
                }


                if (object.has("serviceSearchResult")) {

                    JSONObject searchResult = object.getJSONObject("serviceSearchResult");
                    String type = searchResult.getString("type");
                    JSONObject dosInfo = searchResult.getJSONObject("dosInfo");
                    DosRegistryModel dos = new DosRegistryModel(dosInfo);
                    // The type decides the list: "existingAccount" goes to the added list,
                    // "newService" or "newAccount" goes to the available list, and any other type
                    // is dropped. Matching ignores case.
                    DosSearchResult dsr = new DosSearchResult(dos, searchResult.getBoolean("requiresSetup"));
                    if (type.equalsIgnoreCase("existingAccount")) {

                        addSelectedItem(dsr);

                    } else if (type.equalsIgnoreCase("newService") || type.equalsIgnoreCase("newAccount")) {

                        addAvailableService(dsr);
                    }

                } else if (object.has("setupResponse")) {

                    // Both lists are emptied and shown empty before the search is sent again, so
                    // the refreshed results replace the old ones.
                    mAvailableData.clear();
                    mSelectionData.clear();
                    updateViews();
                    requestServiceList();

                    if (getChildView() != null) {
                        // The child receives the whole message array, not only this element, once
                        // for each element handled here.
                        getChildView().onMessage(msg);
                    }
                }

                else {


                    // Any other element is passed on to the open child view; if there is no child,
                    // it is dropped.
                    if (getChildView() != null) {
                        getChildView().onMessage(msg);
                    }
                }

            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }


    // The lists are changed on the UI thread, which reads them
    private void addAvailableService(final DosSearchResult result){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //check if exist
                for(DosSearchResult model : mAvailableData){

                    // Duplicates are detected by DOS id, so a second result for the same device is
                    // ignored. The ids must be non-null.
                    if(model.getDos().getDosId().equals(result.getDos().getDosId())){

                        //already exist
                        return;
                    }
                }

                //every other available service gets the tesla icon
                if(mAvailableData.size()%2 == 0){
                    // The check runs before the add, so the first, third and fifth items get the
                    // icon. With 0 items in the list the new item is the first and is marked; with
                    // 1 item it is not.
                    result.setIcon("icon_tesla");
                }


                //add to list
                mAvailableData.add(result);
                // updateViews posts again to the UI thread, so the refresh runs after this
                // runnable ends.
                updateViews();
            }
        });
    }

    private void addSelectedItem(final DosSearchResult result){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //check if exist
                for(DosSearchResult model : mSelectionData){

                    // Uses the same DOS-id check as the available list, so an account already
                    // shown is not added again.
                    if(model.getDos().getDosId().equals(result.getDos().getDosId())){

                        return;
                    }
                }

                //add to list
                mSelectionData.add(result);
                updateViews();
            }
        });
    }


    /**
     * Refreshes both adapters together, since a change can touch either list.
     */
    private void updateViews(){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAvailableAdapter.notifyDataSetChanged();
                mSelectionAdapter.notifyDataSetChanged();
            }
        });
    }



    private class ActionListener implements View.OnClickListener{


        @Override
        public void onClick(View v) {

            // The listener is attached only to btnDone, and the done action only closes the view.
            if(v == btnDone){

                closeNativeView();
            }

        }
    }


    /**
     * A null object sends an ERROR result and ignores the keep-callback flag; a non-null object
     * sends OK with the given flag.
     */
    public void sendPluginResult(JSONObject jsonObject, boolean isKeepCallback) {

        if (jsonObject != null) {

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
            pluginResult.setKeepCallback(isKeepCallback);

            callbackContext.sendPluginResult(pluginResult);
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error returning result"));
        }
    }


    /**
     * keepCallback true keeps the plugin callback open so that several search results can arrive
     * on it.
     */
    private void requestServiceList(){

        try {

            JSONObject resObj = new JSONObject();
            resObj.put("tag", "search");
            resObj.put("type", "manual");


            sendPluginResult(resObj, true);

        } catch (JSONException e) {
            sendPluginResult(null, true);
        }
    }


    /**
     * Item Click
     */

    private class ServiceItemClickListener implements ServiceSearchResultAdapter.ItemClickListener{

        @Override
        public void onItemClick(DosSearchResult model) {

            // Services that need setup open a setup box for their connector, and the others go
            // straight to linkit selection. If opening a setup box throws, the error is printed
            // and nothing opens.
            if(model.getRequiresSetup()){

                try {
                    openSetupBox(model.getDos());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else{
                openLinkitSelectionView(model.getDos());
            }
        }
    }

    private class ServiceSelectedItemClickListener implements ServiceSearchResultAdapter.ItemClickListener{

        @Override
        public void onItemClick(DosSearchResult model) {

            // Taps on accounts already added only log the item.
            Log.d(TAG, model.toString());

        }
    }


    public void openLinkitSelectionView(DosRegistryModel dosRegistryModel){

        LinkitSelectionView fragment = new LinkitSelectionView();
        // The child shares this view's callback and args, so its plugin requests and replies go
        // through the same channel.
        fragment.setCallbackContext(callbackContext);

        try {
            fragment.setArgs(args);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // These keys match what LinkitSelectionView.onCreate reads.
        Bundle bundle = new Bundle();
        bundle.putSerializable("dosInfo", dosRegistryModel);
        bundle.putString("activeRoomId", mActiveRoomId);

        fragment.setArguments(bundle);
        fragment.setParentView(this);
        // Registering the child is what lets parseMessage forward unhandled messages to it.
        setChildView(fragment);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Added without a container view; LinkitSelectionView supplies its own Dialog in
        // onCreateDialog.
        fragmentTransaction.add(fragment, "linkitSetupBoxView");
        fragmentTransaction.commit();

    }


    private void openSetupBox(DosRegistryModel dosRegistryModel) throws Exception {

        // Connector names are matched ignoring case, so "teslaDeviceConnector" opens the Tesla
        // setup box. A connector not listed here gets a try-later dialog and nothing opens.
        String connector = dosRegistryModel.getConnector();

        SetupBoxView fragment;

        if (connector.equalsIgnoreCase("NestServiceConnector")) {

            fragment = new NestServiceSetupBoxView();
        } else if (connector.equalsIgnoreCase("TeslaDeviceConnector")) {

            fragment = new TeslaServiceSetupBoxView();
        }
        else if (connector.equalsIgnoreCase("NetatmoServiceConnector")) {

            fragment = new NetatmoServiceSetupBoxView();
        }
        else if (connector.equalsIgnoreCase("SoluconServiceConnector")) {

            fragment = new SmokeDetectorServiceSetupBoxView();
        }
        else if(connector.equalsIgnoreCase("GoogleTrafficServiceConnector")){
            fragment = new TrafficServiceSetupBoxView();
        }
        else if(connector.equalsIgnoreCase("WeatherServiceConnector")){
            fragment = new WeatherServiceSetupBoxView();
        }
        else if(connector.equalsIgnoreCase("DiscovergyServiceConnectorV2")){
            fragment = new DiscovergyServiceSetupBoxView();
        }
        else {


            // The dialog title is the device's name.
            showDialog(dosRegistryModel.getName(), "Please try to add later.");
            return;
        }

        // Setup boxes receive the same bundle keys, args, callback and parent link as the linkit
        // selection dialog.
        Bundle bundle = new Bundle();
        bundle.putSerializable("dosInfo", dosRegistryModel);
        bundle.putString("activeRoomId", mActiveRoomId);
        fragment.setArguments(bundle);
        fragment.setArgs(args);
        fragment.setCallbackContext(callbackContext);
        fragment.setParentView(this);
        setChildView(fragment);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(fragment, "setupBoxView");
        fragmentTransaction.commit();

    }


    /**
     * Must run on the UI thread; here it is reached only from a tap handler.
     */
    private void showDialog(String title, String message) {

        //Show alert to user
        android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //close dialog on ok click
                dialog.dismiss();
            }
        });

        //create and show dialog
        android.app.AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
}
