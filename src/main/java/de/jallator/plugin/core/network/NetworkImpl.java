/*
 * Bridges Cordova calls to NetworkManager queries and pushes "networkChange" events when the
 * connection changes. callMethod dispatches on the action string in args[0]. For each query it
 * builds a fresh NetworkManager and passes it the stored home-network name and override flag.
 * Connectivity broadcasts do not check directly: handleConnectionChange debounces them onto a
 * single-thread scheduler, which later runs checkForNetworkStateChange to compare a newly read
 * ConnectionState with the last one kept in mConnectionState. stopReceiver shuts the scheduler and
 * unregisters the receiver before the activity goes away.
 */
package de.jallator.plugin.core.network;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import de.jallator.plugin.core.common.CoreBase;
import de.jallator.plugin.core.common.PluginError;
import de.jallator.plugin.core.model.ConnectionState;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class NetworkImpl extends CoreBase {

	/**
	 * Name set by the setHomeNetwork action and compared with the current SSID; every state query
	 * and change check reads it.
	 */
	private String mHomeNetwork = "";
	/**
	 * When true, any wifi network counts as home; set by the overrideHomeNetwork action.
	 */
	private boolean isOverrideHomeNetwork = false;
	private Activity mActivity;
	/**
	 * Last state read without error; the baseline for change detection, seeded in the constructor
	 * so the first check fires only if something differs from startup.
	 */
	private ConnectionState mConnectionState;

	private BroadcastReceiver mReceiver;
	private ConnectivityManager mConnectivityManager;
	private ScheduledExecutorService mScheduledExecutorService;
	private Runnable mRunnable;
	/**
	 * Handle of the pending delayed check; replaced on every broadcast.
	 */
	ScheduledFuture<?> mScheduledFuture;

	
	public NetworkImpl(Activity activity) {
		mActivity = activity;
		// A single thread, so delayed checks never run concurrently with each other.
		mScheduledExecutorService = Executors.newScheduledThreadPool(1);
		mRunnable = new Runnable() {
			
			@Override
			public void run() {
				checkForNetworkStateChange();
			}
		};
		
        NetworkManager networkManager = new NetworkManager(mActivity);
        // The startup snapshot may itself carry an error flag; later only error-free reads replace
        // it.
        mConnectionState = networkManager.getConnectionState(mHomeNetwork, isOverrideHomeNetwork);  
        
        mConnectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		
		if( mReceiver == null) {
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					handleConnectionChange(mConnectivityManager.getActiveNetworkInfo());			
				}
			};
			// Registered on the activity itself, so stopReceiver must unregister it from that same
			// activity.
			activity.registerReceiver(mReceiver, intentFilter);
		}
	}

	/**
	 * Dispatches the action given as first argument.
	 * 
	 * @param callbackContext
	 * @param args
	 * @return
	 */
	@Override
	public boolean callMethod(CallbackContext callbackContext, JSONArray args){

		try {
			String action = args.getString(0);

			PluginResult pluginResult = null;

			if( action.equals("getSsid")) {			
				NetworkManager networkManager = new NetworkManager(mActivity);
				String ssid = networkManager.getSSID();
				pluginResult = new PluginResult(PluginResult.Status.OK, ssid);

			} else if( action.equals("getConnectionType")) {
				NetworkManager networkManager = new NetworkManager(mActivity);
				String networkType = networkManager.getNetworkTypeName();
				pluginResult = new PluginResult(PluginResult.Status.OK, networkType);

			} else if( action.equals("getIpAddress")) {
				NetworkManager networkManager = new NetworkManager(mActivity);
				String ipAddress = networkManager.getIPAddress();
				pluginResult = new PluginResult(PluginResult.Status.OK, ipAddress);

			} else if( action.equals("isLocalNetwork")) {
				NetworkManager networkManager = new NetworkManager(mActivity);
				boolean isLocalNetwork = networkManager.isLocalNetwork();
				pluginResult = new PluginResult(PluginResult.Status.OK, isLocalNetwork);

			} else if( action.equals("isHomeNetwork")) {
				NetworkManager networkManager = new NetworkManager(mActivity);
				boolean isHomeNetwork = networkManager.isHomeNetwork(mHomeNetwork, isOverrideHomeNetwork);
				pluginResult = new PluginResult(PluginResult.Status.OK, isHomeNetwork);

			} else if( action.equals("hasInternetConnection")) {
				NetworkManager networkManager = new NetworkManager(mActivity);
				boolean hasInternetConnection = networkManager.isInternetAvailable();
				pluginResult = new PluginResult(PluginResult.Status.OK, hasInternetConnection);

			} else if( action.equals("getNetworkInformation")) {			
				NetworkManager networkManager = new NetworkManager(mActivity);
				ConnectionState connectionState = networkManager.getConnectionState(mHomeNetwork, isOverrideHomeNetwork);
				pluginResult = new PluginResult(PluginResult.Status.OK, connectionState.toJson());

			} else if( action.equals("addNetworkChangeListener")) {
				// pluginResult stays null here, so the send below is skipped and the callback is
				// handed to addEventListener instead.
				addEventListener(callbackContext);
				
			} else if( action.equals("setHomeNetwork")) {
				// A new home name may flip the home flag, so the state is checked at once and
				// listeners get an event if it differs.
				mHomeNetwork = args.getString(1);
				pluginResult = new PluginResult(PluginResult.Status.OK);
				checkForNetworkStateChange();
				
			} else if( action.equals("overrideHomeNetwork")) {
				isOverrideHomeNetwork = args.getBoolean(1);
				pluginResult = new PluginResult(PluginResult.Status.OK);
				checkForNetworkStateChange();
			}

			// Unknown actions leave pluginResult null and send nothing, yet the method still
			// returns true.
			if(callbackContext != null && pluginResult != null) {			
				// Marks the callback as finished after this single result.
				pluginResult.setKeepCallback(false);
				callbackContext.sendPluginResult(pluginResult);
			}
		} catch (PluginError pe) {
			sendError(callbackContext, pe.getMessage());
		} catch (Exception ex) {
			sendError(callbackContext, ex.getMessage());
		}

		return true;
	}



	/**
	 * Handle change in connection state
	 * @param activeNetwork
	 */
	private void handleConnectionChange(NetworkInfo activeNetwork) {
		// Debounce: each broadcast cancels a check that has not started yet, so a burst yields one
		// check 2 seconds after the last broadcast; e.g. broadcasts at 0 s and 1 s give one check
		// at 3 s. cancel(false) lets an already running check finish.
		if( mScheduledFuture != null)
			if( !mScheduledFuture.isDone())
				mScheduledFuture.cancel(false);
		
		mScheduledFuture = mScheduledExecutorService.schedule(mRunnable, 2, TimeUnit.SECONDS);
	}

	
	/**
	 * Reads the current connection state and fires a "networkChange" event if it differs from the last one.
	 */
	private synchronized void checkForNetworkStateChange() {
		try {
			NetworkManager networkManager = new NetworkManager(mActivity);
			ConnectionState newState = networkManager.getConnectionState(mHomeNetwork, isOverrideHomeNetwork);
			// Error reads are dropped, so a transient failure neither fires an event nor replaces
			// the baseline; the next good read is compared with the last good one.
			if( !newState.isError()) {
				if (!mConnectionState.equals(newState)) {
					String type = "networkChange";
					fireEvent(type, newState.toJson());
				}
				mConnectionState = newState;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Call when the activity goes away; the receiver is registered on the activity and must be
	 * unregistered before it is destroyed. The delayed checks stop with it.
	 */
	public void stopReceiver() {
		// shutdownNow drops any pending delayed check and interrupts one that is running.
		mScheduledExecutorService.shutdownNow();
		if (mReceiver != null) {
			try {
				mActivity.unregisterReceiver(mReceiver);
			} catch (Exception e) {
				Log.e(TAG, "Error unregistering network mReceiver: " + e.getMessage(), e);
			} finally {
				// Cleared even when unregistering fails, so a repeated call does nothing further.
				mReceiver = null;
			}
		}
	}
	
}
