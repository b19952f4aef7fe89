/*
 * Holds one bridge's id, network address, port, update timestamp and token as a mutable bean, and
 * turns them into a JSON registry entry. getDoSRegistryModel builds that entry from the current
 * field values, so the setters must run before it is called. An entry is produced only once the ip
 * is set.
 */
package de.jallator.plugin.nativeconnector.nuki.models;

import org.json.JSONObject;

public class NukiBridge {

    private int bridgeId;
    private String ip;
    private int port;
    private String dateUpdated;
    private String token;

    public NukiBridge()
    {}

    public int getBridgeId() {
        return bridgeId;
    }

    public void setBridgeId(int bridgeId) {
        this.bridgeId = bridgeId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(String dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "NukiBridge{" +
                "bridgeId=" + bridgeId +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", dateUpdated='" + dateUpdated + '\'' +
                ", token='" + token + '\'' +
                '}';
    }

    public JSONObject getDoSRegistryModel()
    {
        // For bridgeId 7 the entry gets dosId "nuki_bridge_7", and the location is built from ip
        // and port as an http URL.
        JSONObject dosInfo = new JSONObject();

        try
        {
            JSONObject miscDescription = new JSONObject();
            miscDescription.put("type", "bridge");
            miscDescription.put("bridgeId", bridgeId);

            dosInfo.put("dosId", "nuki_bridge_" + bridgeId);
            // Without an ip no location can be formed, so the whole entry is replaced by null and
            // callers must handle a null result.
            if (ip != null)
            {
                dosInfo.put("location", "http://" + ip + ":" + port);
                dosInfo.put("name", "Nuki Bridge");
                // userName carries the numeric bridge id, not a separate user name.
                dosInfo.put("userName", bridgeId);
                dosInfo.put("connector", "NukiDeviceConnector");
                dosInfo.put("miscDescription", miscDescription);
            }
            else
                dosInfo = null;

        }
        catch (Exception ex)
        {
            // On a JSON error the stack trace is printed and whatever dosInfo holds so far is
            // still returned.
            ex.printStackTrace();
        }

        return dosInfo;
    }
}
