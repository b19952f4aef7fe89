/*
 * Talks to one gateway over a single CoAP endpoint secured by DTLS with a pre-shared key;
 * requests, observations and device searches all go through mEndpoint. Observations are kept per
 * path, so starting one on a path first cancels the old one, and shutdown cancels them all before
 * destroying the endpoint. reconnect replaces the endpoint, after which each device has to start
 * its observations again. Reachability holds the outcome of the last checkReachability.
 */
package de.jallator.plugin.nativeconnector.tradfri;

import android.content.Context;
import android.util.Log;

import de.jallator.plugin.nativeconnector.common.ConnectorException;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapHandler;
import org.eclipse.californium.core.CoapObserveRelation;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.coap.Response;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.core.network.config.NetworkConfig;
import org.eclipse.californium.scandium.DTLSConnector;
import org.eclipse.californium.scandium.config.DtlsConnectorConfig;
import org.eclipse.californium.scandium.dtls.cipher.CipherSuite;
import org.eclipse.californium.scandium.dtls.pskstore.StaticPskStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One Tradfri gateway: a CoAP endpoint over DTLS with the gateway's pre-shared key, its devices and the
 * resources they observe. The location is "host" or "host:port" (port 5684 by default).
 */
public class Gateway {

    public enum RequestMethod {
        GET,
        PUT
    }

    /** The identity that goes with the security key printed on the gateway. */
    private static final String PSK_IDENTITY = "Client_identity";
    private static final int DEFAULT_PORT = 5684;
    private static final long REQUEST_TIMEOUT_MS = 5000;
    private static final String DEVICES_PATH = "/15001";
    /** Device type of a light in a device's "5750" key. */
    private static final int TYPE_LIGHT = 2;

    /**
     * The scheme, host and port that every path is appended to.
     */
    private String mBaseUri;
    private String mSerial;
    private String mPsk;
    private Context mContext;
    private CoapEndpoint mEndpoint;
    private boolean mIsReachable;
    /**
     * Iterations see a snapshot and never throw ConcurrentModificationException while devices are
     * being added.
     */
    private Collection<Device> mDevices = new CopyOnWriteArrayList<>();
    private Map<String, CoapObserveRelation> mObserveRelations = new ConcurrentHashMap<>();

    public Gateway(String ip, String serial, String psk, Context context) throws IOException {
        mBaseUri = "coaps://" + (ip.contains(":") ? ip : ip + ":" + DEFAULT_PORT);
        mSerial = serial;
        mPsk = psk;
        mContext = context;
        mIsReachable = false;
        mEndpoint = createEndpoint();
    }

    private CoapEndpoint createEndpoint() throws IOException {
        DtlsConnectorConfig.Builder config = new DtlsConnectorConfig.Builder();
        // Port 0 lets the system pick a free local port.
        config.setAddress(new InetSocketAddress(0));
        config.setClientOnly();
        // The UTF-8 bytes of the key string are the pre-shared key, paired with the fixed
        // identity.
        config.setPskStore(new StaticPskStore(PSK_IDENTITY, mPsk.getBytes(StandardCharsets.UTF_8)));
        // Only this one cipher suite is offered to the gateway.
        config.setSupportedCipherSuites(CipherSuite.TLS_PSK_WITH_AES_128_CCM_8);

        CoapEndpoint.Builder builder = new CoapEndpoint.Builder();
        builder.setConnector(new DTLSConnector(config.build()));
        builder.setNetworkConfig(NetworkConfig.createStandardWithFile(new File(mContext.getFilesDir(), "Californium.properties")));
        CoapEndpoint endpoint = builder.build();
        // Started here so that requests can be sent as soon as the constructor returns.
        endpoint.start();
        return endpoint;
    }

    /**
     * Sends one request and waits for the answer; null if none came in time.
     */
    public Response sendRequest(RequestMethod method, String path, String payload) throws InterruptedException {
        // Any method other than GET becomes a PUT.
        Request request = method == RequestMethod.GET ? Request.newGet() : Request.newPut();
        request.setURI(mBaseUri + path);
        if (payload != null) {
            request.setPayload(payload);
        }
        request.send(mEndpoint);
        // Blocks for up to five seconds, and an interrupt comes out as InterruptedException.
        return request.waitForResponse(REQUEST_TIMEOUT_MS);
    }

