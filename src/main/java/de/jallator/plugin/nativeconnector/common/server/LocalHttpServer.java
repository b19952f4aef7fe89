package de.jallator.plugin.nativeconnector.common.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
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

    public void addListener(String route, ServerMessageListener listener) {
        mListeners.put(route, listener);
    }

    private void handle(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = in.readLine();
        if (requestLine == null) {
            return;
        }
        int length = 0;
        for (String header; (header = in.readLine()) != null && !header.isEmpty(); ) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        char[] body = new char[length];
        for (int read = 0, n; read < length && (n = in.read(body, read, length - read)) > 0; ) {
            read += n;
        }
        String path = requestLine.split(" ")[1];
        String route = path.replaceFirst("^/", "").split("[/?]")[0];
        ServerMessageListener listener = mListeners.get(route);
        String status = listener != null ? "200 OK" : "404 Not Found";
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        if (listener != null) {
            listener.onServerMessageReceived(new String(body));
        }
    }
}
