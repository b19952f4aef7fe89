package de.jallator.plugin.nativeconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import de.jallator.appv2.AppHost;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/** Calls NativeConnectorPlugin through the host as JavaScript does, and reads the events of one connector. */
class ConnectorHost {

    /**
     * Each ConnectorHost has its own AppHost.
     */
    final AppHost host = new AppHost();
    private final String connector;
    private String events;

    ConnectorHost(String connector) throws Exception {
        this.connector = connector;
        // The listener callback stays open. Its first event must be "open" within 5 s, before any
        // call is made.
        events = host.call("NativeConnectorPlugin", "addEventListener", "[\"" + connector + "\",\"listener-1\"]");
        assertEquals("open", new JSONObject(host.next(5000, events).message()).getString("type"));
    }

    /** A `call` of the method with its data; the result after checking its status. */
    AppHost.Result call(String method, Object data, PluginResult.Status expected) throws Exception {
        String args = new JSONArray().put(connector).put(method).put(data).toString();
        // host.call returns the callback id, and the result of that call is awaited for up to 30
        // s.
        AppHost.Result result = host.next(30000, host.call("NativeConnectorPlugin", "call", args));
        assertNotNull(method, result);
        assertEquals(method + ": " + result.message(), expected, result.status());
        return result;
    }

    JSONObject call(String method, Object data) throws Exception {
        String message = call(method, data, PluginResult.Status.OK).message();
        // Replies that are not a JSON object give null.
        return message.startsWith("{") ? new JSONObject(message) : null;
    }

    JSONObject runAction(Object... values) throws Exception {
        // The values form the action array, for example [dosId, "setState", true].
        return call("runAction", new JSONArray(values));
    }

    /** The next event of the type for the device whose field has the value, skipping others; fails after 10 s. */
    JSONObject event(String type, String dosId, String field, Object value) throws Exception {
        // 10 s in total across all skipped events; each inner wait gets only the time still left.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            JSONObject data = event(type, dosId, end - System.currentTimeMillis());
            // Compared with equals, so the boxed type must match the parsed JSON: true as Boolean,
            // small numbers as Integer.
            if (value.equals(data.opt(field))) {
                return data;
            }
        }
        throw new AssertionError("no " + type + " event with " + field + " " + value);
    }

    /** The next event of the type for the device (any device if null), skipping others; fails after the time given. */
    JSONObject event(String type, String dosId, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Short polls, so the deadline is checked again at least every 200 ms.
            AppHost.Result result = host.next(200, events);
            if (result == null) {
                continue;
            }
            JSONObject event = new JSONObject(result.message());
            JSONObject data = event.optJSONObject("data");
            // Events without "data" match only when dosId is null.
            if (type.equals(event.getString("type")) && (dosId == null || (data != null && dosId.equals(data.optString("dosId"))))) {
                return data;
            }
        }
        throw new AssertionError("no " + type + " event for " + dosId);
    }
}
