package de.jallator.plugin.nativeconnector.enocean;

import android.util.Log;

import de.jallator.plugin.nativeconnector.common.ConnectorException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing an EnOcean gateway
 * 
 * This class provides methods for control of EnOcean gateways and a streaming interface
 * to a remote EnOcean gateway
 */
public class Gateway {

	/** Request method enum */
	public enum RequestMethod {
		GET, PUT
	}
	
	private String mBaseUrl;
	private String mSerial;
	private String mAuthHeader;
	
	private final int mTimeout = 3000;
	private final int mStreamTimeout = 3000;
	
	private boolean mIsReachable;
	private int mErrorCount;
	private static final int mMaxErrorCount = 3;

	private Thread mStreamWorker;

	private Map<String,Device> mDevices;
	
	/**
	 * Constructor
	 * 
	 * @param baseUrl Base URL of the EnOcean gateway
	 * @param serial Serial number of the EnOcean gateway
	 * @param authHeader Base64 encoded authentication header
	 */
	public Gateway(String baseUrl, String serial, String authHeader) {
		mBaseUrl = baseUrl;
		mSerial = serial;
		
		// The caller passes only the encoded credentials; the "Basic " scheme prefix is added
		// here, so it must not already be included.
		mAuthHeader = "Basic " + authHeader;
		
		mIsReachable = false;
		mErrorCount = 0;
		
		mDevices = new ConcurrentHashMap<String,Device> ();
		
		// spawn stream worker
		mStreamWorker = new Thread(new GatewayStreamClient());
		mStreamWorker.start();
	}

	/**
	 * Shuts down the gateway (currently not implemented)
	 */
	public void shutdown() {
		
	}

	/**
	 * Reconnects the gateway: starts the stream worker again once its stream has ended
	 */
	public void reconnect() {
		if (!mStreamWorker.isAlive()) {
			mStreamWorker = new Thread(new GatewayStreamClient());
			mStreamWorker.start();
		}
	}

	/**
	 * Get reachability of the gateway
	 * 
	 * @return true if gateway is reachable
	 */
	public boolean getReachability() {
		return mIsReachable;
	}
	
	/**
	 * Set reachability of the gateway (e.g. based on the response of a request)
	 * 
	 * @param reachability New reachability status
	 * 
	 * @return True if the reachability changed
	 */
	public boolean setReachability(boolean reachability) {
		// Reports only a transition, so callers can react once per change instead of on every
		// request.
		boolean changed = (mIsReachable != reachability);
		mIsReachable = reachability;
		return changed;
	}

	/**
	 * Increase error count
	 * 
	 * Notifies all devices that they are unreachable, if the error count reaches the maximum error count
	 * 
	 * @return Current error count
	 */
	public int incrementErrorCount() {
		++mErrorCount;
      
		// Once the count reaches three, every further failure notifies all devices again; nothing
		// here limits it to the first crossing.
		if (mErrorCount >= mMaxErrorCount) {
			notifyDeviceReachability(false);
		}
		
		return mErrorCount;
	}

	/**
	 * Reset the error count
	 */
	public void resetErrorCount() {
		mErrorCount = 0;
	}

	/**
	 * Add a device to the gateway's list of devices
	 * 
	 * @param device New device
	 */
	public void addDevice(Device device) {
		// Devices are keyed by EnOcean device ID, so adding a second device with the same ID
		// replaces the first.
		mDevices.put(device.getDeviceId(),device);
	}

	/**
	 * Send GET request to the gateway
	 * 
	 * @param path Path part of the request
	 * 
	 * @return Response from the gateway
	 * @throws ConnectorException Request failed
	 */
	public String sendRequest(String path) throws ConnectorException {	
		return sendRequest(RequestMethod.GET, path, null);
	}

