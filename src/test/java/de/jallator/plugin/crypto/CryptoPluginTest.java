/*
 * Round-trips text through CryptoPlugin's simpleEncrypt and simpleDecrypt using a password and a
 * salt. encrypt() returns a cipherText and an iv. Decryption needs the same password, salt and iv
 * to give the text back, and a different password makes the plugin answer ERROR.
 */
package de.jallator.plugin.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import de.jallator.appv2.AppHost;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoPluginTest {

    private final AppHost host = new AppHost();

    /**
     * new JSONArray(Object[]) turns the varargs into the argument array, e.g. ["Hallo
     * Welt","secret","salt"].
     */
    private AppHost.Result call(String action, Object... args) throws Exception {
        return host.callAndWait("CryptoPlugin", action, new JSONArray(args).toString());
    }

    private JSONObject encrypt(String text) throws Exception {
        AppHost.Result result = call("simpleEncrypt", text, "secret", "salt");
        assertEquals(PluginResult.Status.OK, result.status());
        return new JSONObject(result.message());
    }

    @Test
    public void decryptsWhatItEncrypted() throws Exception {
        JSONObject sealed = encrypt("Hallo Welt");
        assertNotEquals("Hallo Welt", sealed.getString("cipherText"));
        AppHost.Result result = call("simpleDecrypt", sealed.getString("cipherText"), "secret", "salt", sealed.getString("iv"));
        assertEquals(PluginResult.Status.OK, result.status());
        assertEquals("Hallo Welt", new JSONObject(result.message()).getString("plainText"));
    }

    @Test
    public void refusesAWrongPassword() throws Exception {
        JSONObject sealed = encrypt("Hallo Welt");
        assertEquals(PluginResult.Status.ERROR,
                call("simpleDecrypt", sealed.getString("cipherText"), "wrong", "salt", sealed.getString("iv")).status());
    }
}
