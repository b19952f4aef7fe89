/*
 * Password step of the email login. The email comes from the fragment arguments and is shown in a
 * label. The next button is enabled only while the password field has text, and the Enter key or
 * that button starts the login. The login runs on a worker thread through the inherited
 * initEmailLogin; the inputs are disabled meanwhile and re-enabled on failure. The reply arrives
 * in onMessage, where a successful initSuccess copies activeRoomId into args before the view
 * closes. A forgot-password dialog sends a reset request for the same email in the background,
 * then deletes saved fingerprint credentials. Back opens the login landing view instead of
 * closing.
 */
package de.jallator.plugin.nativeview.views.Onboarding.Login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.common.Network.ApiError;
import de.jallator.plugin.nativeview.common.Network.JallaTorClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalLoginView extends LoginHelperView {

    private final String TAG = getClass().getSimpleName();
    private Button btnNext;
    private Button btnPasswordForgot;
    private TextView tvEmail;
    private EditText etPassword;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // mEmail is inherited from LoginHelperView. If the argument is missing it stays as it
            // was, and the label keeps its layout text.
            mEmail = bundle.getString("email");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.local_login_view, container);

        btnNext = (Button) view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new ActionListener());

        btnPasswordForgot = (Button) view.findViewById(R.id.btn_password_forgot);
        btnPasswordForgot.setOnClickListener(new ActionListener());

        tvEmail = (TextView) view.findViewById(R.id.tv_email);

        if (mEmail != null) {
            tvEmail.setText(mEmail);
        }

        etPassword = (EditText) view.findViewById(R.id.et_password);
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Any edit clears an error set earlier by initLogin.
                etPassword.setError(null);

                // The button state follows the field, but initLogin still checks the length
                // because the Enter key bypasses the button.
                if (s.length() > 0) {
                    btnNext.setEnabled(true);
                }
                else {
                    btnNext.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is consumed. Returning true stops further handling,
                // while ACTION_UP and other keys return false and get default processing.
                boolean ret = false;
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    initLogin();
                    ret = true;
                }
                return ret;
            }
        });

        // Focus moves to the password field and the soft keyboard is forced open so the user can
        // type right away.
        etPassword.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A Dialog subclass is returned so that back can be overridden. Back never dismisses this
        // fragment directly; it opens the landing view.
        return new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                // Open the login landing view
                openLoginLandingView(true);
            }
        };
    }

    @Override
    public void onMessage(JSONArray msg) throws JSONException {

        if (msg.length() > 0) {

            JSONObject object = msg.getJSONObject(0);

            // Inputs are re-enabled whether initSuccess is true or false, so a failed login lets
            // the user try again.
            if (object.has("initSuccess")) {

                // Enable inputs
                enableInputs(true);

                // Get "initSuccess" object:
                boolean initSuccess = object.getBoolean("initSuccess");

                if (initSuccess) {
                    // Get room id
                    if (object.has("activeRoomId")) {
                        String activeRoomId = object.getString("activeRoomId");

                        // Modify args to set activeRoomId
                        if (args != null && args.length() > 1) {
                            JSONArray arr = args.getJSONArray(1);
                            JSONObject obj = arr.getJSONObject(0);

                            obj.put("activeRoomId", activeRoomId);
                        }
                    }

                    // Close this view
                    closeNativeView();
                }
            }
        }
    }

    /**
     * Runs on a worker thread started by the dialog button. Client errors arrive as ApiError. Any
     * other exception is wrapped as an ApiError with code 0 and its message.
     */
    private void sendPasswordResetRequest() {
        try {
            JallaTorClient jallaTorClient = new JallaTorClient(getActivity());
            jallaTorClient.sendPasswordResetRequest(mEmail);

            // Remove saved fingerprint configuration
            if (mFingerprintAuth != null && mFingerprintAuth.isFingerprintAuthAvailable()) {
                mFingerprintAuth.deleteConfiguration();
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Open success dialog
                    String title = getString(R.string.label_done);

                    String message = getString(R.string.label_password_reset_success_message);
                    // String.format puts mEmail into the placeholder of the localized text, as in
                    // the prompt dialog below.
                    message = String.format(message, mEmail);
                    showDialog(title, message);
                }
            });
        }
        catch (ApiError error) {
            handleErrorResponse(error);
        }
        catch (Exception e) {
            handleErrorResponse(new ApiError(0, e.getMessage()));
        }
    }

    public void showDialogForgotPassword() {
        // setup the alert builder
        String title = getString(R.string.label_password_reset_title);

        String message = getString(R.string.label_password_reset_message);
        message = String.format(message, mEmail);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);

        // This empty listener only makes the builder create the button. The real handler is
        // attached after show.
        dialogBuilder.setPositiveButton(R.string.label_password_reset, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        dialogBuilder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = dialogBuilder.create();

        // show it
        dialog.show();

        // Override the positive button handler after the dialog is shown
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request runs on its own thread, and the dialog closes at once without
                // waiting for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendPasswordResetRequest();
                    }
                }).start();

                dialog.dismiss();
            }
        });
    }

    /**
     * Called from worker threads, so the change is posted to the UI thread. If the fragment is
     * detached, getActivity() returns null and the resulting exception is printed and swallowed.
     */
    private void enableInputs(final boolean isEnable) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnNext.setEnabled(isEnable);
                    etPassword.setEnabled(isEnable);
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initLogin() {

        etPassword.setError(null);
        final String password = etPassword.getText().toString();

        // An empty password sets a field error and starts no thread.
        if (password.length() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Disable input fields
                        enableInputs(false);

                        // Call email login
                        initEmailLogin(mEmail, password, true);
                    }
                    catch (ApiError error) {
                        enableInputs(true);
                        handleErrorResponse(error);
                    }
                    catch (Exception e) {
                        enableInputs(true);
                        handleErrorResponse(new ApiError(0, e.getMessage()));
                    }
                }
            }).start();

            // The progress dialog is opened on the UI thread right after the worker starts.
            openProgressDialog(getString(R.string.label_loading), "", false);
        }
        else {
            etPassword.setError(getString(R.string.error_password));
        }
    }

    private class ActionListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Clicks are dispatched by comparing the view with the button fields set in
            // onCreateView.
            if (v == btnNext) {
                initLogin();
            }
            else if (v == btnPasswordForgot) {
                showDialogForgotPassword();
            }
        }
    }
}
