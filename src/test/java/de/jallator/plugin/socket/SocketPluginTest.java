/*
 * Drives SocketPlugin end to end through AppHost against a one-shot TLS server on the loopback
 * interface. Before each test a background thread accepts a single connection, writes "hello",
 * reads back six bytes and hands them to the test through a future. The test creates a socket,
 * reads the greeting, leaves a second read waiting, sends "abc" and "xyz", checks what the peer
 * got, then closes the socket and tries an id that does not exist.
 */
package de.jallator.plugin.socket;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import de.jallator.appv2.AppHost;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/** SocketPlugin against a TLS peer on 127.0.0.1 that greets, then keeps what it receives. */
@RunWith(RobolectricTestRunner.class)
public class SocketPluginTest {

    private SSLServerSocket server;
    /**
     * Completed by the peer thread with the text it read, or with whatever exception ended it.
     */
    private final CompletableFuture<String> received = new CompletableFuture<>();

    @Before
    public void startPeer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/peer.keystore")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        // Null trust managers and random source take the platform defaults; only the key managers
        // matter for a server.
        context.init(keys.getKeyManagers(), null, null);
        // Port 0 takes any free port, read back later through getLocalPort; backlog 1 is enough
        // for the single connection.
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket peer = server.accept()) {
                peer.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
                peer.getOutputStream().flush();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                int b;
                // Reads byte by byte and stops at six, the length of "abc" plus "xyz", so it never
                // blocks waiting for more; end of stream stops it early.
                while (data.size() < 6 && (b = peer.getInputStream().read()) >= 0) {
                    data.write(b);
                }
                received.complete(data.toString("UTF-8"));
            } catch (Exception e) {
                received.completeExceptionally(e);
            }
        }).start();
    }

    @After
    public void stopPeer() throws Exception {
        // Closing the server socket also ends a blocked accept if the plugin never connected.
        server.close();
    }

    @Test
    public void sendsAndReadsOverOneTlsSocket() throws Exception {
        AppHost host = new AppHost();
        AppHost.Result created = host.callAndWait("SocketPlugin", "create",
                "[{\"type\":\"tcp\",\"tls\":true,\"host\":\"127.0.0.1\",\"port\":" + server.getLocalPort() + ",\"insecureTls\":true}]");
        assertEquals(created.message(), PluginResult.Status.OK, created.status());
        // The create result's message is the socket id, pasted unquoted into later argument
        // arrays.
        String id = created.message();

        String read = host.callAndWait("SocketPlugin", "read", "[" + id + "]").message();
        // The read result is a JSON string of Base64 data, so its quotes are stripped before
        // decoding.
        assertEquals("hello", new String(Base64.decode(read.replace("\"", ""), Base64.NO_WRAP), StandardCharsets.UTF_8));
        // a read that waits on the peer holds up no other call
        String pending = CompletableFuture.supplyAsync(() -> host.call("SocketPlugin", "read", "[" + id + "]")).get(5, TimeUnit.SECONDS);

        // Both sends answer the number of bytes sent: 3 for "abc" and 3 for the three-byte "xyz".
        assertEquals("3", host.callAndWait("SocketPlugin", "sendStr", "[" + id + ",\"abc\"]").message());
        String xyz = Base64.encodeToString("xyz".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertEquals("3", host.callAndWait("SocketPlugin", "sendBytes", "[" + id + ",\"" + xyz + "\"]").message());
        assertEquals("abcxyz", received.get(10, TimeUnit.SECONDS));
        // The pending read is expected to finish once the peer has taken its six bytes and closed
        // its end.
        assertEquals(PluginResult.Status.OK, host.next(10000, pending).status());
        assertEquals(id, host.callAndWait("SocketPlugin", "close", "[" + id + "]").message());

        AppHost.Result unknown = host.callAndWait("SocketPlugin", "sendStr", "[99,\"abc\"]");
        assertEquals(PluginResult.Status.ERROR, unknown.status());
        // The message is JSON-encoded, hence the quotes around the text.
        assertEquals("\"Invalid socket id\"", unknown.message());
    }
}
