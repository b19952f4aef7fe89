/*
 * Sets up an OAuth 1.0a setup box by handing the parent view an OAuthApiClient built from a fixed
 * base address, four endpoint paths and an application name.
 */
package de.jallator.plugin.nativeview.views.SetupBoxes;

import de.jallator.plugin.nativeview.common.oauth10a.OAuthApiClient;

public class DiscovergyServiceSetupBoxView extends OAuth1aServiceSetupBoxView {

    public DiscovergyServiceSetupBoxView() {
        super(new OAuthApiClient(
                "https://api.discovergy.com/public/v1",
                "/oauth1",
                "/consumer_token",
                "/request_token",
                "/access_token",
                "HomeControlApp")
        );

    }

}
