/*
 * Restores and ends sign-in sessions for a Cordova plugin and reports their outcomes through the
 * CallbackContext given at construction. Login state lives in the default SharedPreferences under
 * loginInfo_* keys. The constructor and each getter reload all six fields from there, and
 * parseUserInfo writes them back after a server login. refreshSession picks a path from the stored
 * account type: email/password, a Facebook token or a Google ID token is posted through
 * JallaTorClient on a new background executor. The parsed reply then goes to the app as an OK
 * result with the callback kept open.
 */
package de.jallator.plugin.auth;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import de.jallator.plugin.nativeview.common.Network.ApiError;
import de.jallator.plugin.nativeview.common.Network.ApiResult;
import de.jallator.plugin.nativeview.common.Network.JallaTorClient;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class Auth {

    //
    // Local properties
    //

    private Activity mActivity;
    /**
     * Target of every plugin result this class sends; results sent with keepCallback leave it open
     * for further results.
     */
    private CallbackContext mCallbackContext;

    /**
     * These six fields mirror the loginInfo_* preferences and are overwritten by
     * readLastSignInInfo, holding an empty string for any key not yet stored.
     */
    private String mUserId;
    private String mEmail;
    private String mAccountType;
    private String mSessionId;
    private String mSyncSessionId;
    private String mPassword;


    /**
     * Rebuilt from fresh options on each Google refresh or logout rather than reused between
     * calls.
     */
    private GoogleSignInClient mGoogleSignInClient;


    //
    // Public properties
    //

    // Get active account type, session id, email
    public String getAccountType() {
        // Each getter rereads all six preferences first, so any in-memory value not yet committed
        // is replaced by the stored one.
        readLastSignInInfo();
        return mAccountType;
    }

    public String getAccountEmail() {
        readLastSignInInfo();
        return mEmail;
    }


    public String getAccountPassword() {
        readLastSignInInfo();
        return mPassword;
    }

    public String getAccountUserId() {
        readLastSignInInfo();
        return mUserId;
    }

    public String getAccountSessionId() {
        readLastSignInInfo();
        return mSessionId;
    }

    public String getAccountSyncSessionId() {
        readLastSignInInfo();
        return mSyncSessionId;
    }


    // Save email/password for future service calls
    public void setAccountEmail(String pEmail) {
        mEmail = pEmail;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("loginInfo_email", pEmail);
        // commit writes synchronously, so the next getter, which rereads preferences, returns this
        // value.
        editor.commit();
    }

    public void setAccountPassword(String pPassword) {
        mPassword = pPassword;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("loginInfo_password", pPassword);
        editor.commit();
    }


    //
    // Constructor/Lifecycle
    //

    public Auth(Activity pActivity, CallbackContext pCallback)
    {
        this.mActivity = pActivity;
        this.mCallbackContext = pCallback;

        // Loads stored state up front because refreshSession and sendLogInCredentials read
        // mAccountType, mEmail and mPassword without rereading.
        readLastSignInInfo();
    }


    //
    // Public methods
    //

    public boolean refreshSession() {

        boolean res = false;
        // mAccountType is never null here, since readLastSignInInfo defaults missing keys to an
        // empty string; an empty type, as on a device with no saved login, is reported as an
        // error.
        if (mAccountType.isEmpty()) {

            mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Account type not found."));

        } else if (mAccountType.equalsIgnoreCase("jallator")) {

            // true only means the login was started; the server's answer reaches the app later
            // through the callback, from the background thread.
            res = true;
            Executor executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                public void run() {
                    sendLogInCredentials();
                }
            });

        } else if (mAccountType.equalsIgnoreCase("facebook")) {
            res = refreshFacebookSession();

        } else if (mAccountType.equalsIgnoreCase("google")) {
            res = refreshGoogleSession();

        } else {
            // Comparisons ignore case, so "Google" or "GOOGLE" take the Google branch; any other
            // value ends here.
            mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Unknown account type: " + mAccountType));
        }

        return res;
    }



    //  Google
    //
    //  Refresh Google session
    public boolean refreshGoogleSession() {

        boolean retval = false;

        try {
            // An ID token and the email are requested; the ID token is what
            // handleGoogleSignInAccount later sends to the server.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                    .requestEmail()
                    .build();

            // silentSignIn uses already granted credentials without showing UI, and its listener
            // is tied to mActivity, so it is removed if the activity stops.
            mGoogleSignInClient = GoogleSignIn.getClient(mActivity, gso);

            // Try to login
            mGoogleSignInClient.silentSignIn().addOnCompleteListener(mActivity,
                    new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                            handleGoogleSignInResult(task);
                        }
                    });

            // true means the silent sign-in was queued, not that it succeeded; a failed sign-in
            // sends nothing back to the app.
            retval = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retval;
    }


    public boolean refreshFacebookSession() {

        boolean ret = false;
        try {

            AccessToken accessToken = AccessToken.getCurrentAccessToken();

            // A cached, unexpired token is sent as it is; otherwise the SDK is asked to refresh
            // and the new token is sent from the refresh callback.
            if ((accessToken != null) && (!accessToken.isExpired())) {

                // If access token is not expired
                ret = true;

                // get access token as string
                final String token = accessToken.getToken();

                // Send credentials to server on Background Thread
                Executor executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    public void run() {
                        sendToken("session/facebook", token);
                    }
                });

            } else {

                // Else refresh
                AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {

                    // Calls sendToken straight from the callback rather than through an executor
                    // as the cached-token branch does.
                    @Override
                    public void OnTokenRefreshed(AccessToken accessToken) {
                        // Send refreshed token to server
                        sendToken("session/facebook", accessToken.getToken());
                    }
            
                    // A failed refresh sends no plugin result to the app.
                    @Override
                    public void OnTokenRefreshFailed(FacebookException exception)
                        {
                    }
                });

                 // Set before the refresh finishes, so true only means the refresh was requested.
                 ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }


    // Logout from Facebook
    public boolean logoutFacebook() {

        boolean ret = true;

        try {
            LoginManager.getInstance().logOut();
            // Success is sent as soon as logOut returns.
            mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));

        } catch (Exception e) {
            e.printStackTrace();
            ret = false;

            // Send error to app
            mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
        }

        return ret;
    }


    // Logout from google
    public boolean logoutGoogle() {
        boolean retval = false;
        try {
            // Uses the same options as refreshGoogleSession so signOut acts on a client configured
            // the same way.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                    .build();

            mGoogleSignInClient = GoogleSignIn.getClient(mActivity, gso);

            mGoogleSignInClient.signOut()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // Sent once the sign-out task finishes, without reading the task's
                            // outcome.
                            mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
                        }
                    });

            // true means signOut was started; the app hears back when its task completes.
            retval = true;
        } catch (Exception e) {
            e.printStackTrace();
            mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
        }

        return retval;
    }


    //
    // Private methods
    //


    //
    // Handle Google sign in result
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {

        try {
            // getResult(ApiException.class) rethrows a sign-in failure as ApiException, which is
            // then treated as no account.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            handleGoogleSignInAccount(account);
        } catch (ApiException e) {
            // Sign in failed, no account to send
            handleGoogleSignInAccount(null);
        }

    }

    //
    // Handle google sign in account
    private void handleGoogleSignInAccount(GoogleSignInAccount account) {

        // A null account is ignored, so a failed silent sign-in produces no plugin result.
        if (account != null) {
            String idToken = account.getIdToken();

            Executor executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                public void run() {
                    sendToken("session/google", idToken);
                }
            });
        }
    }


    //
    // Read last sign in info
    private void readLastSignInInfo() {
        // Missing keys read as empty strings, which later isEmpty checks rely on.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        mUserId = sharedPref.getString("loginInfo_userId", "");
        mEmail = sharedPref.getString("loginInfo_email", "");
        mAccountType = sharedPref.getString("loginInfo_accountType", "");
        mSessionId = sharedPref.getString("loginInfo_sessionId", "");
        mSyncSessionId = sharedPref.getString("loginInfo_syncSessionId", "");
        mPassword = sharedPref.getString("loginInfo_password", "");
    }

    //
    // Send login token to jallaTor server
    private void sendToken(String pServicePath, String pToken) {

        // Runs on a background thread because the client call blocks; token logins pass an empty
        // password to parseUserInfo, so an empty password is stored and returned.
        try {

            // Create api client
            JallaTorClient client = new JallaTorClient(mActivity);

            // Send to server
            ApiResult result = client.sendLoginToken(pServicePath, pToken);

            // parse user info
            JSONObject jsonObject = parseUserInfo(result.getData(), "");

            // Send result to app
            sendPluginResult(jsonObject, true);

        } catch (ApiError error) {
            handleErrorResponse(error);
        } catch (Exception e) {
            // Other failures, such as JSON errors from parseUserInfo, get code 0, so a message "x"
            // reaches the app as "0:x".
            handleErrorResponse(new ApiError(0, e.getMessage()));
        }
    }


    //
    // Send credentials to jallaTor server
    private void sendLogInCredentials() {
        try {

            // Checks the values loaded at construction; an empty email or password stops before
            // any network call.
            if (mEmail.isEmpty() || mPassword.isEmpty()) {
                mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Email and/or password missing."));

            } else {

                // The reply is parsed with the real password so it is stored and echoed back with
                // the session.
                JallaTorClient client = new JallaTorClient(mActivity);

                // Request server
                ApiResult result = client.sendLogInRequest(mEmail, mPassword);

                // parse user info
                JSONObject jsonObject = parseUserInfo(result.getData(), mPassword);

                // Send result to app
                sendPluginResult(jsonObject, true);
            }

        } catch (ApiError error) {
            handleErrorResponse(error);
        } catch (Exception e) {
            handleErrorResponse(new ApiError(0, e.getMessage()));
        }
    }

    //
    // Handle error response
    private void handleErrorResponse(ApiError pError) {
        try {
            // Code and message are joined with a colon, e.g. code 401 and message "Unauthorized"
            // become "401:Unauthorized".
            mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, pError.getCode() + ":" + pError.getMessage()));
        } catch (Exception e) {
            // Fallback if reading the error itself throws, reporting that exception's message
            // instead.
            mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
        }
    }





    //
    // Parse user info from api result
    public JSONObject parseUserInfo(String pData, String pPassword) throws Exception {
        try {

            // getString throws if any of the five fields is missing, so nothing is saved from an
            // incomplete reply and the exception reaches the caller's error handler.
            JSONObject jsonObject      = new JSONObject(pData);
            String     email           = jsonObject.getString("email");
            String     userId          = jsonObject.getString("id");
            String     accountType     = jsonObject.getString("accountType");
            String     sessionId       = jsonObject.getString("sessionId");
            String     syncSessionId   = jsonObject.getString("syncSessionId");

            JSONObject resultObj = new JSONObject();
            resultObj.put("userId", userId);
            resultObj.put("email", email);
            resultObj.put("accountType", accountType);
            resultObj.put("sessionId", sessionId);
            resultObj.put("syncSessionId", syncSessionId);
            // The tag lets the app tell a successful login result apart from other results on the
            // same callback.
            resultObj.put("password", pPassword);
            resultObj.put("tag", "loginSuccess");

            // Save account info
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("loginInfo_userId", userId);
            editor.putString("loginInfo_email", email);
            editor.putString("loginInfo_accountType", accountType);
            editor.putString("loginInfo_sessionId", sessionId);
            editor.putString("loginInfo_syncSessionId", syncSessionId);
            editor.putString("loginInfo_password", pPassword);
            // All six keys are written in one commit, so later reads see them together.
            editor.commit();

            return resultObj;

        } catch (Exception e) {
            throw e;
        }
    }

    //
    // Send plugin result
    //
    private void sendPluginResult(JSONObject pData, boolean pKeepCallback) {

        // Both callers pass parseUserInfo's result, which either is an object or throws, so this
        // branch is a guard.
        if (pData != null) {

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, pData);
            // With keepCallback true the JavaScript callback stays registered, so the same context
            // can deliver further results.
            pluginResult.setKeepCallback(pKeepCallback);
            mCallbackContext.sendPluginResult(pluginResult);

        } else {

            // Send error to app
            mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error returning result"));
        }
    }

}
