/*
 * Base dialog for native setup boxes. In onCreate it reads the DOS registry model and the active
 * room id from the fragment arguments. Subclasses build a form and call setupConnector or
 * requestData, which send JSON to the Cordova callback as OK results that keep the callback open.
 * The reply comes back through onMessage as a "setupResponse", which either shows an error dialog
 * or closes the box. saveLinkit stores a Linkit in the local registry for the current DOS and
 * room, then sends a final "reloadMainScreen" result.
 */
package de.jallator.plugin.nativeview.views.SetupBoxes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.jallator.appv2.R;
import de.jallator.plugin.core.model.DosRegistryModel;
import de.jallator.plugin.core.model.LinkitRegistryModel;
import de.jallator.plugin.nativeview.NativeView;
import de.jallator.plugin.nativeview.models.Linkit;
import de.jallator.plugin.nativeview.views.devicesearch.LinkitSelectionView;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SetupBoxView extends NativeView {

    /**
     * Set from the "dosInfo" argument in onCreate or through setDosRegistryModel. saveLinkit reads
     * it, and openLinkitSelectionView passes it on to the child view.
     */
    public DosRegistryModel mDosRegistryModel;
    public String mActiveRoomId;

    /**
     * Tag used by the three-argument setupConnector overload.
     */
    private final String DEFAULT_SETUP_TAG = "setupConnector";
    public final String TAG = getClass().getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // setArguments must have been called with a Serializable "dosInfo" entry before the
        // fragment is created. Otherwise args is null and this line throws.
        mDosRegistryModel = (DosRegistryModel) args.getSerializable("dosInfo");
        mActiveRoomId = args.getString("activeRoomId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back press dismisses only this dialog.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                dismiss();
            }
        };
    }

    @Override
    public void onMessage(JSONArray arguments) throws JSONException {
        super.onMessage(arguments);
        JSONObject response = arguments.getJSONObject(0);
        if (response.has("setupResponse")) {
            parseSetupResponse(response.getJSONObject("setupResponse"));
        }
    }

    /**
     * When the response has an "error" key, its text is shown in an error dialog and the box stays
     * open. Any other response counts as success.
     */
    public void parseSetupResponse(JSONObject sourceParams) {
        try {
            if (sourceParams.has("error")) {
                showErrorMessage(getString(R.string.label_error), sourceParams.getString("error"));
            } else {
                dismiss(); // no error -> close view
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void cancelSetup() {

    }

    /**
     * A null resObj sends an ERROR result with a fixed message. The keepCallback argument is
     * ignored in that case, and PluginResult's default of not keeping the callback applies.
     */
    public void sendPluginResult(JSONObject resObj, boolean keepCallback) {
        if (resObj != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, resObj);
            pluginResult.setKeepCallback(keepCallback);
            callbackContext.sendPluginResult(pluginResult);
        } else {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Error returning result");
            callbackContext.sendPluginResult(result);
        }
    }

    /**
     * Returns false and sends nothing when dataType is empty or dosInfo is null. A null params is
     * sent as an empty object. The payload is
     * {"tag":"requestData","dataType":…,"dosInfo":…,"params":…}. A JSONException sends an error
     * result and returns false.
     */
    public boolean requestData(String dataType, JSONObject dosInfo, JSONObject params) {
        try {
            if (!dataType.isEmpty() && dosInfo != null) {
                if (params == null) {
                    params = new JSONObject();
                }
                JSONObject resObj = new JSONObject();
                resObj.put("tag", "requestData");
                resObj.put("dataType", dataType);
                resObj.put("dosInfo", dosInfo);
                resObj.put("params", params);

                sendPluginResult(resObj, true);
            } else {
                return false;
            }
        } catch (JSONException e) {
            sendPluginResult(null, true);
            return false;
        }
        return true;
    }

    /**
     * Builds an AlertDialog with a single OK button that dismisses it. It must be called on the UI
     * thread, which showErrorMessage guarantees.
     */
    public void showDialog(String title, String description) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(description);
        dialogBuilder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    public void showErrorMessage(final String title, final String description) {
        // The dialog is posted to the UI thread because setup responses can arrive on other
        // threads. getActivity() must be non-null here.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(title, description);
            }
        });

    }

    /**
     * Works like requestData, but with a caller-chosen tag and "action"/"setupInfo" keys. For
     * example, setupConnector("createSmokeDetector", "createSensor", dos, {code, name}) sends
     * {"tag":"createSmokeDetector","action":"createSensor","dosInfo":dos,"setupInfo":{…}}. Returns
     * false without sending when action is empty or dosInfo is null.
     */
    public boolean setupConnector(String tag, String action, JSONObject dosInfo, JSONObject setupInfo) {
        try {
            if (!action.isEmpty() && dosInfo != null) {
                if (setupInfo == null) {
                    setupInfo = new JSONObject();
                }
                JSONObject resObj = new JSONObject();
                resObj.put("tag", tag);
                resObj.put("action", action);
                resObj.put("dosInfo", dosInfo);
                resObj.put("setupInfo", setupInfo);

                sendPluginResult(resObj, true);
            } else {
                return false;
            }
        } catch (JSONException e) {
            sendPluginResult(null, true);
            return false;
        }
        return true;
    }

    public boolean setupConnector(String action, JSONObject dosInfo, JSONObject setupInfo) {
        return setupConnector(DEFAULT_SETUP_TAG, action, dosInfo, setupInfo);
    }

    public void setActiveRoomId(String activeRoomId){
        mActiveRoomId = activeRoomId;
    }

    public void setDosRegistryModel(DosRegistryModel dosRegistryModel){
        this.mDosRegistryModel = dosRegistryModel;
    }

    /**
     * The selection view shares this view's callback context, JSON args, DOS model and room id. It
     * is registered as this view's child.
     */
    public void openLinkitSelectionView() {
        LinkitSelectionView fragment = new LinkitSelectionView();
        fragment.setCallbackContext(callbackContext);
        try {
            // A JSONException here is only printed, and the child is still shown.
            fragment.setArgs(args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Bundle arguments = new Bundle();
        arguments.putSerializable("dosInfo", this.mDosRegistryModel);
        arguments.putString("activeRoomId", this.mActiveRoomId);
        fragment.setArguments(arguments);

        fragment.setParentView(this);

        setChildView(fragment);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // Added without a container id, so the fragment is shown by the manager under the tag
        // "linkitSetupBoxView".
        ft.add(fragment,"linkitSetupBoxView");

        ft.commit();
    }

    /**
     * Any exception from the registry calls or the JSON put propagates to the caller. When the
     * method does return, it returns true.
     */
    public boolean saveLinkit(Linkit linkit) throws Exception {
        String localName = mDosRegistryModel.getUserName();
        // The user name is used as the Linkit name unless it is null or empty. For example,
        // userName "" and name "Hall" gives "Hall".
        if (localName == null || localName.isEmpty()) {
            localName = mDosRegistryModel.getName();
        }

        String localDosId;
        // The DOS is looked up by its DOS id. If no stored DOS has that id, the current model is
        // saved first so the Linkit can reference its new local id.
        DosRegistryModel  localDos = DosRegistryModel.getByDosId(mDosRegistryModel.getDosId());
        if (localDos == null) {
            mDosRegistryModel.save();
            localDosId = mDosRegistryModel.getId();
        } else {
            localDosId = localDos.getId();
        }
        LinkitRegistryModel linkitRegistryModel = new LinkitRegistryModel(linkit.getPrototype(), localName, mActiveRoomId, localDosId);
        linkitRegistryModel.save();

        JSONObject resObj = new JSONObject();
        resObj.put("tag", "reloadMainScreen");
        // keepCallback is false, so this result ends the callback.
        sendPluginResult(resObj, false);

        return true;
    }

}
