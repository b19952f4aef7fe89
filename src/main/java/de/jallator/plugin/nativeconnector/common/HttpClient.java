package de.jallator.plugin.nativeconnector.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request to a device or service, with the timeout used for connecting and reading.
 */
public class HttpClient {

    /**
     * GET is the only method offered.
     */
    public enum RequestMethod {GET}

    private String mUrl;
    private int mTimeout;
    private RequestMethod mMethod;

    public HttpClient(String url, int timeout, RequestMethod method) {
        mUrl = url;
        mTimeout = timeout;
        mMethod = method;
    }

    /**
     * Sends the request; its callers send no payload (null). Returns the body of a 2xx answer and
     * null for any other status; a transport error throws.
     */
    public String sendCommand(String payload) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            // Milliseconds, applied to connecting and to each read alike; 0 waits without limit.
            connection.setConnectTimeout(mTimeout);
            connection.setReadTimeout(mTimeout);
            connection.setRequestMethod(mMethod.name());
            // getResponseCode sends the request and waits for the status line.
            int code = connection.getResponseCode();
            // Only 200 to 299 read a body; a 404 or 500 returns null without throwing.
            if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read gives -1 at the end and never 0 for a non-empty buffer, so > 0 stops only at
            // the end.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the response names.
            return body.toString("UTF-8");
        } finally {
            // Runs on the null return and on exceptions as well.
            connection.disconnect();
        }
    }
}
