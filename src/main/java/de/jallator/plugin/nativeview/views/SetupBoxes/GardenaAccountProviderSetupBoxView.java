/*
 * Shows a dialog with an email and password form that logs an account in or out. onResume asks for
 * the login state with requestData. The requestDataResponse replaces mDosRegistryModel and sets
 * mIsLoggedIn, and updateViews then shows either the login or the logout panel on the UI thread. A
 * login click posts the credentials over HTTP on a background thread, stores the returned token,
 * user_id and refresh_token in the model's misc description, and passes them to setupConnector as
 * "login". Login and logout both disable the inputs; a setupResponse enables them again and either
 * closes the dialog or shows its error.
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
import de.jallator.plugin.nativeview.common.Network.ApiError;
import de.jallator.plugin.nativeview.common.Network.ApiResult;
import de.jallator.plugin.nativeview.common.Network.HttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GardenaAccountProviderSetupBoxView extends SetupBoxView {

    /**
     * Logo shown by updateViews; when it is null, the app logo is loaded on the first update and
     * kept here.
     */
    private Drawable mLogo;
    /**
     * Optional prefill values from setUsername and setPassword. updateViews copies each into its
     * input only when it is non-null, so a null leaves the field as it is.
     */
    private String mUsername;
    private String mPassword;
    /**
     * Changes only when a requestDataResponse carries isLoggedIn; otherwise the previous value,
     * false at first, decides which panel updateViews shows.
     */
    private boolean mIsLoggedIn;
    /**
     * Endpoint for the login POST made directly from initSetup rather than through the connector.
     */
    private String loginUrl = "https://smart.gardena.com/sg-1/sessions";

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
        View view = inflater.inflate(R.layout.gardena_setupbox_view, container);

        ivLogo = (ImageView)view.findViewById(R.id.iv_icon);
        tvTitle = (TextView) view.findViewById(R.id.toolbar_title);
        tvDescription = (TextView) view.findViewById(R.id.tv_description);
        etInput1 = (EditText)view.findViewById(R.id.et_input_1);
        etInput2 = (EditText)view.findViewById(R.id.et_input_2);
        btnLogin = (Button)view.findViewById(R.id.btn_login);
        // Both buttons share the ActionListener class, which tells them apart by comparing the
        // clicked view with btnLogin and btnLogout, so these fields must be set before any click.
        btnLogin.setOnClickListener(new ActionListener());
        btnLogout = (Button)view.findViewById(R.id.btn_logout);
        btnLogout.setOnClickListener(new ActionListener());
        llLoginPanel = (LinearLayout)view.findViewById(R.id.ll_login_panel);
        llLogoutPanel = (LinearLayout)view.findViewById(R.id.ll_logout_panel);

        ImageButton toolbarButton = (ImageButton)view.findViewById(R.id.toolbar_button_left);
        // The left toolbar button serves as a back arrow that only closes the dialog and sends
        // nothing.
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
            // Asks for the login state on every resume, and the answer is read in onMessage. A
            // JSONException from serialising the model is only printed, and no request is sent.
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
        // The change is posted to the UI thread because initSetup calls this from its background
        // thread; a failure such as having no attached activity is only printed.
        try {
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
            // The model is rebuilt from the dosInfo in the response, so later login and logout
            // calls send this version.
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
        // The title falls back to "Service" when the model has no name, and the description is
        // cleared.
        if (mDosRegistryModel != null) {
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

    /**
     * Runs on a background thread started by the login button because it makes a blocking HTTP
     * call. An empty email only marks the field, on the UI thread, and sends nothing; an empty
     * password is still sent.
     */
    private void initSetup() {
        String email = etInput1.getText().toString();
        String password = etInput2.getText().toString();

        if (email.isEmpty()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    etInput1.setError(getString(R.string.label_error));
                }
            });
        }
        else {
            // Inputs are disabled before the blocking call. Only a handled setupResponse or the
            // catch below enables them again.
            enableInputs(false);
            try {
                // The request body has the form {"sessions": {"email": ..., "password": ...}}.
                JSONObject sessions = new JSONObject();
                sessions.put("email",email);
                sessions.put("password",password);

                JSONObject requestBody = new JSONObject();
                requestBody.put("sessions",sessions);

                HttpClient httpClient = new HttpClient();
                ApiResult apiResult = httpClient.sendRequest(loginUrl, "POST", requestBody);
                // The reply body must hold a sessions object with token, user_id and refresh_token
                // strings; a missing key throws JSONException.
                JSONObject resSession = new JSONObject(apiResult.getData()).getJSONObject("sessions");

                // The same three values go to setupInfo for the connector call and into the model,
                // so the serialised model sent with the call already carries them.
                JSONObject setupInfo = new JSONObject();
                setupInfo.put("token", resSession.getString("token"));
                setupInfo.put("user_id", resSession.getString("user_id"));
                setupInfo.put("refresh_token", resSession.getString("refresh_token"));

                // If there is no misc description, an empty object is used. An existing one keeps
                // its other keys, and these three are overwritten.
                JSONObject miscDescription = mDosRegistryModel.getMiscDescription();
                if(miscDescription == null) {
                    miscDescription = new JSONObject();
                }
                miscDescription.put("token", resSession.getString("token"));
                miscDescription.put("user_id", resSession.getString("user_id"));
                miscDescription.put("refresh_token", resSession.getString("refresh_token"));

                mDosRegistryModel.setMiscDescription(miscDescription);

                // Inputs stay disabled until a setupResponse is handled.
                setupConnector("login", mDosRegistryModel.toJSONObject(), setupInfo);

            } catch (JSONException | ApiError e) {
                // A failed login or an answer without the session's fields is shown, and the
                // inputs can be used again.
                enableInputs(true);
                showErrorMessage(getString(R.string.label_error), e.getMessage());
            }
        }
    }

    private void logoutService() {
        // Logout sends an empty setupInfo; only the serialised model identifies what is logged
        // out.
        enableInputs(false);
        try {
            JSONObject setupInfo = new JSONObject();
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

                // Each login click starts a new thread so the network call stays off the UI
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        initSetup();
                    }
                }).start();
            }
            else if (v == btnLogout) {
                // Logout stays on the UI thread because it makes no HTTP call itself.
                logoutService();
            }
        }
    }

}
