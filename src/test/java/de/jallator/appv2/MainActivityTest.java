/*
 * Starts the app through AppHost, checks that SocketPlugin was registered, and expects an ERROR
 * for a create call with a socket type the plugin does not support.
 */
package de.jallator.appv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithThePluginsOfConfigXmlAndAnswersSocketErrors() throws Exception {
        AppHost host = new AppHost();
        assertNotNull(host.appView.getPluginManager().getPlugin("SocketPlugin"));

        AppHost.Result result = host.callAndWait("SocketPlugin", "create", "[{\"type\":\"udp\"}]");
        assertEquals(PluginResult.Status.ERROR, result.status());
        // The message is JSON-encoded, hence the quotes around the text.
        assertEquals("\"Unsupported type\"", result.message());
    }
}
