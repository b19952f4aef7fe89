/*
 * Reads the device's current network through Android's ConnectivityManager and WifiManager and the
 * java.net interface list. It reports the network type, SSID and IP address, and whether the
 * network is local, home or connected. Every type-dependent query starts from getNetworkType,
 * where a connected or connecting VPN outranks the active network and an emulator reports any
 * active network as wifi. getConnectionState gathers all answers into one ConnectionState, turning
 * exceptions into an error flag and message instead of throwing. Beyond the emulator flag fixed at
 * construction and a WifiManager stored by getSSID, instances keep no state between calls.
 */
package de.jallator.plugin.core.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import de.jallator.plugin.core.common.PluginError;
import de.jallator.plugin.core.device.DeviceInfo;
import de.jallator.plugin.core.model.ConnectionState;

import java.nio.ByteBuffer;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Enumeration;

/**
 * Provides information about the current network and allows checking network types, taking emulators into account.
 *
 */
public class NetworkManager {

	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Returned by getNetworkType when nothing is active; it matches no case below, so the name
	 * becomes "unknown", the IP null, and local and home false.
	 */
	private final int NET_TYPE_NONE = -1;

	private Activity mActivity;
	private boolean isEmulator;
	private WifiManager mWifiManager;

	/**
	 * Constructor
	 * 
	 * @param activity
	 */
	public NetworkManager(Activity activity) {
		mActivity = activity;
		DeviceInfo deviceInfo = new DeviceInfo(activity);
		// Emulator detection runs once per instance; when true, the SSID, IP lookup and network
		// type use fixed or local values.
		isEmulator = deviceInfo.isEmulator();
	}

	
	/**
	 * Get current connection state. Errors are stored in the returned state.
	 * 
	 * @param homeNetwork
	 * @param isOverrideHomeNetwork
	 * @return
	 */
	public ConnectionState getConnectionState(String homeNetwork, boolean isOverrideHomeNetwork){
				
		ConnectionState connectionState = new ConnectionState();
		
		boolean isError = false;
		String errorMessage = null;

		try {
	        // The SSID is read only on wifi because getSSID throws when wifi is off; on other
	        // types it stays unset.
	        if( getNetworkType() == ConnectivityManager.TYPE_WIFI) {
				connectionState.setSsid(getSSID());
			}
	        
	        // Order matters: the first getter that throws ends the filling, so later fields keep
	        // their defaults and the state is flagged as an error.
	        connectionState.setIpAddress(getIPAddress());	        
	        connectionState.setNetworkType(getNetworkTypeName());	        
	        connectionState.setLocalNetwork(isLocalNetwork());	        
	        connectionState.setHomeNetwork(isHomeNetwork(homeNetwork, isOverrideHomeNetwork));
	        connectionState.setInternetAvailable(isInternetAvailable());

		} catch (PluginError pe) {
			isError = true;
			errorMessage = pe.getMessage();
		} catch (Exception ex) {
			isError = true;
			errorMessage = ex.getMessage();
		}
	
	    // Set after the try so a successful read explicitly carries error false and a null
	    // message.
	    connectionState.setError(isError);
	    connectionState.setErrorMessage(errorMessage);
		
		return connectionState;
	}

	
	/**
	 * Network is home or ethernet or vpn network.
	 * 
	 * @param homeNetwork
	 * @param isOverrideHomeNetwork
	 * @return
	 * @throws PluginError
	 */
	public boolean isHomeNetwork(String homeNetwork, boolean isOverrideHomeNetwork) throws PluginError {

		boolean isHomeNetwork = true;
        // Every branch below assigns the result, so this initial value is never returned.
        int networkType = getNetworkType();

		// VPN or Ethernet
		if( networkType == ConnectivityManager.TYPE_ETHERNET || 
				networkType == ConnectivityManager.TYPE_VPN) {
			isHomeNetwork = true;

			// Wifi network
		} else if( networkType == ConnectivityManager.TYPE_WIFI ) {

			// The override and the emulator both accept any wifi without reading the SSID.
			if( isOverrideHomeNetwork ) {
				isHomeNetwork = true;
			} else {
				// Otherwise the result is an exact, case-sensitive match of the configured name
				// with the unquoted SSID from getSSID; e.g. "Home" matches a network reported as
				// "\"Home\"". getSSID throws if wifi is disabled.
				if( isEmulator )
					isHomeNetwork = true;
				else
					isHomeNetwork = homeNetwork.equals(getSSID());
			}

		} else {
			// Cellular, other types and no network are never home.
			isHomeNetwork = false;
		}

		return isHomeNetwork;
	}

	
	/**
	 * Get SSID of wifi network. For wifi disabled and wifi without connection different exceptions thrown.
	 * 
	 * @return
	 * @throws PluginError
	 */
	public String getSSID() throws PluginError {
		
		String ssid = "";
		
		if( isEmulator) { 
			// A fixed name, consistent with getNetworkType mapping emulator networks to wifi.
			ssid = "EmulatorWiFi";
		} else {
			// The wifi service comes from the application context, and the manager is stored in
			// the field on each call.
			mWifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			// Check if no wifi 
			if (!mWifiManager.isWifiEnabled()) {			
				throw new PluginError(PluginError.ERROR_WIFI_DISABLED, "Wifi is disabled");
			}

			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();

			if ( wifiInfo != null) {
				ssid = wifiInfo.getSSID();

				// An empty SSID falls back to the BSSID; if that is empty too, ERROR_WIFI_SSID is
				// thrown.
				if (ssid.isEmpty()) {		
					ssid = wifiInfo.getBSSID();
				}

				if (ssid.isEmpty()) {
					throw new PluginError(PluginError.ERROR_WIFI_SSID, "SSID is empty");

				} else if (ssid.startsWith("\"") && ssid.endsWith("\"")){
					ssid = ssid.substring(1, ssid.length()-1);
				}

			} else {
				throw new PluginError(PluginError.ERROR_WIFI_READ, "Failed to read wifi info");
			}
		}

		return ssid;
	}

