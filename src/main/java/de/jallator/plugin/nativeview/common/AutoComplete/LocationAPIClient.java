package de.jallator.plugin.nativeview.common.AutoComplete;

import android.util.Log;

import de.jallator.plugin.nativeview.common.Network.ApiError;
import de.jallator.plugin.nativeview.common.Network.HttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The place service: suggestions for a typed place (GET /suggest?query=) and a place's coordinates
 * (GET /geocode?locationId=). Its address is the setting de.jallator.location.url. Both calls block.
 */
public class LocationAPIClient {

    private static final String TAG = LocationAPIClient.class.getSimpleName();

    private static String url(String path, String parameter, String value) throws UnsupportedEncodingException {
        return System.getProperty("de.jallator.location.url", "https://places.homeservice.example") + path + "?" + parameter
                + "=" + URLEncoder.encode(value, "UTF-8");
    }

    /** The places that match the text, best first; none when the service can't be reached. */
    public static ArrayList<Location> getSuggestedLocations(String text) {
        ArrayList<Location> locations = new ArrayList<>();
        try {
            JSONArray suggestions = new JSONObject(new HttpClient().sendRequest(url("/suggest", "query", text), "GET")
                    .getData()).getJSONArray("suggestions");
            for (int i = 0; i < suggestions.length(); i++) {
                JSONObject suggestion = suggestions.getJSONObject(i);
                locations.add(new Location(suggestion.getString("label"), suggestion.getString("locationId")));
            }
        } catch (ApiError | JSONException | UnsupportedEncodingException e) {
            Log.e(TAG, "No suggestions: " + e.getMessage());
        }
        return locations;
    }

    /** "latitude" and "longitude" of the place; null when it is unknown or the service can't be reached. */
    public static HashMap<String, Double> getLatLngFromLocationId(String locationId) {
        try {
            JSONObject position = new JSONObject(new HttpClient().sendRequest(url("/geocode", "locationId", locationId), "GET")
                    .getData());
            HashMap<String, Double> coordinates = new HashMap<>();
            coordinates.put("latitude", position.getDouble("latitude"));
            coordinates.put("longitude", position.getDouble("longitude"));
            return coordinates;
        } catch (ApiError | JSONException | UnsupportedEncodingException e) {
            Log.e(TAG, "No coordinates: " + e.getMessage());
            return null;
        }
    }
}
