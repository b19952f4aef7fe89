/*
 * Builds an HTTP URL from this device's Wi-Fi IPv4 address and a fixed port, returning null if any
 * step throws.
 */
package de.jallator.plugin.nativeconnector.common.server;

import android.content.Context;
import android.net.wifi.WifiManager;

public class NetworkInfo {

    public static int SERVER_DEFAULT_PORT = 8765;

    public static String getLocalServerUrl(Context context) {
        String result = null;

        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            String ipString = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff),(ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));

            if (ipString != null) {
                result = "http://" + ipString + ":" + SERVER_DEFAULT_PORT;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