	/**
	 * Send request to the gateway with specific method
	 * 
	 * @param method Request method (GET or PUT)
	 * @param path Path part of the request
	 * @param body Body part of the request (only if method is PUT)
	 * 
	 * @return Response from the gateway
	 * @throws ConnectorException Request failed
	 */
	public String sendRequest(RequestMethod method, String path, String body) throws ConnectorException {
		try {
			// The path is appended verbatim and must begin with "/", for example "/system/info".
			URL url = new URL(mBaseUrl + path);
			HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();

			httpConnection.setUseCaches(false);
			httpConnection.setAllowUserInteraction(false);
			httpConnection.setConnectTimeout(mTimeout);
			httpConnection.setReadTimeout(mTimeout);
			httpConnection.setRequestProperty("Authorization", mAuthHeader);

			switch(method) {
				case GET:
					httpConnection.setRequestMethod("GET");
					break;
				case PUT:
					httpConnection.setRequestMethod("PUT");
					// Output must be enabled before getOutputStream, or the PUT body cannot be
					// written.
					httpConnection.setDoOutput(true);
					OutputStreamWriter out = new OutputStreamWriter(httpConnection.getOutputStream());
					out.write(body);
					out.close();
					break;
			}

    		httpConnection.connect();

      		// Any status other than 200 counts as a gateway error and adds to the error count
      		// before the request fails.
      		if (httpConnection.getResponseCode() != 200) {
      			incrementErrorCount();
      			throw new ConnectorException(300, "Gateway request failed");
      		}
      			    		
			// read response
    		BufferedReader br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
       		StringBuilder sb = new StringBuilder();
       		String line = null;
       		while ((line = br.readLine()) != null) {
       			// Line endings are normalised to "\n", and the returned text always ends with one
       			// when the body is non-empty.
       			sb.append(line + "\n");
       		}
       		br.close();
       		
            httpConnection.disconnect();
            
            return sb.toString();
        }
        catch (Exception e) {
        	// Every failure, including the non-200 case above, is rethrown with the same code and
        	// message, so callers cannot tell the causes apart.
        	throw new ConnectorException(300, "Gateway request failed");
        }
	}

	/** 
	 * Check reachability of the gateway
	 * 
	 * @return True if gateway is reachable 
	 */
	public boolean checkReachability() {
		// request system info
		requestSystemInfo();
		
		return getReachability();
	}
	
	/**
	 * Parse system info response and store reachability of the gateway
	 */
	private void requestSystemInfo() {
		try {
			String response = sendRequest("/system/info");
	                    	
			try {
				JSONObject resObj = new JSONObject(response);
		
				// The values are not used; each call only checks that the key exists and throws
				// JSONException when it is missing.
				resObj.getJSONObject("header");
				resObj.getJSONObject("systemInfo");			
			}		
			catch (JSONException e) {
				setReachability(false);
				return;
			}
			
			// parsing was successful so we assume it is still connected
			mErrorCount = 0;
			setReachability(true);
		}
		catch (ConnectorException e) {
			setReachability(false);
		}
	}

	/**
	 * Discover devices on the gateway
	 * 
	 * @param res JSON array with the discovered devices
	 */
	public void searchDevices(JSONArray res) throws ConnectorException {
		String response = sendRequest("/devices");
		
		try {
			JSONObject resObj = new JSONObject(response);

			JSONArray devices = resObj.getJSONArray("devices");
			for (int i = 0; i < devices.length(); ++i) {
				JSONObject device = devices.getJSONObject(i);
				
				String deviceId = device.getString("deviceId");
				String friendlyId = device.getString("friendlyId");
				
				// get static device profile information
				String devPath = "/devices/" + deviceId;
				String devResponse = sendRequest(devPath);
                         	
				JSONObject devResponseJson = new JSONObject(devResponse);
				JSONObject devJson = devResponseJson.getJSONObject("device");

				String manufacturer = devJson.getString("manufacturer");
				
				// get EEP
				JSONArray eeps = devJson.getJSONArray("eeps");
				for (int j = 0; j < eeps.length(); ++j) {
					JSONObject profile = eeps.getJSONObject(j);
					String eep = profile.getString("eep");
				
					// Only the first five characters (RORG-FUNC, e.g. "D2-01" from "D2-01-12")
					// select the device type; a shorter EEP string fails the scan with a parse error.
					String enoFunc = eep.substring(0, 5);
					
					String deviceType = "";
					
					if (enoFunc.equals("D2-01")) {
						deviceType = "SwitchActor";
					}
					else if (enoFunc.equals("F6-01")) {
						deviceType = "RockerSwitchSensor";
					}
					else if (enoFunc.equals("F6-02")) {
						deviceType = "RockerSwitchSensor";
					}
					else if (enoFunc.equals("D5-00")) {
						deviceType = "WindowContactSensor";
					}
					else if (enoFunc.equals("F6-10")) {
						deviceType = "WindowHandleSensor";
					}else{
						/* unsupported profile, skip the element */
						continue;
					}
					
					// One entry is added per supported EEP, so a device listing two supported
					// profiles appears twice with the same dosId.
					JSONObject dos = new JSONObject();
	
					dos.put("dosId",deviceId);

					// store information as misc description
					JSONObject miscDescription = new JSONObject();
					miscDescription.put("type", deviceType);
					miscDescription.put("eep", eep);
					miscDescription.put("gateway",mSerial);
					miscDescription.put("manufacturer", manufacturer);
					
					// generate device object information
					dos.put("path", devPath);
					dos.put("userName", friendlyId);	
					dos.put("miscDescription", miscDescription);
	
					res.put(dos);
				}
			}
		}
		catch (ConnectorException e) {
			throw e;
		}
		catch (Exception e) {
			throw new ConnectorException(100, "Parse error");
		}
	}