	/**
	 * Check for network connectivity
	 * 
	 * @return
	 */
	public boolean isInternetAvailable() {
		boolean isInternetAvailable = false;
		
		ConnectivityManager cm = (ConnectivityManager) mActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Only the connection state of the active network is reported; no host is contacted, so a
		// connected wifi without internet still yields true. No active network gives false.
		if( activeNetwork != null )
			isInternetAvailable = activeNetwork.isConnectedOrConnecting();

		return isInternetAvailable;
	}

	
	/**
	 * Check whether the current network is wifi, ethernet or vpn.
	 * 
	 * @return
	 * @throws PluginError
	 */
	public boolean isLocalNetwork() throws PluginError {
		// VPN and ethernet count as local just like wifi; cellular and no network do not.
		int networkType = getNetworkType();		
		return networkType == ConnectivityManager.TYPE_WIFI ||
				networkType == ConnectivityManager.TYPE_ETHERNET ||
				networkType == ConnectivityManager.TYPE_VPN;
	}

	/**
	 * Get name of the current network type.
	 * 
	 * @return
	 * @throws PluginError
	 */

	public String getNetworkTypeName() throws PluginError {
		String netName = "unknown";
		int netType = getNetworkType();
		// Other ConnectivityManager types and NET_TYPE_NONE fall through to "unknown".
		switch (netType) {
		case ConnectivityManager.TYPE_WIFI:
			netName = "wifi";
			break;
		case ConnectivityManager.TYPE_MOBILE:
			netName = "cellular";
			break;
		case ConnectivityManager.TYPE_ETHERNET:
			netName = "ethernet";
			break;
		case ConnectivityManager.TYPE_VPN:
			netName = "vpn";
			break;
			
		default:
			break;
		}
		
		return netName;
	}
	
	/**
	 * Get IPv4 address for the current network type.
	 * 
	 * @return
	 * @throws PluginError
	 */
	public String getIPAddress() throws PluginError {
		String ipAddress = null;

		// Any failure, including a PluginError from a helper, is rethrown as ERROR_GENERAL with
		// the original message; types without a case return null.
		try {
			int networkType = getNetworkType();
			switch (networkType) {
			case ConnectivityManager.TYPE_WIFI:
				if( isEmulator) 
					ipAddress = getIPAddressLocal();
				else
					ipAddress = getIPAddressWIFI();
				break;
			// Cellular uses the first non-loopback IPv4 address of any interface.
			case ConnectivityManager.TYPE_MOBILE:
				ipAddress = getIPAddressLocal();
				break;
				
			case ConnectivityManager.TYPE_ETHERNET:
				ipAddress = getIPAddressEthernet();
				break;
				
			case ConnectivityManager.TYPE_VPN:
				ipAddress = getIPAddressVPN();
				break;
				
			default:
				break;
			}

		} catch(Exception ex) {
			throw new PluginError(PluginError.ERROR_GENERAL, ex.getMessage());
		}

		return ipAddress;
	}

