/*
 * Stand-in for an IKEA Tradfri gateway, a device that can't be had here (a plain replacement): CoAP over DTLS with the
 * pre-shared key of identity "Client_identity" on 127.0.0.1:<port>, holding two lights under /15001/65537 and
 * /15001/65538 (the list at /15001). A PUT changes a light's "3311" values and notifies its observers.
 * Run: main <port> <psk>.
 */
package de.jallator.stubs.tradfri;

import org.eclipse.californium.core.CoapResource;
import org.eclipse.californium.core.CoapServer;
import org.eclipse.californium.core.coap.CoAP.ResponseCode;
import org.eclipse.californium.core.coap.MediaTypeRegistry;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.core.network.config.NetworkConfig;
import org.eclipse.californium.core.server.resources.CoapExchange;
import org.eclipse.californium.core.server.resources.Resource;
import org.eclipse.californium.scandium.DTLSConnector;
import org.eclipse.californium.scandium.config.DtlsConnectorConfig;
import org.eclipse.californium.scandium.dtls.cipher.CipherSuite;
import org.eclipse.californium.scandium.dtls.pskstore.InMemoryPskStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Serves a fake gateway's resource tree over an endpoint that accepts only DTLS, and the
 * constructor starts it at once, so the object is live as soon as it exists and stop destroys the
 * server. A test reaches a light through getLight. It alters the light with change, which merges
 * keys into the first 3311 entry under the light's lock and then notifies observers. It reads the
 * light back through values, which returns a reparsed copy.
 */
public class TradfriGatewayStandIn {

    private final CoapServer server;
    private final CoapResource devices;

    /** One light: its JSON as the gateway sends it, observable. */
    public static class Light extends CoapResource {
        private final JSONObject info;

        Light(int id, String name) throws JSONException {
            super(String.valueOf(id));
            setObservable(true);
            info = new JSONObject().put("9001", name).put("9003", id).put("5750", 2).put("9019", 1)
                    .put("3", new JSONObject().put("0", "IKEA of Sweden").put("1", "TRADFRI bulb E27 CWS opal 600lm"))
                    .put("3311", new JSONArray().put(new JSONObject().put("5850", 0).put("5851", 254)
                            .put("5709", 30015).put("5710", 26870)));
        }

        @Override
        public synchronized void handleGET(CoapExchange exchange) {
            exchange.respond(ResponseCode.CONTENT, info.toString(), MediaTypeRegistry.APPLICATION_JSON);
        }

        @Override
        public void handlePUT(CoapExchange exchange) {
            try {
                change(new JSONObject(exchange.getRequestText()).getJSONArray("3311").getJSONObject(0));
                exchange.respond(ResponseCode.CHANGED);
            } catch (JSONException e) {
                exchange.respond(ResponseCode.BAD_REQUEST);
            }
        }

        /** Changes the light's values, as its remote control would, and notifies the observers. */
        public void change(JSONObject values) throws JSONException {
            synchronized (this) {
                JSONObject light = info.getJSONArray("3311").getJSONObject(0);
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    light.put(key, values.get(key));
                }
            }
            changed();
        }

        public synchronized JSONObject values() throws JSONException {
            return new JSONObject(info.getJSONArray("3311").getJSONObject(0).toString());
        }
    }

    public TradfriGatewayStandIn(int port, String psk) throws JSONException {
        InMemoryPskStore keys = new InMemoryPskStore();
        keys.setKey("Client_identity", psk.getBytes(StandardCharsets.UTF_8));
        DtlsConnectorConfig.Builder config = new DtlsConnectorConfig.Builder();
        config.setAddress(new InetSocketAddress("127.0.0.1", port));
        config.setPskStore(keys);
        config.setSupportedCipherSuites(CipherSuite.TLS_PSK_WITH_AES_128_CCM_8);
        CoapEndpoint.Builder endpoint = new CoapEndpoint.Builder();
        endpoint.setConnector(new DTLSConnector(config.build()));
        endpoint.setNetworkConfig(NetworkConfig.createStandardWithoutFile());

        devices = new CoapResource("15001") {
            @Override
            public void handleGET(CoapExchange exchange) {
                TreeSet<Integer> ids = new TreeSet<>();
                for (Resource light : getChildren()) {
                    ids.add(Integer.parseInt(light.getName()));
                }
                exchange.respond(ResponseCode.CONTENT, new JSONArray(ids).toString(), MediaTypeRegistry.APPLICATION_JSON);
            }
        };
        devices.add(new Light(65537, "Living room"));
        devices.add(new Light(65538, "Kitchen"));
        server = new CoapServer();
        server.addEndpoint(endpoint.build());
        server.add(devices);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new TradfriGatewayStandIn(Integer.parseInt(args[0]), args[1]);
        System.out.println("Tradfri gateway stand-in on coaps://127.0.0.1:" + args[0]);
    }

    public Light getLight(int id) {
        return (Light) devices.getChild(String.valueOf(id));
    }

    public void stop() {
        server.destroy();
    }
}
