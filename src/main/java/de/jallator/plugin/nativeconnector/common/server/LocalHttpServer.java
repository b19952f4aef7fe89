/*
 * Runs one shared HTTP listener. start binds the server socket and starts a daemon thread that
 * accepts connections one at a time and parses each request by hand. It answers before passing the
 * body to the listener registered under the first path segment, and an unknown route gets 404.
 */
package de.jallator.plugin.nativeconnector.common.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's own HTTP listener on NetworkInfo.SERVER_DEFAULT_PORT, to which devices send callbacks: the
 * body of a request to /<route> goes to the listener added under that route, and the sender gets 200.
 */
public class LocalHttpServer {

    private static LocalHttpServer sInstance;

    private ServerSocket mServerSocket;
    private Map<String, ServerMessageListener> mListeners = new ConcurrentHashMap<>();

    public static synchronized LocalHttpServer getInstance() {
        if (sInstance == null) {
            sInstance = new LocalHttpServer();
        }
        return sInstance;
    }

    public boolean isAlive() {
        return mServerSocket != null && !mServerSocket.isClosed();
    }

    public synchronized void start() throws IOException {
        mServerSocket = new ServerSocket(NetworkInfo.SERVER_DEFAULT_PORT);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs until the server socket is closed; try-with-resources closes each
                // connection after handle, even when handle throws.
                while (isAlive()) {
                    try (Socket socket = mServerSocket.accept()) {
                        handle(socket);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A second listener on the same route replaces the first, and the concurrent map lets this run
     * while the accept thread reads it.
     */
    public void addListener(String route, ServerMessageListener listener) {
        mListeners.put(route, listener);
    }

    private void handle(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String requestLine = readLine(in);
        if (requestLine == null) {
            return;
        }
        int length = 0;
        // Headers are read up to the blank line. The name is matched case-insensitively, and the
        // 15 characters of "content-length:" are cut off before parsing.
        for (String header; (header = readLine(in)) != null && !header.isEmpty(); ) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        // Content-Length counts bytes, so the body is read as bytes and decoded afterwards.
        byte[] body = new byte[length];
        // Stops at the declared length or at the end of the stream; a shorter body leaves the rest
        // of the array zero.
        for (int read = 0, n; read < length && (n = in.read(body, read, length - read)) > 0; ) {
            read += n;
        }
        String path = requestLine.split(" ")[1];
        // For "POST /hue/abc?x=1 HTTP/1.1" the path is "/hue/abc?x=1" and the route is "hue".
        String route = path.replaceFirst("^/", "").split("[/?]")[0];
        ServerMessageListener listener = mListeners.get(route);
        String status = listener != null ? "200 OK" : "404 Not Found";
        OutputStream out = socket.getOutputStream();
        // The reply goes out before the listener runs, so the sender is not kept waiting on it.
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        if (listener != null) {
            listener.onServerMessageReceived(new String(body, StandardCharsets.UTF_8));
        }
    }

    /** One line of the request's head, without its line end; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        // Reads byte by byte so that nothing past the blank line is consumed and the body stays in
        // the stream; a last line without a line end is still returned.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b == -1 && line.size() == 0 ? null : line.toString("UTF-8");
    }
}
