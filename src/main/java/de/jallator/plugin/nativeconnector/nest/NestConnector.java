/*
 * Bridges a remote smoke and CO alarm API to the connector framework by reporting device lists,
 * per-device state and live events. Each entry point reads a bearer token from args, and
 * createOkHttpClient builds one shared client that stamps it on every request, so that client must
 * exist before getState or the Reader runs. activateForDos registers device ids and restarts a
 * background Reader that holds one event stream open, joins its reads with segment and passes each
 * event to handleJsonEvent, which fires state or reachability events for registered ids only.
 * deactivateForDos removes ids and stops the stream once none remain.
 */
package de.jallator.plugin.nativeconnector.nest;

import android.util.Log;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeconnector.common.Connector;
import de.jallator.plugin.nativeconnector.common.ConnectorException;
import de.jallator.plugin.nativeconnector.nest.model.SmokeAlarmDevice;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import okio.Buffer;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NestConnector extends Connector {

    private static final String NEST_BASE_URL = "https://developer-api.nest.com";
    private static final String SMOKE_DETECTOR_URL = "/devices/smoke_co_alarms/";
    /**
     * Upper bound on the bytes the Reader takes from the stream per read; a read may return fewer.
     */
    private static final Long DEFAULT_BYTE_COUNT = 2048L;

    /**
     * Ids of the activated devices; the copy-on-write set lets the reader thread iterate it while
     * activate and deactivate change it from other threads.
     */
    private final Set<String> mDeviceIds = new CopyOnWriteArraySet<>();
    /**
     * The one Runnable that refreshReader submits each time the stream is started again.
     */
    private final Reader mReader = new Reader();
    /**
     * Shared by every request and by the Reader; replaced only when the token changes.
     */
    private OkHttpClient mOkHttpClient;
    private ResponseParser mResponseParser;
    private ExecutorService mExecutorService;
    /**
     * Handle of the running Reader task, cancelled with interruption to end the stream.
     */
    private Future mFuture;
    /**
     * Token the current client was built with, compared on each call to decide whether to rebuild.
     */
    private String mToken;


    /**
     * Holder idiom: INSTANCE is created when getInstance first loads this class, and JVM class
     * initialization makes that happen once and thread-safely.
     */
    private static class LazyHolder {
        private static final NestConnector INSTANCE = new NestConnector();
    }

    public static NestConnector getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    public void reset(CallbackContext callbackContext) {
        // nothing to reset
    }

    /**
     * Expects args[2] as [token, dosId]. Set.add returns true only for an id not yet registered,
     * so the stream restarts only when a new device joins; repeating a known id just rebuilds the
     * client if the token differs.
     */
    @Override
    protected JSONObject activateForDos(JSONArray args) throws JSONException, ConnectorException {
        JSONObject res = new JSONObject();

        boolean needRefreshReader = false;
        try {
            String dosId = args.getJSONArray(2).getString(1);
            needRefreshReader = mDeviceIds.add(dosId);

            String token = args.getJSONArray(2).getString(0);
            createOkHttpClient(token);

            res.put("success", true);
        } catch (JSONException e) {
            throw e;
        }
        if (needRefreshReader) {
            refreshReader();
        }

        return res;
    }

    /**
     * Expects args[2] as [dosId]. When the last id goes and a reader was started, the task is
     * cancelled with interruption, which Reader.run treats as a normal stop.
     */
    @Override
    protected JSONObject deactivateForDos(JSONArray args) throws JSONException, ConnectorException {
        JSONObject res = new JSONObject();

        String dosId = args.getJSONArray(2).getString(0);
        mDeviceIds.remove(dosId);

        if (mDeviceIds.isEmpty() && mFuture != null) {
            mFuture.cancel(true);
            mExecutorService.shutdownNow();
        }

        res.put("success", true);

        return res;
    }

    /**
     * Reads the token from args[2][0] and fetches the whole tree from the base URL in one blocking
     * call; every entry under devices.smoke_co_alarms becomes a registry model labelled with the
     * localized service name. Network failures become ConnectorException, while a missing devices
     * or smoke_co_alarms key surfaces as JSONException.
     */
    @Override
    protected JSONObject customSearch(JSONArray args) throws JSONException, ConnectorException {
        try {
            String token = args.getJSONArray(2).getString(0);
            createOkHttpClient(token);
        } catch (JSONException e) {
            throw e;
        }

        JSONObject res = new JSONObject();

        JSONArray devices = new JSONArray();

        Request request = new Request.Builder()
                .url(NEST_BASE_URL)
                .get()
                .addHeader("content-type", "application/json; charset=UTF-8")
                .build();
        try {
            Response response = mOkHttpClient.newCall(request).execute();
            String responseString = response.body().string();
            JSONObject smokeDevicesJSON = new JSONObject(responseString).getJSONObject("devices").getJSONObject("smoke_co_alarms");

            List<SmokeAlarmDevice> smokeAlarmDevices = ResponseParser.parseDevices(smokeDevicesJSON);
            for (SmokeAlarmDevice device : smokeAlarmDevices) {
                devices.put(device.getDoSRegistryModel(mContext.getString(R.string.service_name_nest_protect)));
            }

        } catch (IOException e) {
            throw new ConnectorException(e.getMessage());
        }

        res.put("devices", devices);

        return res;
    }

    @Override
    protected JSONObject runAction(JSONArray args) throws JSONException, ConnectorException {
        return null;
    }

    @Override
    protected JSONObject update(JSONArray args) throws JSONException, ConnectorException {
        return null;
    }

    /**
     * Fetches one device by appending its id to the alarms path, using the client built by an
     * earlier activate or search call, and returns {"device": state} built from the parsed body.
     */
    @Override
    protected JSONObject getState(JSONArray args) throws JSONException, ConnectorException {
        String dosId;
        try {
            dosId = args.getJSONArray(2).getString(0);
        } catch (JSONException e) {
            throw e;
        }

        JSONObject res = new JSONObject();

        Request request = new Request.Builder()
                .url(NEST_BASE_URL + SMOKE_DETECTOR_URL + dosId)
                .get()
                .addHeader("content-type", "application/json; charset=UTF-8")
                .build();

        try {
            Response response = mOkHttpClient.newCall(request).execute();
            String responseString = response.body().string();
            JSONObject jsonObject = new JSONObject(responseString);
            SmokeAlarmDevice smokeAlarmDevice = ResponseParser.parseDevice(jsonObject);
            if (smokeAlarmDevice != null) {
                res.put("device", smokeAlarmDevice.getStateJson());
            }
            return res;
        } catch (IOException e) {
            throw new ConnectorException(e.getMessage());
        }
    }

    /**
     * Rebuilds only when no client exists or the token changed, so repeated calls with the same
     * token keep one client and its connection pool.
     */
    private void createOkHttpClient(String token) {
        if (mOkHttpClient == null || !token.equals(mToken)) {
            mToken = token;

            // Captured as final, so a new token produces a new client rather than changing this
            // one.
            final String auth = "Bearer " + mToken;
            mOkHttpClient = new OkHttpClient.Builder()
                .authenticator(
                        new Authenticator() {
                            @Override
                            public Request authenticate(Route route, Response response) throws IOException {
                                // OkHttp calls this on a 401 challenge; returning a request
                                // retries the call, while throwing ends it with that IOException.
                                if (auth.equals(response.request().header("Authorization"))) {
                                    // If we already failed with these credentials, then give up.
                                    informUserAboutPermissionRevoked();
                                    throw new IOException ("Permission Revoked");
                                }

                                return response.request().newBuilder()
                                        .header("Authorization", auth)
                                        .build();
                            }
                        }
                )
                .addInterceptor(
                        new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                Request.Builder builder = chain.request().newBuilder();
                                // Every request, the Reader's stream request included, goes out
                                // with the header for the token this client was built with.
                                builder.addHeader("Authorization", auth);
                                Request request = builder.build();
                                return chain.proceed(request);
                            }
                        }
                )
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        }
    }

    /**
     * Stops any running stream before starting a new single-thread executor, so the reconnect uses
     * the current client and token; shutdownNow also ends the old executor's idle thread, which
     * would otherwise stay alive.
     */
    private void refreshReader() {
        if (mFuture != null) {
            mFuture.cancel(true);
            mExecutorService.shutdownNow();
        }

        mExecutorService = Executors.newSingleThreadExecutor();
        mFuture = mExecutorService.submit(mReader);
    }

    /**
     * Dispatches one server-sent event by type. A put event carries the full tree under
     * data.devices.smoke_co_alarms, and only devices whose dosId is registered go into the fired
     * state event, e.g. three alarms with one activated give a devices array of one. keep-alive
     * marks every registered id reachable, error marks each unreachable, and unknown types are
     * ignored.
     */
    private void handleJsonEvent(String eventType, String data) throws JSONException, ConnectorException {
        if (eventType.equals("put")) {
            JSONObject res = new JSONObject();

            JSONArray devices = new JSONArray();

            JSONObject smokeDevicesJSON = new JSONObject(data).getJSONObject("data").getJSONObject("devices").getJSONObject("smoke_co_alarms");

            List<SmokeAlarmDevice> smokeAlarmDevices = ResponseParser.parseDevices(smokeDevicesJSON);

            for (SmokeAlarmDevice device : smokeAlarmDevices) {
                JSONObject deviceJson = device.getStateJson();
                if (mDeviceIds.contains(deviceJson.getString("dosId"))) {
                    devices.put(device.getStateJson());
                }
            }

            res.put("devices", devices);
            fireEvent("state", res);
        } else if (eventType.equals("keep-alive")) {
            for (String dosId : mDeviceIds) {
                fireReachabilityEvent(dosId, true);
            }
        } else if (eventType.equals("error")) {
            for (String dosId: mDeviceIds) {
                fireReachabilityEvent(dosId, false);
            }
        } else if (eventType.equals("auth_revoked")) {
            informUserAboutPermissionRevoked();
        }
    }

    /**
     * Swallows the JSONException so the authenticator still reaches its throw.
     */
    private void informUserAboutPermissionRevoked() {
        try {
            fireEvent("permissionRevoked", new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs on the executor thread for as long as the stream stays open; accumulator holds partial
     * event text between reads.
     */
    private class Reader implements Runnable {
        private String accumulator = "";

        @Override
        public void run() {
            Response response = null;
            // Asks for an event stream; the interceptor supplies the Authorization header.
            Request request = new Request.Builder()
                    .url(NEST_BASE_URL)
                    .addHeader("Accept", "text/event-stream")
                    .build();
            try {
                response = mOkHttpClient.newCall(request).execute();
                final Buffer buffer = new Buffer();

                // exhausted() blocks until bytes arrive or the stream ends, so this loop lasts as
                // long as the connection. A 60-second read timeout arrives as
                // SocketTimeoutException, a subclass of InterruptedIOException, so it also ends
                // the loop through the ignored catch.
                while (!response.body().source().exhausted()) {
                    if (response.body().source().read(buffer, DEFAULT_BYTE_COUNT) > 0) {

                        // A 2048-byte read can split a message or a UTF-8 character; segment holds
                        // text until it ends an event with a blank line, or a JSON body.
                        String msg = segment(buffer.readUtf8());
                        parse(msg);
                    }
                }
            } catch (InterruptedIOException e) {
                // Thrown when the reader task is cancelled, so just ignore it
            } catch (Exception ex) {
                // Any other failure, including an exception thrown by parse or handleJsonEvent,
                // ends the stream; nothing reopens it until refreshReader runs again.
                ex.printStackTrace();
            } finally {
                if (response != null) {
                    // Closing the body releases the connection whether the loop ended normally, by
                    // cancel or by error.
                    response.body().close();
                }
            }
        }

        /**
         * A null msg means segment is still waiting for the rest of an event. Each event line is
         * paired with the line after it: "event: " is 7 characters and "data: " is 6, so "event:
         * put" followed by "data: {...}" gives type "put" and the JSON text.
         */
        private void parse(String msg) throws Exception {
            if (msg != null) {
                String[] lines = msg.split("\n");
                for (int i = 0; i < lines.length; i++) {
                    String currentLine = lines[i];
                    if (currentLine.startsWith(("{\"error\":"))) {
                        Log.e("NestConnector","An error occurred! " + currentLine );
                    } else if (currentLine.startsWith("event:") && lines.length > (i + 1)) {
                        String nextLine = lines[i + 1];

                        // Both lines need text after their prefix; a shorter line throws, which
                        // stops the Reader.
                        if (currentLine.length() > 8) {
                            if (nextLine.length() > 7) {
                                String eventType = currentLine.substring(7);
                                String json = nextLine.substring(6);
                                Log.d("NestConnector", "\nevent: " + eventType);
                                Log.d("NestConnector", "data: " + json);

                                handleJsonEvent(eventType, json);
                            } else {
                                throw new Exception("Unexpected length of data line.");
                            }
                        } else {
                            throw new Exception("Unexpected length of event line.");
                        }
                    }
                }
            }
        }

        private String segment(String buf) {
            // An event line and its data line are handed on together, once the blank line that
            // ends the event has come; a body that is one JSON object (an error) as a whole.
            String s = accumulator + buf;
            // E.g. a read of "event: put\ndata: {" is stored and null returned; the next read
            // ending in "}\n\n" returns the joined text and clears the accumulator.
            if (s.endsWith("\n\n") || (s.startsWith("{") && s.endsWith("}"))) {
                accumulator = "";
                return s;
            } else { // join
                accumulator = s;
                return null;
            }
        }
    }
}
