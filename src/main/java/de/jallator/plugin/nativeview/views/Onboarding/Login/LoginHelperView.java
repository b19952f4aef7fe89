/*
 * Login logic shared by onboarding screens. onCreate builds a FingerprintAuth for a fixed key name
 * and leaves it null if that fails. A successful fingerprint decryption yields the saved "email|
 * |password" text, which is split and passed to initEmailLogin on a worker thread. initEmailLogin
 * first checks whether the account needs migration: if so it opens the migration view with a
 * migration session id; otherwise sendLoginData logs in, sends the parsed user info to the plugin
 * and, when asked, replaces the stored fingerprint credentials. parseUserInfo builds the
 * loginSuccess result and writes the same fields to the default shared preferences. Both callers
 * in this document run initEmailLogin off the UI thread.
 */
package de.jallator.plugin.nativeview.views.Onboarding.Login;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.common.Network.ApiError;
import de.jallator.plugin.nativeview.common.Network.ApiResult;
import de.jallator.plugin.nativeview.common.Network.JallaTorClient;
import de.jallator.plugin.nativeview.common.fingerprintauth.FingerPrintAuthListener;
import de.jallator.plugin.nativeview.common.fingerprintauth.FingerprintAuth;
import de.jallator.plugin.nativeview.models.LoginInfo;
import de.jallator.plugin.nativeview.views.Onboarding.OnboardingView;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginHelperView extends OnboardingView {

    /**
     * Null when construction failed, so every use checks for null first.
     */
    public FingerprintAuth mFingerprintAuth;
    public String mEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init FingerprintAuth
        try {
            // The key name identifies the stored credential entry. Any exception is swallowed,
            // leaving the field null.
            mFingerprintAuth = new FingerprintAuth(getActivity(), new FingerprintListener(), "jallaTorFPAKeyUserCredentials");
        }
        catch (Exception e) {

        }
    }


    private class FingerprintListener implements FingerPrintAuthListener {

        @Override
        public void onEncrypt(boolean isSuccess, String message) {

        }

        @Override
        public void onError(String error) {

        }

        @Override
        public void onDecrypt(boolean isAuthenticated, String message) {
            if (isAuthenticated) {
                try {
                    String[] cryptRes = message.split(Pattern.quote("| |"), 2);

                    final String email = cryptRes[0];
                    final String password = cryptRes[1];
                    // mEmail is set so that later actions such as a password reset refer to the
                    // account that was unlocked.
                    mEmail = email;

                    // Call email login
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // false because these credentials already came from the
                                // fingerprint store and need not be saved again.
                                initEmailLogin(email, password, false);
                            }
                            catch (ApiError error) {
                                handleErrorResponse(error);
                            }
                            catch (Exception e) {
                                handleErrorResponse(new ApiError(0, e.getMessage()));
                            }
                        }
                    }).start();

                    // Opened on the calling thread right after the worker starts.
                    openProgressDialog(getString(R.string.label_loading), "", false);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCancel() {

        }
    }


    public void initEmailLogin(final String email, final String password, boolean isRegisterFingerprint) throws ApiError, Exception {
        JallaTorClient jallaTorClient = new JallaTorClient(getActivity());
        LoginInfo info = jallaTorClient.checkEmail(email);
        // The server's answer for the email decides between the migration path and a normal login.
        boolean requiresMigration = info.isRequiresMigration();

        if (requiresMigration) {
            closeChildView();

            final String sessionId = jallaTorClient.getMigrationSessionId(email, password);

            // A null session id opens nothing and raises no error; the method simply returns.
            if (sessionId != null) {
                // Posted to the UI thread because this method runs on a worker thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openMigrationView(email, password, sessionId);
                    }
                });
            }
        }
        else {
            sendLoginData(email, password, isRegisterFingerprint);
        }
    }

    public void sendLoginData(String email, String password, boolean isRegisterFingerprint) throws ApiError, Exception {
        JallaTorClient jallaTorClient = new JallaTorClient(getActivity());
        ApiResult apiResult = jallaTorClient.sendLogInRequest(email, password);
        // The reply is parsed before anything is sent. A missing field throws before the plugin
        // result or the preferences are written.
        JSONObject jsonObject = parseUserInfo(apiResult.getData(), password);
        sendPluginResult(jsonObject, true);

        // Save credentials for fingerprint auth
        if (mFingerprintAuth != null && mFingerprintAuth.isFingerprintAuthAvailable() && isRegisterFingerprint) {
            // First delete old configuration
            mFingerprintAuth.deleteConfiguration();

            // Then save user credentials
            mFingerprintAuth.saveUserCredentials(email + "| |" + password, getString(R.string.label_fingerprint_registration_title));
        }
    }

    public JSONObject parseUserInfo(String jsonData, String password) throws Exception {

        try {
            JSONObject jsonObject = new JSONObject(jsonData);

            // getString throws JSONException when a key is missing, so all five fields must be
            // present.
            String email = jsonObject.getString("email");
            String userId = jsonObject.getString("id");
            String accountType = jsonObject.getString("accountType");
            String sessionId = jsonObject.getString("sessionId");
            String syncSessionId = jsonObject.getString("syncSessionId");

            // Build login obj
            JSONObject resultObj = new JSONObject();
            resultObj.put("userId", userId);
            resultObj.put("email", email);
            resultObj.put("accountType", accountType);
            resultObj.put("sessionId", sessionId);
            resultObj.put("syncSessionId", syncSessionId);
            resultObj.put("password", password);
            resultObj.put("tag", "loginSuccess");

            // Save login info
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("loginInfo_userId", userId);
            editor.putString("loginInfo_email", email);
            editor.putString("loginInfo_accountType", accountType);
            editor.putString("loginInfo_sessionId", sessionId);
            editor.putString("loginInfo_syncSessionId", syncSessionId);
            editor.putString("loginInfo_password", password);
            // commit writes synchronously; its boolean result is not checked.
            editor.commit();

            return resultObj;
        }
        catch (Exception e) {
            // The exception is rethrown unchanged, so callers see the original type and message.
            throw e;
        }
    }

}
