/*
 * Builds the setup view for a device from a call's arguments, reading "dosInfo", "activeRoomId"
 * and "requiresSetup" from the first object of the second argument. When setup is not required a
 * LinkitSelectionView is returned. Otherwise the connector name picks the view through
 * case-insensitive comparisons. The chosen view gets the model and room id in its argument bundle,
 * and null is returned when parsing stops before both are read or no connector matches.
 */
package de.jallator.plugin.nativeview.views.SetupBoxes;

import android.os.Bundle;

import de.jallator.plugin.core.model.DosRegistryModel;
import de.jallator.plugin.nativeview.NativeView;
import de.jallator.plugin.nativeview.views.devicesearch.LinkitSelectionView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupBoxManager {

	private final String TAG = this.getClass().getSimpleName();

	public SetupBoxManager() {
	}

	public NativeView getView(JSONArray arguments) {

		// prepare variables
		DosRegistryModel model = null;
		String activeRoomId = null;
		// Stays false if parsing fails, so when "dosInfo" and "activeRoomId" parse but
		// "requiresSetup" is missing, a LinkitSelectionView is returned.
		boolean requiresSetup = false;

		try {
			// parse the json object
			JSONObject json = arguments.getJSONArray(1).getJSONObject(0);

			// parse the model
			JSONObject dosInfo = json.getJSONObject("dosInfo");
			model = new DosRegistryModel(dosInfo);

			// get the active room id
			activeRoomId = json.getString("activeRoomId");

			// parse the requires setup flag
			requiresSetup = json.getBoolean("requiresSetup");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		NativeView fragment = null;
		// Both model and room id are needed; a missing "activeRoomId" yields null even with a
		// valid model.
		if (model != null && activeRoomId != null) {

			// get the connector
			String connector = model.getConnector();

			// get the class
			if (!requiresSetup) {
				// This branch is taken before any connector comparison, so the connector name is
				// ignored when no setup is needed.
				fragment = new LinkitSelectionView();
			} else if (connector.equalsIgnoreCase("HueDeviceConnector")) {
				fragment = new HueDeviceConnectorSetupBoxView();
			} else if (connector.equalsIgnoreCase("VartaDeviceConnector") || connector.equalsIgnoreCase("SmaDeviceConnector")) {
				// Two connector names share the manual address form with its default port of 502.
				fragment = new ModbusTcpConnectorSetupBoxView();
			} else if (connector.equalsIgnoreCase("IkeaTradfriDeviceConnector")) {
				fragment = new IkeaTradfriGatewaySetupBoxView();
			} else if (connector.equalsIgnoreCase("NestServiceConnector")) {
				fragment = new NestServiceSetupBoxView();
			} else if (connector.equalsIgnoreCase("TeslaDeviceConnector")) {
				fragment = new TeslaServiceSetupBoxView();
			} else if (connector.equalsIgnoreCase("NetatmoServiceConnector")) {
				fragment = new NetatmoServiceSetupBoxView();
			} else if (connector.equalsIgnoreCase("SoluconServiceConnector")){
				fragment = new SmokeDetectorServiceSetupBoxView();
			} else if (connector.equalsIgnoreCase("GoogleTrafficServiceConnector")) {
				fragment = new TrafficServiceSetupBoxView();
			} else if (connector.equalsIgnoreCase("WeatherServiceConnector")) {
				fragment = new WeatherServiceSetupBoxView();
			} else if (connector.equalsIgnoreCase("DiscovergyServiceConnectorV2")) {
				fragment = new DiscovergyServiceSetupBoxView();
			} else if (connector.equalsIgnoreCase("GardenaAccountProvider")) {
				fragment = new GardenaAccountProviderSetupBoxView();
			}

			if (fragment != null) {

				// the data that we want to pass
				Bundle bundle = new Bundle();
				// Uses the same keys as the incoming JSON: the model goes in as a Serializable
				// under "dosInfo", with the room id beside it.
				bundle.putSerializable("dosInfo", model);
				bundle.putString("activeRoomId", activeRoomId);

				// set the bundle to the fragment
				fragment.setArguments(bundle);

			} else {
				fragment = null;
			}
		} else {
			fragment = null;
		}

		return fragment;

	}
}
