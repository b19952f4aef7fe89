package de.jallator.plugin.core.misc;

import de.jallator.plugin.core.common.PluginError;

public class MiscInfo {

    /**
     * Returns the app version name
     *
     * @return the version string
     */
    public String getVersionName() throws PluginError {
        // The version values are fixed literals here and are not read from the package manager.
        // They must be kept in step with the app build by hand.
        return "2.6.2";
    }

    /**
     * Returns the app version code
     *
     * @return the version code
     */
    public int getVersionCode() throws PluginError {
        return 21020978;
    }
}
