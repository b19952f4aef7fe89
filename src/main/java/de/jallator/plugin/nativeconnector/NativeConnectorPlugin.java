/*
 * Routes Cordova calls to a device connector: the first argument names the connector and the
 * action chooses what is done with it. The connector is fetched by getInstance, and Tradfri, Nuki
 * and Nest are given the application context before the action runs. call, addEventListener and
 * onNetworkChange pass the whole argument array on, so the connector still sees its own name at
 * index 0; reset only gets the callback.
 */
package de.jallator.plugin.nativeconnector;

import de.jallator.plugin.nativeconnector.common.Connector;
import de.jallator.plugin.nativeconnector.enocean.EnOceanConnector;
import de.jallator.plugin.nativeconnector.modbustcp.connectors.SmaConnector;
import de.jallator.plugin.nativeconnector.modbustcp.connectors.VartaConnector;
import de.jallator.plugin.nativeconnector.nest.NestConnector;
import de.jallator.plugin.nativeconnector.nuki.NukiConnector;
import de.jallator.plugin.nativeconnector.tplink.TPLinkConnector;
import de.jallator.plugin.nativeconnector.tradfri.TradfriConnector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Native Connector Plugin
 *
 */
public class NativeConnectorPlugin extends CordovaPlugin {

    public static final String PREFERENCE_KEY = "de.jallator.appv2.NativeConnector";


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean status = false;

        String connectorString = "";

        try {
            // Without a first argument, execute returns false and sends no result of its own.
            connectorString = args.getString(0);
        } catch(JSONException e) {
            return status;
        }

        Connector connector;

        if(connectorString.equals("EnOceanDeviceConnector")) {
            connector = EnOceanConnector.getInstance();

        } else if(connectorString.equals("TradfriConnector")) {
            connector = TradfriConnector.getInstance();
            // Tradfri, Nuki and Nest need an Android context. The application context is used so no
            // activity is held across the connector's lifetime.
            connector.setContext(cordova.getActivity().getApplicationContext());

        } else if(connectorString.equals("TPLinkConnector")) {
            connector = TPLinkConnector.getInstance();

        } else if(connectorString.equals("NukiConnector")) {
            connector = NukiConnector.getInstance();
            connector.setContext(cordova.getActivity().getApplicationContext());

        } else if(connectorString.equals("NestConnector")) {
            connector = NestConnector.getInstance();
            connector.setContext(cordova.getActivity().getApplicationContext());

        } else if(connectorString.equals("SmaDeviceConnector")) {
            connector = SmaConnector.getInstance();

        } else if(connectorString.equals("VartaDeviceConnector")) {
            connector = VartaConnector.getInstance();
        } else {
            // An unrecognised connector name gets an error result here, and execute still returns
            // false.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Unknown connector"));
            return status;
        }

        // A known connector with an action outside these four leaves status false and sends
        // nothing, so only the return value signals it.
        if(action.equals("call")) {
            // call only queues the request; the result reaches callbackContext later from the
            // connector's worker thread.
            connector.call(args, callbackContext);
            status = true;
        } else if(action.equals("addEventListener")) {
            connector.addEventListener(args, callbackContext);
            status = true;
        } else if(action.equals("onNetworkChange")) {
            connector.onNetworkChange(args, callbackContext);
            status = true;
        } else if(action.equals("reset")) {
            connector.reset(callbackContext);
            status = true;
        }

        return status;
    }
}
