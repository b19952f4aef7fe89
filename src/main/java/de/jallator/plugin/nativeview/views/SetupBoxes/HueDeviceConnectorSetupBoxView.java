/*
 * Shows a dialog that asks the connector, each time it starts, to authorize a bridge for the
 * device in mDosRegistryModel. The title is the model's name (or "Device"), a colon, then its user
 * name (or nothing). For example, name "Lamp" with no user name gives "Lamp:". The description
 * string is formatted with the same name.
 */
package de.jallator.plugin.nativeview.views.SetupBoxes;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.jallator.appv2.R;

import org.json.JSONException;

public class HueDeviceConnectorSetupBoxView extends SetupBoxView {


    // views
    private TextView tvTitle;
    private TextView tvDescription;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hue_device_connector_setupbox_view, container);

        tvTitle = (TextView)view.findViewById(R.id.tv_title);
        tvDescription = (TextView)view.findViewById(R.id.tv_description);

        String s = mDosRegistryModel.getName() != null ? mDosRegistryModel.getName() : "Device";
        String title = s + ":" + (mDosRegistryModel.getUserName() != null ? mDosRegistryModel.getUserName() : "");
        tvTitle.setText(title);

        String description = getString(R.string.label_hue_setup_description);
        description = String.format(description, s);
        tvDescription.setText(description);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Sent on every onStart, so returning to the dialog sends the request again; a
            // JSONException is only printed.
            setupConnector("authorizeBridge", mDosRegistryModel.toJSONObject(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }}
}
