/*
 * Builds the JSON requests for the app's account endpoints (email check, password login, token
 * login, registration, password reset and data migration) and sends each through a fresh
 * HttpClient. The login and registration methods attach a password hash from Security, and most
 * methods add device details from DeviceInfo, which needs the Activity given to the constructor.
 * Server errors arrive as ApiError from HttpClient and pass through unchanged, while failures to
 * build or parse JSON are wrapped as ApiError with code 0. The migration calls are linked by a
 * session id: getMigrationSessionId reads it from a response, and the start and status requests
 * send it back.
 */
package de.jallator.plugin.nativeview.common.Network;

import android.app.Activity;

import de.jallator.plugin.core.device.DeviceInfo;
import de.jallator.plugin.nativeview.common.Security;
import de.jallator.plugin.nativeview.models.LoginInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class JallaTorClient {
    private final String METHOD_POST = "POST";
    private final String METHOD_GET = "GET";
    private final String METHOD_PUT = "PUT";
    private final String METHOD_DELETE = "DELETE";

    /**
     * Used only to build DeviceInfo for the device id, name and locale fields.
     */
    private Activity mActivity;

    public JallaTorClient(Activity activity) {
        mActivity = activity;
    }

    /**
     * Posts the email and copies the optional "exists" and "requiresMigration" flags into a
     * LoginInfo; a flag missing from the response leaves whatever default LoginInfo has. For
     * example, {"exists":true} sets exists and leaves requiresMigration untouched.
     */
    public LoginInfo checkEmail(String email) throws ApiError {
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.setEmail(email);

        try {
            String urlString = "https://api.homeservice.example:8080/APIv3/app/emailcheck";
            JSONObject payload = new JSONObject();
            payload.put("email", email);

            ApiResult apiResult = new HttpClient().sendRequest(urlString, METHOD_POST, payload);

            JSONObject jsonObject = new JSONObject(apiResult.getData());

            if(jsonObject.has("exists")) {
                boolean isExistingUser = jsonObject.getBoolean("exists");
                loginInfo.setExists(isExistingUser);
            }
            if(jsonObject.has("requiresMigration")) {
                boolean isRequiresMigration = jsonObject.getBoolean("requiresMigration");
                loginInfo.setRequiresMigration(isRequiresMigration);
            }

            return loginInfo;
        }
        catch (ApiError error) {
            throw error;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ApiError(0, e.getMessage());
        }
    }

    /**
     * Posts email, password hash and device details and returns the raw response for the caller to
     * parse. Unlike the other methods, it also turns any other exception, such as one from hashing
     * or DeviceInfo, into ApiError code 0.
     */
    public ApiResult sendLogInRequest(String email, String password) throws ApiError {
        try {
            String urlString = "https://api.homeservice.example:8080/APIv3/session/password";
            DeviceInfo deviceInfo = new DeviceInfo(mActivity);
            String passHash = Security.getPasswordHash(password);

            JSONObject payload = new JSONObject();
            payload.put("email", email);
            payload.put("password", passHash);
            payload.put("deviceId", deviceInfo.getDeviceId());
            payload.put("deviceName", deviceInfo.getDeviceName());
            payload.put("locale", deviceInfo.getLocaleName());

            return new HttpClient().sendRequest(urlString, METHOD_POST, payload);
        } catch(ApiError error) {
            throw error;
        } catch(JSONException e) {
            throw new ApiError(0, e.getMessage());
        }
        catch(Exception e) {
            throw new ApiError(0, e.getMessage());
        }
    }

    /**
     * Unlike sendLogInRequest, sends no locale and reads the "sessionId" string from the reply
     * itself; a reply without it throws JSONException and becomes ApiError code 0.
     */
    public String getMigrationSessionId(String email, String password) throws ApiError {
        try {
            String urlString = "https://api.homeservice.example:8080/APIv3/session/migration";
            DeviceInfo deviceInfo = new DeviceInfo(mActivity);
            String passHash = Security.getPasswordHash(password);

            JSONObject payload = new JSONObject();
            payload.put("email", email);
            payload.put("password", passHash);
            payload.put("deviceId", deviceInfo.getDeviceId());
            payload.put("deviceName", deviceInfo.getDeviceName());

            ApiResult apiResult = new HttpClient().sendRequest(urlString, METHOD_POST, payload);

            JSONObject jsonObject = new JSONObject(apiResult.getData());
            return jsonObject.getString("sessionId");
        } catch(ApiError error) {
            throw error;
        } catch(JSONException e) {
            throw new ApiError(0, e.getMessage());
        }
    }

    /**
     * The path is appended straight after the APIv3/ base, so it is given without a leading slash;
     * for example "a/b" targets .../APIv3/a/b.
     */
    public ApiResult sendLoginToken(String path, String token) throws ApiError {
        try {
            String urlString = "https://api.homeservice.example:8080/APIv3/" + path;
            DeviceInfo deviceInfo = new DeviceInfo(mActivity);

            JSONObject payload = new JSONObject();
            payload.put("token", token);
            payload.put("deviceId", deviceInfo.getDeviceId());
            // A fixed value, unlike the other device fields, which come from DeviceInfo.
            payload.put("deviceKey", "ANDROIDV=1004");
            payload.put("deviceName", deviceInfo.getDeviceName());
            payload.put("locale", deviceInfo.getLocaleName());

            return new HttpClient().sendRequest(urlString, METHOD_POST, payload);
        } catch(ApiError error) {
            throw error;
        } catch(JSONException e) {
            throw new ApiError(0, e.getMessage());
        }
    }

    /**
     * Registers with empty first and last names and, unlike the login calls, no device id or name.
     */
    public ApiResult sendSignUpRequest(String email, String password) throws ApiError {
        try {
            String urlString = "https://api.homeservice.example:8080/APIv3/app/registration";
            String passHash = Security.getPasswordHash(password);
            DeviceInfo deviceInfo = new DeviceInfo(mActivity);

            JSONObject payload = new JSONObject();
            payload.put("email", email);
            payload.put("password", passHash);
            payload.put("firstName", "");
            payload.put("lastName", "");
            payload.put("locale", deviceInfo.getLocaleName());

            return new HttpClient().sendRequest(urlString, METHOD_POST, payload);
        } catch(ApiError error) {
            throw error;
        } catch(JSONException e) {
            throw new ApiError(0, e.getMessage());
        }
    }

    public ApiResult sendPasswordResetRequest(String email) throws ApiError {
        try {
            String urlString = "https://api.homeservice.example:8080/APIv3/app/passwordreset";

            // The endpoint depends on a prior email check, so one reset makes two requests; an
            // ApiError from the check stops the reset before it is sent.
            LoginInfo loginInfo = checkEmail(email);
            if(loginInfo.isRequiresMigration()) {
                urlString = "https://api.homeservice.example:8080/APIv3/app/passwordreset/migration";
            }

            JSONObject payload = new JSONObject();
            payload.put("email", email);

            return new HttpClient().sendRequest(urlString, METHOD_POST, payload);
        } catch(ApiError error) {
            throw error;
        } catch(JSONException e) {
            throw new ApiError(0, e.getMessage());
        }
    }

    /**
     * Targets a separate api/v1 service on port 8081 rather than the APIv3 base.
     */
    public ApiResult sendMigrationStartRequest(String sessionId) throws ApiError {
        try {
            String urlString = "https://api.homeservice.example:8081/api/v1/user/migration/data";

            JSONObject payload = new JSONObject();
            payload.put("sessionId", sessionId);

            return new HttpClient().sendRequest(urlString, METHOD_POST, payload);
        } catch(ApiError error) {
            throw error;
        } catch(JSONException e) {
            throw new ApiError(0, e.getMessage());
        }
    }

    /**
     * Polls with GET, so the session id goes in the query string rather than a body, since
     * HttpClient sends no payload for GET. No JSON is built here, so errors come only as ApiError
     * from the request.
     */
    public ApiResult sendMigrationStatusRequest(String sessionId) throws ApiError {
        String urlString = "https://api.homeservice.example:8081/api/v1/user/migration/status?sessionId=" + sessionId;

        return new HttpClient().sendRequest(urlString, METHOD_GET);
    }
}