	/**
	 * Get IP address of the wifi connection.
	 * 
	 * @return
	 * @throws PluginError
	 */
	private String getIPAddressWIFI() throws PluginError {
		try {
			WifiManager wifiMgr = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			int ip = wifiInfo.getIpAddress();

			// Convert little-endian to big-endian if needed
			if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
				ip = Integer.reverseBytes(ip);
			}

			byte[] ipByteArray = ByteBuffer.allocate(4).putInt(ip).array();
			// Four bytes give an IPv4 address; UnknownHostException is mapped to ERROR_GENERAL.
			InetAddress inetAddress = InetAddress.getByAddress(ipByteArray);

			return inetAddress.getHostAddress();
		} catch (UnknownHostException ex) {
			throw new PluginError(PluginError.ERROR_GENERAL, ex.getMessage());
		}

	}

	/**
	 * Returns the first non-loopback IPv4 address of an interface whose name starts with "eth",
	 * ignoring case; null if none matches.
	 */
	private String getIPAddressEthernet() throws PluginError {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {

				NetworkInterface networkInterface = en.nextElement();
				if( networkInterface.getName().toLowerCase().startsWith("eth") ) {
					for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	
						InetAddress inetAddress = enumIpAddr.nextElement();
	
						if (!inetAddress.isLoopbackAddress() && isValidIp4Address(inetAddress)) {
	
							return inetAddress.getHostAddress();
						}
	
					}
				}
			}
		} catch (SocketException ex) {
			throw new PluginError(PluginError.ERROR_GENERAL, ex.getMessage());
		}
		return null;
	}

	/**
	 * The same search as getIPAddressEthernet, limited to interfaces whose names start with "tun";
	 * null if none matches.
	 */
	private String getIPAddressVPN() throws PluginError {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {

				NetworkInterface netInf = en.nextElement();				
				if( netInf.getName().toLowerCase().startsWith("tun") ) {
					for (Enumeration<InetAddress> enumIpAddr = netInf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	
						InetAddress inetAddress = enumIpAddr.nextElement();
		                if (!inetAddress.isLoopbackAddress() && isValidIp4Address(inetAddress)) {
		                	
		                	return inetAddress.getHostAddress();
		                }
	
					}
				}
			}
		} catch (SocketException ex) {
			throw new PluginError(PluginError.ERROR_GENERAL, ex.getMessage());
		}
		return null;
	}
	/**
	 * Get first non-loopback IPv4 address of any interface.
	 * 
	 * @return
	 * @throws PluginError
	 */
	private String getIPAddressLocal() throws PluginError {
		try {

			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {

				NetworkInterface networkInterface = en.nextElement();
				
				// Follows the order of the interface enumeration, so with several interfaces the
				// first IPv4 address found wins.
				for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements();) {

					InetAddress inetAddress = enumIpAddr.nextElement();

					if (!inetAddress.isLoopbackAddress() && isValidIp4Address(inetAddress)) {

						return inetAddress.getHostAddress();
					}

				}
			}
		} catch (SocketException ex) {
			throw new PluginError(PluginError.ERROR_GENERAL, ex.getMessage());
		}
		return null;
	}

	
	/**
	 * Get current network type. A connected VPN takes precedence over the active network.
	 * 
	 * @return
	 * @throws PluginError
	 */
	private int getNetworkType() throws PluginError {

		int networkType = NET_TYPE_NONE;

		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

			// The VPN is checked first, so while a VPN is connected or connecting the type is VPN,
			// even on emulators.
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
			if( networkInfo != null && networkInfo.isConnectedOrConnecting()) {
				networkType = networkInfo.getType();
			} else {
				NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
				if( activeNetwork != null ) {
					networkType = activeNetwork.getType();	
					// Emulators report any active network as wifi, matching getSSID's fixed name.
					if( isEmulator)
						networkType = ConnectivityManager.TYPE_WIFI;
				}
			}

		} catch (Exception ex) {
			// Any failure while querying the system service is rethrown as ERROR_GENERAL.
			throw new PluginError(PluginError.ERROR_GENERAL, ex.getMessage());
		}

		return networkType;
	}

	/**
	 * 
	 * @param inetAddress
	 * @return
	 */
	private boolean isValidIp4Address(InetAddress inetAddress) {

		// Only IPv4 addresses pass, which is why the interface lookups skip IPv6 entries.
		if (inetAddress instanceof Inet4Address)
			return true;

		return false;
	}

	@SuppressWarnings("unused")
	private boolean isValidIp6Address(InetAddress inetAddress) {

		if (inetAddress instanceof Inet6Address)
			return true;

		return false;
	}
}
