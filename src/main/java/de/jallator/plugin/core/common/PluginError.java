/*
 * Exception that carries a numeric error code alongside its message; toJson turns both into a JSON
 * object for the JavaScript side.
 */
package de.jallator.plugin.core.common;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginError extends Exception {

	/**
	 * Codes 0 to 2 are general; codes from 10 up cover JSON, formatting, parsing, pattern and WiFi
	 * failures.
	 */
	public static final int ERROR_UNKNOWN = 0;
	public static final int ERROR_NULL_POINTER = 1;
	public static final int ERROR_GENERAL = 2;
    public static final int ERROR_JSON = 10;
    public static final int ERROR_FORMATTING = 11;
    public static final int ERROR_PARSING = 12;
    public static final int ERROR_PATTERN = 13;
    public static final int ERROR_WIFI_DISABLED = 14;
    public static final int ERROR_WIFI_READ = 15;
    public static final int ERROR_WIFI_SSID = 16;
    public static final int ERROR_WIFI_BSSID = 17;

	private int code;	

	public PluginError(int code) {
		super();
		this.setCode( code );
	}	
	
	public PluginError(int code, String message) {
		super(message);
        this.setCode( code );
	}


	public int getCode() {
		return this.code;
	}
	public void setCode(int code) {
		this.code = code;
	}	
	
	/**
	 * Produces {"errorCode": code, "errorMessage": message} from the stored code and the exception
	 * message.
	 */
	public JSONObject toJson() {
		JSONObject objException;
		
		try {
			objException = new JSONObject();
			objException.put("errorCode", this.getCode());
			objException.put("errorMessage", this.getMessage());
		} catch (JSONException e) {
			Log.e("CorePluginError","Error serializing exception");
			objException = new JSONObject();
			
		}
		
		return objException;
	}
	
}
