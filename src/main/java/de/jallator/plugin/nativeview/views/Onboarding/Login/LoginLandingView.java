/*
 * Runs the first login screen, which offers email, Google, Facebook and, when the device supports
 * it, fingerprint sign-in. Google results come back through onActivityResult. Facebook results
 * come back through its registered callback. Each provider's token and email go to sendToken on a
 * new thread, which looks up the email, posts the token to the backend and passes the parsed user
 * info to sendPluginResult. The email path instead looks up the address and opens the login view
 * or the signup view. When onMessage later receives initSuccess true, isExistingUser decides
 * whether the native view closes or network selection opens.
 */
package de.jallator.plugin.nativeview.views.Onboarding.Login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.common.Network.ApiError;
import de.jallator.plugin.nativeview.common.Network.ApiResult;
import de.jallator.plugin.nativeview.common.Network.JallaTorClient;
import de.jallator.plugin.nativeview.models.LoginInfo;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Initial login landing screen for selecting the user login using the common
 * login methods
 */
public class LoginLandingView extends LoginHelperView {

    private LinearLayout llButtonContainer;
    private Button btnNext;
    private Button btnSkip;
    private Button btnLoginGoogle;
    private Button btnLoginFacebook;
    private Button btnLoginFingerprint;
    private EditText etEmail;
    private TextView tvOr;
    /**
     * Created in initFacebookSignInCredentials during onCreateView. onActivityResult forwards
     * every result to it without a null check, so it must exist before any activity result
     * arrives.
     */
    private CallbackManager mCallbackManager;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code that tags the Google sign-in intent, so onActivityResult can tell that result
     * apart from any other.
     */
    final int RC_GOOGLE_SIGN_IN = 801;
    private final String TAG = getClass().getSimpleName();
    /**
     * Written by sendToken from the email lookup and by signInFingerprint before verification.
     * onInitSuccess reads it later to choose between closing the native view and opening network
     * selection.
     */
    private boolean isExistingUser = false;
    /**
     * Cached result of isFingerprintConfigured, so validateEmailInput restores the fingerprint
     * button only when it was offered in the first place.
     */
    private boolean mFingerprintConfigured = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the override is already in place when the base class's
        // onCreate runs.
        mThemeOverride = R.style.jallaTorThemeWelcomeNoAnim;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_landing_view, container);

        llButtonContainer = (LinearLayout) view.findViewById(R.id.ll_button_container);
        tvOr = (TextView) view.findViewById(R.id.tv_or);
        btnLoginGoogle = (Button) view.findViewById(R.id.btn_login_google);
        // Each button gets its own ActionListener. The listener holds no state and dispatches by
        // comparing the clicked view with the fields, so one shared instance would behave the
        // same.
        btnLoginGoogle.setOnClickListener(new ActionListener());
        btnLoginFacebook = (Button) view.findViewById(R.id.btn_login_facebook);
        btnLoginFacebook.setOnClickListener(new ActionListener());
        btnSkip = (Button) view.findViewById(R.id.btn_skip);
        btnSkip.setOnClickListener(new ActionListener());
        btnNext = (Button) view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new ActionListener());

        // Check Fingerprint availability
        mFingerprintConfigured = isFingerprintConfigured();
        btnLoginFingerprint = (Button) view.findViewById(R.id.btn_login_fingerprint);
        btnLoginFingerprint.setOnClickListener(new ActionListener());
        // GONE rather than INVISIBLE, so the button takes no space when fingerprint login is
        // unavailable.
        if (mFingerprintConfigured) {
            btnLoginFingerprint.setVisibility(View.VISIBLE);
        } else {
            btnLoginFingerprint.setVisibility(View.GONE);
        }
        etEmail = (EditText) view.findViewById(R.id.et_email);
        etEmail.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN of Enter is handled, so one key press starts initEmailLogin
                // once rather than on both down and up. Returning true consumes the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    initEmailLogin();
                    return true;
                }
                return false;
            }
        });

        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke with showError false. The buttons swap as soon as the
                // text becomes a valid address, but no error appears while the user is still
                // typing.
                validateEmailInput(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Both providers are set up on each view creation. mCallbackManager must be ready before
        // onActivityResult can run.
        initGoogleSignInCredentials();
        initFacebookSignInCredentials();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook callback manager first, whatever the request code. The
        // branch below then handles only the Google request code.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }
    }

    @Override
    public void onMessage(JSONArray msg) throws JSONException {
        // Init auth controller was successful
        if (msg.length() > 0) {
            // Only the first element of msg is inspected. An empty array, a missing initSuccess or
            // initSuccess false all leave the screen as it is.
            JSONObject object = msg.getJSONObject(0);
            if (object.has("initSuccess")) {
                boolean initSuccess = object.getBoolean("initSuccess");
                if (initSuccess) {
                    if (object.has("activeRoomId")) {
                        String activeRoomId = object.getString("activeRoomId");
                        // Update activeRoomId in the cached args
                        if (args != null && args.length() > 1) {
                            // Expects a JSON array at index 1 of args whose first object receives
                            // activeRoomId. If args is null or has fewer than two entries, the
                            // room id is dropped. A wrong type or an empty array there throws
                            // JSONException out of onMessage.
                            JSONArray jsonArray = args.getJSONArray(1);
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            jsonObject.put("activeRoomId", activeRoomId);
                        }
                    }
                    onInitSuccess();
                }
            }
        }
    }

    private void onInitSuccess() {
        // isExistingUser true (known email, or fingerprint started) closes the whole native view.
        // Otherwise the child view closes and network selection opens.
        if (isExistingUser) {
            closeNativeView();
        } else {
            closeChildView();
            openNetworkSelectionView(true);
        }
    }

    /**
     * This is called from worker threads, so the UI changes are posted to the UI thread. The
     * catch covers getActivity() returning null once the view is detached.
     */
    private void enableInputs(final boolean isEnable) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnNext.setEnabled(isEnable);
                    btnLoginFacebook.setEnabled(isEnable);
                    btnLoginGoogle.setEnabled(isEnable);
                    btnLoginFingerprint.setEnabled(isEnable);
                    btnSkip.setEnabled(isEnable);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void validateEmailInput(boolean showError) {
        // The error is cleared first so an old message disappears as soon as the text changes.
        etEmail.setError(null);
        String email = etEmail.getText().toString().trim();
        if (isValidEmail(email)) {
            // Switched to INVISIBLE only if it was shown. A GONE button stays GONE and does not
            // gain an empty slot.
            if (btnLoginFingerprint.getVisibility() == View.VISIBLE) {
                btnLoginFingerprint.setVisibility(View.INVISIBLE);
            }
            btnLoginFacebook.setVisibility(View.INVISIBLE);
            btnLoginGoogle.setVisibility(View.GONE);
            tvOr.setVisibility(View.INVISIBLE);
            btnNext.setVisibility(View.VISIBLE);
        } else {
            // Restored only if fingerprint login was found configured in onCreateView.
            if (mFingerprintConfigured) {
                btnLoginFingerprint.setVisibility(View.VISIBLE);
            }
            btnLoginFacebook.setVisibility(View.VISIBLE);
            btnLoginGoogle.setVisibility(View.VISIBLE);
            tvOr.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.GONE);
            if (!email.isEmpty() && showError) {
                etEmail.setError(getString(R.string.error_email_invalid));
            }
        }
    }

    private boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Makes blocking network calls, so it runs on a worker thread. The email lookup sets
     * isExistingUser before the token is posted to path, such as "session/google" or
     * "session/facebook". An ApiError goes to handleErrorResponse unchanged. Any other exception
     * is wrapped as an ApiError with code 0 and the exception's message.
     */
    private void sendToken(final String path, final String token, final String email) {
        try {
            // Stored before any network call, so mEmail is set even when the lookup or the token
            // post fails.
            mEmail = email;
            JallaTorClient jallaTorClient = new JallaTorClient(getActivity());
            LoginInfo loginInfo = jallaTorClient.checkEmail(email);
            // If checkEmail throws, isExistingUser keeps its earlier value and the token is not
            // sent.
            isExistingUser = loginInfo.isExists();

            ApiResult apiResult = jallaTorClient.sendLoginToken(path, token);

            JSONObject resultObj = parseUserInfo(apiResult.getData(), "");
            sendPluginResult(resultObj, true);
        } catch (ApiError error) {
            handleErrorResponse(error);
        } catch (Exception e) {
            handleErrorResponse(new ApiError(0, e.getMessage()));
        }
    }

    /**
     * Requests the email and an ID token on top of the default profile scope. The ID token is what
     * handleGoogleSignInAccount later forwards as the login token.
     */
    private void initGoogleSignInCredentials() {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID")
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
    }

    private void initFacebookSignInCredentials() {
        mCallbackManager = CallbackManager.Factory.create();
        // Registers on the LoginManager singleton with a fresh callback manager each time
        // onCreateView runs.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        // The login result does not carry the email, so a Graph "me" request
                        // fetches it. Its callback then starts sendToken with the Facebook access
                        // token.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        try {
                                            // getString throws JSONException when the response has
                                            // no email field. That exception is only printed, so
                                            // no token is sent and no progress dialog opens.
                                            final String email = object.getString("email");

                                            // A new thread is started for each login, so
                                            // sendToken never runs on the UI thread.
                                            new Thread(new Runnable() {
                                                public void run() {
                                                    sendToken("session/facebook",
                                                            loginResult.getAccessToken().getToken(), email);
                                                }
                                            }).start();

                                            // Open the progress dialog while sending token
                                            openProgressDialog(getString(R.string.label_loading),
                                                    "", false);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                        Bundle parameters = new Bundle();
                        // Limits the Graph response to the email field, the only one onCompleted
                        // reads.
                        parameters.putString("fields", "email");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    // A cancelled Facebook login leaves the screen unchanged and shows no message.
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // Shows a generic Facebook failure message; the exception's details are
                        // not displayed.
                        showErrorMessage(getString(R.string.label_error),
                                getString(R.string.login_failed_facebook));
                    }
                });
    }

    private void signInGoogle() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());
        // Only when there is no cached account is the interactive sign-in started, with its result
        // delivered to onActivityResult under RC_GOOGLE_SIGN_IN.
        if (account == null) {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
        } else {
            // User is already logged in. Just refresh the id token to check
            // whether the access token is still valid
            refreshGoogleIdToken();
        }
    }

    /**
     * Shared endpoint for both the interactive and the silent Google paths. A null account, which
     * includes any ApiException from the task, shows the Google failure message.
     */
    private void handleGoogleSignInAccount(GoogleSignInAccount account) {
        if (account != null) {
            final String idToken = account.getIdToken();
            final String email = account.getEmail();

            // The thread is started first and the progress dialog opened right after, on the
            // calling thread.
            new Thread(new Runnable() {
                public void run() {
                    sendToken("session/google", idToken, email);
                }
            }).start();

            // Open the progress dialog while sending token
            openProgressDialog(getString(R.string.label_loading),
                    "", false);
        } else {
            // Error: Could not fetch the user credential
            showErrorMessage(getString(R.string.label_error),
                    getString(R.string.login_failed_google));
        }
    }

    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a failed task's ApiException, which is turned into a null
            // account. Exceptions of other types are not caught here.
            final GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            handleGoogleSignInAccount(account);
        } catch (ApiException e) {
            handleGoogleSignInAccount(null);
        }
    }

    private void refreshGoogleIdToken() {
        // silentSignIn returns a fresh ID token for the cached account. Because the listener is
        // scoped to the activity, the Tasks API drops it when that activity stops.
        mGoogleSignInClient.silentSignIn()
                .addOnCompleteListener(getActivity(), new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        handleGoogleSignInResult(task);
                    }
                });

    }

    private void signInFingerprint() {
        if (mFingerprintAuth != null) {
            // Set before verification starts, so a later initSuccess closes the native view
            // instead of opening network selection. Nothing happens when mFingerprintAuth is null.
            isExistingUser = true;
            mFingerprintAuth.verifyUser(getString(R.string.label_fingerprint_to_authenticate_title));
        }
    }

    /**
     * Returns true only if mFingerprintAuth exists, reports the hardware as available and reports
     * a configured fingerprint. Any failed step yields false.
     */
    private boolean isFingerprintConfigured() {
        boolean isConfigured = false;
        if (mFingerprintAuth != null) {
            if (mFingerprintAuth.isFingerprintAuthAvailable()) {
                isConfigured = mFingerprintAuth.isFingerprintConfigured();
            }
        }
        return isConfigured;
    }

    /**
     * Unlike validateEmailInput, shows the error even for empty text. For a valid address, a
     * worker thread disables the inputs, looks up the address and opens the login view for a known
     * account or the signup view otherwise. Inputs are re-enabled only on ApiError; on both
     * success paths they stay disabled.
     */
    private void initEmailLogin() {
        final String email = etEmail.getText().toString().trim();
        if (isValidEmail(email)) {
            new Thread(new Runnable() {
                public void run() {
                    enableInputs(false);
                    JallaTorClient jallaTorClient = new JallaTorClient(getActivity());
                    try {
                        LoginInfo loginInfo = jallaTorClient.checkEmail(email);
                        if (loginInfo.isExists()) {
                            openLoginView(email);
                        } else {
                            openSignupView(email);
                        }
                    } catch (ApiError error) {
                        enableInputs(true);
                        handleErrorResponse(error);
                    }
                }
            }).start();
        } else {
            etEmail.setError(getString(R.string.error_email_invalid));
        }
    }

    /**
     * To handle clicks on UI buttons
     */
    private class ActionListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Dispatches by identity against the button fields, so it works only for the views
            // found in onCreateView.
            if (v == btnLoginGoogle) {
                signInGoogle();
            } else if (v == btnLoginFacebook) {
                // Asks only for the email read permission. The outcome reaches the callback
                // registered in initFacebookSignInCredentials via onActivityResult.
                LoginManager.getInstance().logInWithReadPermissions(LoginLandingView.this, Arrays.asList("email"));
            } else if (v == btnSkip) {
                // Skip has no action
            } else if (v == btnNext) {
                initEmailLogin();
            } else if (v == btnLoginFingerprint) {
                signInFingerprint();
            }
        }
    }

}
