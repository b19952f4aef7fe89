/*
 * Shows a dialog that asks the plugin for the linkits one device supports and stores the chosen
 * one in the local registry for the active room. The device and room come in through the fragment
 * arguments in onCreate. onStart sends a getSupportedLinkits request, and the reply arrives later
 * through onMessage. If the reply holds a single linkit, it is saved at once and the dialog
 * closes; any other count fills the list, and tapping a row saves that linkit. Saving writes the
 * device and linkit records and tells the plugin to reload the main screen.
 */
package de.jallator.plugin.nativeview.views.devicesearch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.core.model.DosRegistryModel;
import de.jallator.plugin.core.model.LinkitRegistryModel;
import de.jallator.plugin.nativeview.NativeView;
import de.jallator.plugin.nativeview.models.Linkit;

import java.util.ArrayList;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkitSelectionView extends NativeView {

    private final String TAG = getClass().getSimpleName();

    private RecyclerView rvDevices;
    /**
     * Shared with the adapter, and only cleared and refilled, never replaced, so the adapter keeps
     * reading the same object.
     */
    private ArrayList<Linkit> mData;
    private LinearLayoutManager mLayoutManager;
    private LinkitSelectionAdapter mAdapter;
    private TextView tvTitle, tvSubtitle;
    private DosRegistryModel mDosRegistryModel;
    private String mActiveRoomId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // These keys must match the ones the opener puts in the bundle, "dosInfo" and
        // "activeRoomId".
        mDosRegistryModel = (DosRegistryModel) bundle.getSerializable("dosInfo");
        mActiveRoomId = bundle.getString("activeRoomId");
        mData = new ArrayList<Linkit>();

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.supported_linkit_list_view, container);

        tvTitle = (TextView) view.findViewById(R.id.toolbar_title);
        tvSubtitle = (TextView) view.findViewById(R.id.tv_subtitle);


        // Without a device, the title keeps the layout's text; a device without a user name shows
        // "Device".
        if(mDosRegistryModel != null){
            String s = (mDosRegistryModel.getUserName() != null)? mDosRegistryModel.getUserName() : "Device";
            tvTitle.setText(s);
        }


        rvDevices = (RecyclerView) view.findViewById(R.id.rv_devices);
        DividerItemDecoration itemDecorator = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        itemDecorator.setDrawable(getActivity().getDrawable(R.drawable.devider));
        rvDevices.addItemDecoration(itemDecorator);
        rvDevices.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        rvDevices.setLayoutManager(mLayoutManager);
        // The adapter gets mData itself, so updateList can refill it in place.
        mAdapter = new LinkitSelectionAdapter(getActivity(), mData, new LinkitSelectionView.ListItemClickListener());
        rvDevices.setAdapter(mAdapter);

        ImageButton toolbarButton = (ImageButton) view.findViewById(R.id.toolbar_button_left);
        toolbarButton.setImageDrawable(getResources().getDrawable(R.drawable.back_arrow_24dp));
        toolbarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A back press dismisses the dialog instead of passing the event on.
        return new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                dismiss();
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sent on each start, so the list is requested again whenever the view starts.
        requestLinkitList();
    }


    public void onMessage(JSONArray msg) throws JSONException {

        try {
            // Only elements that carry "supportedLinkits" are handled and the others are skipped.
            // Any failure while parsing or saving is logged and dropped.
            for (int i = 0; i < msg.length(); i++) {

                JSONObject object = msg.getJSONObject(i);
                if (object != null) {

                    if (object.has("supportedLinkits")) {

                        JSONArray jsonArray = object.getJSONArray("supportedLinkits");
                        parseSupportedLinkits(jsonArray);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }


    private void parseSupportedLinkits(JSONArray jsonArray) throws Exception {

        // Each reply replaces the whole list rather than appending to it; the list that the
        // adapter reads is replaced on the UI thread.
        final ArrayList<Linkit> data = new ArrayList<Linkit>();

        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonObject = jsonArray.getJSONObject(i);
            Linkit linkitModel = new Linkit(jsonObject);
            data.add(linkitModel);
        }

        // With exactly one linkit there is nothing to choose: a reply of one item is saved and
        // closes the dialog, while three items, or none, go to the list.
        if (data.size() == 1) {
            boolean isSuccess = saveLinkit(data.get(0));
            if (isSuccess) {
                closeNativeView();
            }
            else{
                showErrorMessage(getString(R.string.label_error), getString(R.string.label_error_unknown));
            }

        }
        else{ //multiple linkits, update the list
            updateList(data);
        }

    }


    /**
     * keepCallback true holds the plugin callback open so the reply can still reach this view. If
     * building the JSON fails, an error result is sent instead.
     */
    private void requestLinkitList() {

        try {

            JSONObject resObj = new JSONObject();
            resObj.put("tag", "getSupportedLinkits");
            resObj.put("dosInfo", mDosRegistryModel.toJSONObject());
            sendPluginResult(resObj, true);

        } catch (JSONException e) {
            sendPluginResult(null, false);
        }
    }


    private void updateList(final ArrayList<Linkit> data){

        // Replies can arrive off the UI thread, so the list is replaced and the adapter notified on it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mData.clear();
                mData.addAll(data);
                mAdapter.notifyDataSetChanged();
            }
        });
    }


    private boolean saveLinkit(Linkit linkit) throws Exception {


        //save the dos info
        String name = mDosRegistryModel.getUserName();
        // The user's name for the device is preferred; a null or empty one falls back to the
        // device's own name, which then labels the saved linkit.
        if (name == null || name.isEmpty()) {
            name = mDosRegistryModel.getName();
        }

        String id = "";
        // A device already stored under the same DOS id is reused, so repeated setups do not store
        // it twice. Otherwise the current model is saved first and its id is read afterwards.
        DosRegistryModel dos = DosRegistryModel.getByDosId(mDosRegistryModel.getDosId());

        if(dos == null) {

            //add to Db
            mDosRegistryModel.save();
            id = mDosRegistryModel.getId();
        }
        else{
            id = dos.getId();
        }

        // Links the linkit prototype to the room from the arguments and to the stored device id.
        LinkitRegistryModel linkitRegistryModel = new LinkitRegistryModel(linkit.getPrototype(), name, mActiveRoomId, id);
        linkitRegistryModel.save();


        //update main screen
        JSONObject resObj = new JSONObject();
        resObj.put("tag", "reloadMainScreen");

        // keepCallback false makes this the last result sent on the shared callback.
        sendPluginResult(resObj, false);

        // Returns true on every path that completes; errors leave as exceptions to the caller.
        return true; //no error
    }


    private void sendPluginResult(JSONObject jsonObject, boolean isKeepCallback) {

        // A null object sends an ERROR result and ignores isKeepCallback.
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
     * Saves the tapped linkit. Any exception is printed and the dialog stays open.
     */
    private class ListItemClickListener implements LinkitSelectionAdapter.ItemClickListener {

        @Override
        public void onItemClick(Linkit linkitModel) {

            try {

                boolean isSuccess = saveLinkit(linkitModel);
                if(isSuccess){
                    closeNativeView();
                }
                else{
                    showErrorMessage(getString(R.string.label_error), getString(R.string.label_error_unknown));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    public void showDialog(String title, String message) {

        //Show alert to user
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //close dialog on ok click
                dialog.dismiss();
            }
        });

        //create and show dialog
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Dialogs must be built on the UI thread, and this method is reached from the reply path, so
     * it posts showDialog to the UI thread.
     */
    public void showErrorMessage(final String title, final String message){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(title, message);
            }
        });
    }


}
