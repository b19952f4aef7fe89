/*
 * Abstract dialog base that logs a service account in or out with an email and password form. On
 * every resume it asks for the login state with requestData. The requestDataResponse rebuilds
 * mDosRegistryModel and sets mIsLoggedIn, and updateViews on the UI thread then shows either the
 * login or the logout panel. Login and logout disable the inputs and call setupConnector with
 * "login", carrying email and password, or "logout", carrying an empty object. A setupResponse
 * enables the inputs again and either closes the dialog or shows its error.
 */
package de.jallator.plugin.nativeview.views.SetupBoxes;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.core.model.DosRegistryModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoginServiceSetupBoxView extends SetupBoxView {

    /**
     * Filled lazily with the app logo by updateViews when nothing was set through setLogo.
     */
    private Drawable mLogo;
    /**
     * Optional prefill values; updateViews copies each into its input only when it is non-null.
     */
    private String mUsername;
    private String mPassword;
    /**
     * Changes only when a requestDataResponse carries isLoggedIn; otherwise the previous value,
     * false at first, decides the visible panel.
     */
    private boolean mIsLoggedIn;

    // views
    private ImageView ivLogo;
    private EditText etInput1;
    private EditText etInput2;
    private TextView tvTitle;
    private TextView tvDescription;
    private Button btnLogin;
    private Button btnLogout;
    private LinearLayout llLoginPanel;
    private LinearLayout llLogoutPanel;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_service_setupbox_view, container);

        ivLogo = (ImageView)view.findViewById(R.id.iv_icon);
        tvTitle = (TextView) view.findViewById(R.id.toolbar_title);
        tvDescription = (TextView) view.findViewById(R.id.tv_description);
        etInput1 = (EditText)view.findViewById(R.id.et_input_1);
        etInput2 = (EditText)view.findViewById(R.id.et_input_2);
        btnLogin = (Button)view.findViewById(R.id.btn_login);
        // Both buttons share the ActionListener class, which compares the clicked view with
        // btnLogin and btnLogout.
        btnLogin.setOnClickListener(new ActionListener());
        btnLogout = (Button)view.findViewById(R.id.btn_logout);
        btnLogout.setOnClickListener(new ActionListener());
        llLoginPanel = (LinearLayout)view.findViewById(R.id.ll_login_panel);
        llLogoutPanel = (LinearLayout)view.findViewById(R.id.ll_logout_panel);

        ImageButton toolbarButton = (ImageButton)view.findViewById(R.id.toolbar_button_left);
        // The left toolbar button serves as a back arrow that only closes the dialog.
        toolbarButton.setImageDrawable(getResources().getDrawable(R.drawable.back_arrow_24dp));
        toolbarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Sent on every resume, so the panels follow the current login state; a JSONException
            // is only printed, and nothing is sent.
            requestData("isLoggedIn", mDosRegistryModel.toJSONObject(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(JSONArray msg) throws JSONException {
        // Only the first array element is checked; a message with neither key goes to the parent
        // handler.
        JSONObject object = msg.getJSONObject(0);
        if (object.has("requestDataResponse")) {
            parseDataResponse(object.getJSONObject("requestDataResponse"));
        }
        else if (object.has("setupResponse")) {
            handleSetupResponse(object.getJSONObject("setupResponse"));
        }
        else {
            super.onMessage(msg);
        }
    }

    private void handleSetupResponse(JSONObject jsonObject) throws JSONException {
        // Inputs are enabled before branching, so the user can retry after an error; without an
        // error the dialog closes.
        enableInputs(true);
        if (jsonObject.has("error")) {
            showErrorMessage(getString(R.string.label_error), jsonObject.getString("error"));
        }
        else {
            dismiss();
        }
    }

    private void enableInputs(final boolean isEnable) {
        try {
            // Posted to the UI thread so it works from any caller's thread; a failure such as
            // having no attached activity is only printed.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnLogin.setEnabled(isEnable);
                    btnLogout.setEnabled(isEnable);
                    etInput1.setEnabled(isEnable);
                    etInput2.setEnabled(isEnable);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseDataResponse(JSONObject object) {
        try {
            JSONObject dosInfo = object.getJSONObject("dosInfo");
            // The model is rebuilt from the response's dosInfo, so later login and logout calls
            // send this version.
            mDosRegistryModel = new DosRegistryModel(dosInfo);

            // If the data object is missing, getJSONObject throws, and the catch skips both the
            // state change and updateViews.
            JSONObject data = object.getJSONObject("data");

            if (data != null && data.has("isLoggedIn")) {
                mIsLoggedIn = data.getBoolean("isLoggedIn");
            }

            // updateViews changes views, so it is posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateViews();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateViews() {
        if (mDosRegistryModel != null) {
            // The title falls back to "Service" when the model has no name.
            String s = mDosRegistryModel.getName() != null ? mDosRegistryModel.getName() : "Service";
            tvTitle.setText(s);
            tvDescription.setText("");
        }
        // Exactly one panel is visible: logout when logged in, login otherwise.
        if (mIsLoggedIn) {
            llLoginPanel.setVisibility(View.GONE);
            llLogoutPanel.setVisibility(View.VISIBLE);
        }
        else {
            llLoginPanel.setVisibility(View.VISIBLE);
            llLogoutPanel.setVisibility(View.GONE);
        }
        if (mLogo == null) {
            mLogo = getResources().getDrawable(R.drawable.jallator_logo);
        }
        ivLogo.setImageDrawable(mLogo);

        if (mUsername != null) {
            etInput1.setText(mUsername);
        }
        if (mPassword != null) {
            etInput2.setText(mPassword);
        }
    }

    private void initSetup() {
        // Clears earlier error marks so that only the current check can mark a field.
        etInput1.setError(null);
        etInput2.setError(null);

        String email = etInput1.getText().toString();
        String password = etInput2.getText().toString();

        // Only the email is required; an empty password is still sent.
        if (email.isEmpty()) {
            etInput1.setError(getString(R.string.label_error));
        }
        else {
            // Inputs stay disabled until a setupResponse is handled.
            enableInputs(false);
            try {
                // The credentials go to the connector as {"email": ..., "password": ...}; this
                // class makes no HTTP call itself.
                JSONObject setupInfo = new JSONObject();
                setupInfo.put("email", email);
                setupInfo.put("password", password);
                setupConnector("login", mDosRegistryModel.toJSONObject(), setupInfo);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void logoutService() {
        enableInputs(false);
        try {
            JSONObject setupInfo = new JSONObject();
            // Logout sends an empty setupInfo; only the serialised model identifies the account.
            setupConnector("logout", mDosRegistryModel.toJSONObject(), setupInfo);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * The setters only store values, which reach the views on the next updateViews, after a
     * requestDataResponse.
     */
    public void setLogo(Drawable logo) {
        mLogo = logo;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    private class ActionListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v == btnLogin) {
                // Both actions run directly on the UI thread, since neither blocks here.
                initSetup();
            }
            else if (v == btnLogout) {
                logoutService();
            }
        }
    }

}
