/*
 * Sends one JSON HTTP request and turns the outcome into either an ApiResult or an ApiError.
 * sendRequest opens the connection and writes the payload as the body for methods other than GET
 * and DELETE. It then reads the whole response body as text and returns status and body for 2xx
 * statuses. Other statuses throw ApiError, with code and message taken from the body's "error"
 * object when it parses, and from the HTTP status and raw body otherwise. I/O failures throw
 * ApiError with code 0.
 */
package de.jallator.plugin.nativeview.common.Network;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {
    /**
     * A null payload sends no body. Each call opens and disconnects its own connection, so an
     * instance keeps no state between calls.
     */
    public ApiResult sendRequest(String urlStr, String method, JSONObject payload) throws ApiError {
        ApiResult apiResult = new ApiResult();

        try {
            URL url = new URL(urlStr);
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setConnectTimeout(10000);
            httpConnection.setRequestProperty("Content-Type", "application/json");
            httpConnection.setRequestMethod(method);
            httpConnection.setUseCaches(false);

            // Skip input data for GET and DELETE requests
            if(payload != null
                    && !method.equalsIgnoreCase("GET")
                    && !method.equalsIgnoreCase("DELETE")
                    ) {
                httpConnection.setDoOutput(true);
                OutputStream os = httpConnection.getOutputStream();
                os.write(payload.toString().getBytes());
                os.flush();
            }

            BufferedReader br;
            String line;
            StringBuilder sb = new StringBuilder();

            int responseCode = httpConnection.getResponseCode();
            // Statuses 200 through 299 count as success and everything else goes to the error
            // stream; the same range decides again below whether to return or throw.
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
            } else {
                // For non-2xx statuses the body comes from the error stream, because the input
                // stream would throw for them. A status without a body has no error stream.
                InputStream errorStream = httpConnection.getErrorStream();
                br = new BufferedReader(new InputStreamReader(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0])));
            }

            // Each line gets a trailing newline, so a body of {"a":1} comes back as {"a":1}
            // followed by a newline, and line breaks inside the body come back as \n.
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
            br.close();
            httpConnection.disconnect();

            if(responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                apiResult.setCode(responseCode);
                apiResult.setData(sb.toString());
                return apiResult;
            }
            else {
                try {
                    // Expects an error body shaped like {"error":{"code":..., "message":...}}; a
                    // missing key or a non-JSON body throws JSONException and lands in the
                    // fallback below.
                    JSONObject errorObj = new JSONObject(sb.toString()).getJSONObject("error");
                    int code = errorObj.getInt("code");
                    String message = errorObj.getString("message");
                    throw new ApiError(code, message);
                }
                catch(JSONException ignore) {
                    // Could not parse json error
                    throw new ApiError(responseCode, sb.toString());
                }
            }

        } catch (IOException e) {
            // Connection, timeout and read failures carry code 0, which no HTTP status uses, so
            // callers can tell them apart from server errors.
            throw new ApiError(0, e.getMessage());
        }
    }

    public ApiResult sendRequest(String urlStr, String method) throws ApiError {
        return sendRequest(urlStr, method, null);
    }
}