    public void initObserve(String path, final CoapObserveListener listener) {
        // Cancels any relation already on this path, so at most one is kept per path.
        shutdownObserve(path);
        CoapClient client = new CoapClient(mBaseUri + path);
        // Shares the gateway's endpoint, and with it the DTLS session, rather than opening one per
        // client.
        client.setEndpoint(mEndpoint);
        CoapObserveRelation relation = client.observe(new CoapHandler() {
            @Override
            public void onLoad(CoapResponse response) {
                listener.onCoapNotification(response);
            }

            @Override
            public void onError() {
                listener.onCoapError();
            }
        });
        mObserveRelations.put(path, relation);
    }

    public void shutdownObserve(String path) {
        CoapObserveRelation relation = mObserveRelations.remove(path);
        if (relation != null) {
            // Tells the gateway to stop the notifications as well as dropping the relation
            // locally.
            relation.proactiveCancel();
        }
    }

    /**
     * Asks the gateway for its device list; reachable if it answers.
     */
    public boolean checkReachability() {
        try {
            // Any answer counts, whatever its response code.
            mIsReachable = sendRequest(RequestMethod.GET, DEVICES_PATH, null) != null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and reports the gateway as unreachable.
            Thread.currentThread().interrupt();
            mIsReachable = false;
        }
        return mIsReachable;
    }

    public boolean getReachability() {
        return mIsReachable;
    }

    /**
     * Opens a new endpoint, as after a change of network; observations are started again by the devices.
     */
    public void reconnect() {
        shutdown();
        try {
            // A failure here is only logged.
            mEndpoint = createEndpoint();
        } catch (IOException e) {
            Log.e("TradfriConnector", "Reconnect failed: " + e.getMessage());
        }
    }

    public void shutdown() {
        // Removing keys while iterating the concurrent map's key set is allowed.
        for (String path : mObserveRelations.keySet()) {
            shutdownObserve(path);
        }
        // The endpoint is destroyed last, because the cancels above send their messages through
        // it.
        mEndpoint.destroy();
    }

    public void addDevice(Device device) {
        // There is no check for duplicates, so the same device added twice is listed twice.
        mDevices.add(device);
    }

    public Collection<Device> getDevices() {
        return mDevices;
    }

    /**
     * Appends a registry entry for each light of the gateway to res.
     */
    public void searchDevices(JSONArray res) throws JSONException, ConnectorException {
        try {
            // If the list request gets no answer, the whole search fails with code 203.
            Response list = sendRequest(RequestMethod.GET, DEVICES_PATH, null);
            if (list == null) {
                throw new ConnectorException(203, "Gateway unreachable");
            }
            JSONArray ids = new JSONArray(list.getPayloadString());
            for (int i = 0; i < ids.length(); i++) {
                String path = DEVICES_PATH + "/" + ids.get(i);
                Response device = sendRequest(RequestMethod.GET, path, null);
                // A device that does not answer in time is skipped.
                if (device == null) {
                    continue;
                }
                JSONObject info = new JSONObject(device.getPayloadString());
                // A device without this key reads as 0 and, like every type other than a light, is
                // skipped.
                if (info.optInt("5750") != TYPE_LIGHT) {
                    continue;
                }
                JSONObject miscDescription = new JSONObject();
                miscDescription.put("type", "light");
                miscDescription.put("gateway", mSerial);

                JSONObject dosInfo = new JSONObject();
                // Serial "S1" and id 7 give the dosId "tradfri_S1_7" and the location "/15001/7",
                // and key "9001" fills both names.
                dosInfo.put("dosId", "tradfri_" + mSerial + "_" + ids.get(i));
                dosInfo.put("location", path);
                dosInfo.put("name", info.optString("9001"));
                dosInfo.put("userName", info.optString("9001"));
                dosInfo.put("connector", "TradfriConnector");
                dosInfo.put("miscDescription", miscDescription);
                // Entries are appended as they are found, so if a later request throws, those
                // already added stay in res.
                res.put(dosInfo);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the exception is wrapped as a
            // ConnectorException.
            Thread.currentThread().interrupt();
            throw new ConnectorException(e.getMessage());
        }
    }
}
