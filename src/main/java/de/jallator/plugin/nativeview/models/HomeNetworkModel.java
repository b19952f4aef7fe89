package de.jallator.plugin.nativeview.models;

/**
 * A Wi-Fi network that can be chosen as the home network.
 */
public class HomeNetworkModel {

    private final String name;

    /**
     * The name is stored as given. Null or empty is not rejected.
     */
    public HomeNetworkModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
