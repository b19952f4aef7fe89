/*
 * Stand-in for the place service that the app's address setting (de.jallator.location.url) names, which can't be had
 * here (a plain replacement): HTTP on 127.0.0.1:<port> over a small list of places. GET /suggest?query=text answers
 * {suggestions:[{label, locationId}]}, the places whose label holds every word of the text; GET
 * /geocode?locationId=id answers {latitude, longitude}, or 404. Run: main <port>.
 */
package de.jallator.stubs.places;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.jallator.stubs.HttpStandIn;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceServiceStandIn {

    private static final Object[][] PLACES = {
            {"berlin-hbf", "Berlin Hauptbahnhof, Europaplatz 1, 10557 Berlin", 52.5251, 13.3694},
            {"berlin-alex", "Berlin Alexanderplatz, 10178 Berlin", 52.5219, 13.4132},
            {"hamburg-hbf", "Hamburg Hauptbahnhof, Hachmannplatz 16, 20099 Hamburg", 53.5530, 10.0069},
            {"muenchen-marienplatz", "Marienplatz, 80331 München", 48.1374, 11.5755},
            {"koeln-dom", "Kölner Dom, Domkloster 4, 50667 Köln", 50.9413, 6.9583},
    };

    private final HttpServer server;

    public PlaceServiceStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new PlaceServiceStandIn(Integer.parseInt(args[0]));
        System.out.println("Place service stand-in on http://127.0.0.1:" + args[0]);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        // Takes everything after the first "=", whatever the parameter name, so suggest and
        // geocode each read their one parameter; "+" decodes to a space.
        String value = query == null || !query.contains("=") ? "" : decode(query.substring(query.indexOf('=') + 1));
        try {
            if (path.equals("/suggest")) {
                JSONArray suggestions = new JSONArray();
                for (Object[] place : PLACES) {
                    if (matches((String) place[1], value)) {
                        suggestions.put(new JSONObject().put("label", place[1]).put("locationId", place[0]));
                    }
                }
                HttpStandIn.reply(exchange, 200, new JSONObject().put("suggestions", suggestions).toString());
                return;
            }
            // Any other path, or an unknown locationId, falls through to 404.
            for (Object[] place : PLACES) {
                if (path.equals("/geocode") && place[0].equals(value)) {
                    HttpStandIn.reply(exchange, 200, new JSONObject().put("latitude", place[2]).put("longitude", place[3]).toString());
                    return;
                }
            }
            HttpStandIn.reply(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"unknown place\"}}");
        } catch (JSONException e) {
            HttpStandIn.reply(exchange, 500, "{}");
        }
    }

    private static boolean matches(String label, String text) {
        // Words are split on spaces and commas and compared lowercased in the root locale. So
        // "berlin hbf" finds only Berlin Hauptbahnhof and "köln" finds the Dom, but "koeln" finds
        // nothing.
        for (String word : text.toLowerCase(Locale.ROOT).split("[\\s,]+")) {
            if (!label.toLowerCase(Locale.ROOT).contains(word)) {
                return false;
            }
        }
        // Splitting blank text still yields an empty word, which every label contains, so blank
        // text is ruled out here.
        return !text.trim().isEmpty();
    }

    private static String decode(String value) throws UnsupportedEncodingException {
        return URLDecoder.decode(value, "UTF-8");
    }
}