	/**
	 * Distributes the reachability status to all devices of the gateway
	 * 
	 * @param reachability
	 */
	private void notifyDeviceReachability(boolean reachability) {
		for (Device d : mDevices.values()) {
			d.notifyDeviceReachability(reachability);
		}
	}

	/**
	 * Streaming client for an EnOcean gateway
	 * 
	 * Establishes a HTTP stream connection to the EnOcean gateway and listens for incoming
	 * status updates for devices directly managed by the gateway.
	 */
	private class GatewayStreamClient implements Runnable {
		private Gateway mGateway;
		private volatile boolean mStop = false;
		private volatile boolean mIsConnected = false;

		@Override
		public void run() {
			HttpURLConnection httpConnection = null;
			BufferedReader br = null;
			
			try {
				// create connection
				URL url = new URL(mBaseUrl + "/devices/stream?output=singleLine");
				httpConnection = (HttpURLConnection)url.openConnection();

				httpConnection.setUseCaches(false);
				httpConnection.setAllowUserInteraction(false);
				httpConnection.setRequestProperty("Authorization", mAuthHeader);

				httpConnection.setRequestMethod("GET");

				// check connection
	      		int responseCode = httpConnection.getResponseCode();
				if (responseCode != 200) {
					Log.e("EnOceanConnector", "Stream error " + responseCode);
					mIsConnected = false;
					return;
				}
				
				mIsConnected = true;
	      		
	      		// start listening for updates 
	    		br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));

	       		StringBuilder sb = new StringBuilder();

	       		while (!mStop) {
	       			
	           		String line = br.readLine();
					// readLine returns null at end of stream; that throws here and ends the worker
					// through the catch below.
					parseJson(new String(line));
	           		mIsConnected = true;
	       		}
	        }
	        catch (Exception e) {
	        	Log.e("EnOceanConnector", "Stream exception");
	        	mIsConnected = false;
	        }
	        finally {
	        	if (httpConnection != null) {
	        		httpConnection.disconnect();
	        	}
	        	if (br != null) {
	        		try {
	        			br.close();
	        		}
	        		catch (Exception e) {}
	        	}
	        }
		}

		/**
		 * Parse the update JSON received from the EnOcean gateway
		 * 
		 * @param jsonStr Update JSON
		 */
		private void parseJson(String jsonStr) {
			// parse update
			Log.d("EnOceanConnector", "Parsing update");

		    if (!jsonStr.equals("")) {
				try {
					JSONObject json = new JSONObject(jsonStr);

					// Messages carrying "states" are ignored; only single-telegram messages update
					// a device.
					if (!json.has("states")) {
						// update single device
						JSONObject state = json.getJSONObject("telegram");
						
						String deviceId = state.getString("deviceId");
						
						// Telegrams for device IDs that were never added are ignored.
						Device device = mDevices.get(deviceId);
						if (device != null) {
							device.update(state);
						}
					}
	        	}
	        	catch (JSONException e) {
	        		Log.e("EnOceanConnector", "Error parsing JSON");
	        	}
			}
		}
		
		/**
		 * Stop the worker
		 */
		public void stop() {
			this.mStop = true;
		}
		
		/**
		 * Check if the worker is connected to the remote gateway
		 * 
		 * @return True if connected
		 */
		public boolean isConnected() {
			return this.mIsConnected;
		}
	}
}
