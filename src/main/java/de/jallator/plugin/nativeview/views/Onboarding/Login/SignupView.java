/*
 * Collects a password for the email passed in the fragment arguments. Sign up is enabled only when
 * both checkboxes are ticked and the password is non-empty and typed identically twice. Both
 * password fields and both checkboxes feed updateButtonStatus, and each keystroke also refreshes
 * the strength and match labels. Sign up runs sendSignUpCredentials on a new thread, which
 * registers the account and then logs in through sendLoginData. When onMessage sees initSuccess
 * true, the view closes and network selection opens. Back returns to the login landing view.
 */
package de.jallator.plugin.nativeview.views.Onboarding.Login;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.common.Network.ApiError;
import de.jallator.plugin.nativeview.common.Network.JallaTorClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupView extends LoginHelperView {

    private Button btnSignup;
    private CheckBox cbPrivacy;
    private CheckBox cbAGB;
    private EditText etPassword;
    private EditText etPasswordRepeat;
    private TextView tvPrivacy;
    private TextView tvAGB;
    private TextView tvEmail;
    private TextView tvPasswordStrength;
    private TextView tvPasswordMatch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Read from the "email" argument. With no arguments mEmail keeps its previous value,
            // and a null email leaves tvEmail showing its layout text.
            mEmail = bundle.getString("email");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signup_view, container);
        btnSignup = (Button) view.findViewById(R.id.btn_signup);
        btnSignup.setOnClickListener(new ActionListener());

        tvEmail = (TextView) view.findViewById(R.id.tv_email);
        if (mEmail != null) {
            tvEmail.setText(mEmail);
        }

        cbPrivacy = (CheckBox) view.findViewById(R.id.cb_privacy);
        cbAGB = (CheckBox) view.findViewById(R.id.cb_agb);
        // Either checkbox re-runs the full enable check, because the button needs both boxes plus
        // a matching password.
        cbPrivacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateButtonStatus();
            }
        });
        cbAGB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateButtonStatus();
            }
        });

        etPassword = (EditText) view.findViewById(R.id.et_password);
        etPasswordRepeat = (EditText) view.findViewById(R.id.et_password_repeat);
        tvPasswordStrength = (TextView) view.findViewById(R.id.tv_password_strength);
        tvPasswordMatch = (TextView) view.findViewById(R.id.tv_password_match);

        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both password fields call the same validation, since the match label and the
                // button state depend on both fields.
                validatePasswordInput();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etPasswordRepeat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validatePasswordInput();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tvPrivacy = (TextView) view.findViewById(R.id.tv_privacy);
        // Links each occurrence of the span string inside the label text to the privacy URL. If
        // the string does not occur, the label stays plain.
        createHyperlink(tvPrivacy, getString(R.string.label_tos_privacy_span),
                getString(R.string.url_privacy));

        tvAGB = (TextView) view.findViewById(R.id.tv_agb);
        createHyperlink(tvAGB, getString(R.string.label_tos_agb_span),
                getString(R.string.url_terms_conditions));

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A custom dialog catches Back and returns to the landing view instead of simply
        // dismissing this one.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                openLoginLandingView(true);
            }
        };
    }

    @Override
    public void onMessage(JSONArray msg) throws JSONException {
        // Init auth controller was successful
        if (msg.length() > 0) {
            JSONObject object = msg.getJSONObject(0);
            if (object.has("initSuccess")) {
                // Re-enables the inputs whenever initSuccess is present, true or false, undoing
                // the disable done in sendSignUpCredentials.
                enableInputs(true);
                boolean initSuccess = object.getBoolean("initSuccess");
                if (initSuccess) {
                    if (object.has("activeRoomId")) {
                        String activeRoomId = object.getString("activeRoomId");
                        // Update activeRoomId in the cached args
                        if (args != null && args.length() > 1) {
                            // Same cached-args update as the landing view: index 1 must hold an
                            // array whose first object takes activeRoomId.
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
        // Add house network
        closeChildView();
        openNetworkSelectionView(true);
    }

    private void updateButtonStatus() {
        if (cbPrivacy.isChecked() && cbAGB.isChecked() && isPasswordValid()) {
            btnSignup.setEnabled(true);
        } else {
            btnSignup.setEnabled(false);
        }
    }

    /**
     * Requires only a non-empty password equal to the repeat. Strength is shown but not enforced,
     * so "abc" typed twice enables Sign up once both boxes are ticked.
     */
    private boolean isPasswordValid() {
        String password = etPassword.getText().toString();
        String passwordRepeat = etPasswordRepeat.getText().toString();
        return (password.length() > 0 && password.equals(passwordRepeat));
    }

    private boolean isPasswordStrong(String password) {
        // The lookaheads demand at least one uppercase letter, one digit and one lowercase letter,
        // and .{8,} demands at least eight characters. String.matches tests the whole string. For
        // example, "Passw0rd" is strong, while "password1" is weak because it has no capital.
        String pattern = "(?=.*[A-Z])(?=.*[0-9])(?=.*[a-z]).{8,}";
        return password.matches(pattern);
    }

    private void validatePasswordInput() {
        checkPasswordStrength();
        checkPasswordMatch();
        updateButtonStatus();
    }

    private void checkPasswordStrength() {
        // Cleared first so an empty password shows no label at all.
        tvPasswordStrength.setText("");
        String password = etPassword.getText().toString();
        if (!password.isEmpty()) {
            if (isPasswordStrong(password)) {
                tvPasswordStrength.setTextColor(getResources().getColor(R.color.jallator_text_hint));
                tvPasswordStrength.setText(getString(R.string.label_password_strong));
            } else {
                tvPasswordStrength.setTextColor(getResources().getColor(R.color.jallator_text_error));
                tvPasswordStrength.setText(getString(R.string.label_password_weak));
            }
        }
    }

    private void checkPasswordMatch() {

        tvPasswordMatch.setText("");
        String password = etPassword.getText().toString();
        String passwordRepeat = etPasswordRepeat.getText().toString();

        // Stays blank until the repeat field has text, so no mismatch warning appears while only
        // the first field is filled.
        if (!passwordRepeat.isEmpty()) {
            if (password.equals(passwordRepeat)) {
                tvPasswordMatch.setTextColor(getResources().getColor(R.color.jallator_text_hint));
                tvPasswordMatch.setText(getString(R.string.label_password_match));
            } else {
                tvPasswordMatch.setTextColor(getResources().getColor(R.color.jallator_text_error));
                tvPasswordMatch.setText(getString(R.string.label_password_no_match));
            }
        }
    }

    private void openUrl(String urlString) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        startActivity(browserIntent);
    }

    /**
     * To handle clicks on UI buttons
     */
    private class ActionListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v == btnSignup) {
                // The network work runs on a new thread, and the progress dialog is opened on the
                // UI thread right after the thread starts.
                new Thread(new Runnable() {
                    public void run() {
                        sendSignUpCredentials();
                    }
                }).start();

                // Open the progress dialog while sending the sign credentials
                openProgressDialog(getString(R.string.label_loading),
                        "", false);
            }
        }
    }

    /**
     * Called from the signup worker thread, so the changes are posted to the UI thread. The catch
     * covers getActivity returning null after detach.
     */
    private void enableInputs(final boolean isEnable) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnSignup.setEnabled(isEnable);
                    etPassword.setEnabled(isEnable);
                    etPasswordRepeat.setEnabled(isEnable);
                    cbPrivacy.setEnabled(isEnable);
                    cbAGB.setEnabled(isEnable);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Network API should be called from a separate non UI thread
    private void sendSignUpCredentials() {
        try {
            enableInputs(false);
            JallaTorClient jallaTorClient = new JallaTorClient(getActivity());
            jallaTorClient.sendSignUpRequest(mEmail, etPassword.getText().toString());

            // Login the user if signup credentials are successful
            sendLoginData(mEmail, etPassword.getText().toString(), true);
        } catch (ApiError error) {
            enableInputs(true);
            handleErrorResponse(error);
        } catch (Exception e) {
            // Non-API failures only re-enable the inputs and print the trace; no message is shown
            // to the user.
            enableInputs(true);
            e.printStackTrace();
        }
    }

    /**
     * Gives every occurrence of textToHighlight its own ClickableSpan that opens url. The first
     * indexOf only decides whether the loop runs: if the text is absent, no span is added. For
     * example, with text "a b a" and "a", spans cover 0–1 and 4–5, and the loop then stops because
     * searchFrom 5 reaches the length.
     */
    private void createHyperlink(TextView tv, final String textToHighlight, final String url) {
        String text = tv.getText().toString();
        int matchStart = text.indexOf(textToHighlight, 0);

        Spannable wordToSpan = new SpannableString(tv.getText());
        // The search resumes at matchStart + 1, one character after the previous match start, so
        // overlapping occurrences are also linked.
        for (int searchFrom = 0; searchFrom < text.length() && matchStart != -1; searchFrom = matchStart + 1) {
            matchStart = text.indexOf(textToHighlight, searchFrom);
            if (matchStart == -1)
                break;
            else {

                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        openUrl(url);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {// override updateDrawState
                        // Runs after the default link styling, so the missing underline and the
                        // widget colour override it.
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false); // set to false to remove underline
                        ds.setColor(getResources().getColor(R.color.jallator_widget));
                    }
                };

                // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at
                // its edges.
                wordToSpan.setSpan(clickableSpan, matchStart, matchStart + textToHighlight.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(wordToSpan, TextView.BufferType.SPANNABLE);
                // LinkMovementMethod is what makes the clickable spans respond to taps.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }
}
