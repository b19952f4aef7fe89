/*
 * Lets the user log in to or out of a service whose credentials are exchanged for OAuth 1.0a
 * tokens, then forwards the result as a setup request for the inherited device model. Each resume
 * asks for "isLoggedIn"; the answer comes back through onMessage, updates mIsLoggedIn and switches
 * between the login and logout panels. Login runs initSetup on a new thread so the OAuth call,
 * which returns the tokens directly, stays off the UI thread, while logout is sent from the click
 * itself. Both disable the inputs until a setup response re-enables them and then shows an error
 * or dismisses. Logo, username and password can be preset through setters.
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
import de.jallator.plugin.nativeview.common.oauth10a.OAuthAccessTokens;
import de.jallator.plugin.nativeview.common.oauth10a.OAuthApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OAuth1aServiceSetupBoxView extends SetupBoxView {

	/**
	 * Client whose executeOAuthProcess turns the entered email and password into consumer and
	 * access tokens.
	 */
	private OAuthApiClient oauthAPI;
	private ImageView ivLogo;
	private TextView tvTitle, tvDescription;
	private EditText etInput1, etInput2;
	private Button btnLogin, btnLogout;
	private LinearLayout llLoginPanel, llLogoutPanel;
	private Drawable mLogo;
	private String mUsername, mPassword;
	/**
	 * Last login state reported by a data response; false until one arrives.
	 */
	private boolean mIsLoggedIn;

	public OAuth1aServiceSetupBoxView(OAuthApiClient oauthClient) {
		super();
		oauthAPI = oauthClient;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.login_service_setupbox_view, container);

		ivLogo = v.findViewById(R.id.iv_icon);
		tvTitle = (TextView) v.findViewById(R.id.toolbar_title);
		tvDescription = (TextView) v.findViewById(R.id.tv_description);
		etInput1 = (EditText) v.findViewById(R.id.et_input_1);
		etInput2 = (EditText) v.findViewById(R.id.et_input_2);
		btnLogin = (Button) v.findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(new ActionListener());
		btnLogout = (Button) v.findViewById(R.id.btn_logout);
		btnLogout.setOnClickListener(new ActionListener());

		llLoginPanel = (LinearLayout) v.findViewById(R.id.ll_login_panel);
		llLogoutPanel = (LinearLayout) v.findViewById(R.id.ll_logout_panel);

		ImageButton ibLeft = (ImageButton) v.findViewById(R.id.toolbar_button_left);
		ibLeft.setImageDrawable(getResources().getDrawable(R.drawable.back_arrow_24dp));
		ibLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Panels are not toggled here; that waits for the first data response requested in
		// onResume.
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the login state is asked for again each time; mDosRegistryModel
		// must already be non-null, and a JSONException while serializing it is only printed.
		try {
			// the model
			JSONObject model = this.mDosRegistryModel.toJSONObject();

			// send a data request
			this.requestData("isLoggedIn", model, null);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMessage(JSONArray message) throws JSONException {
		// Data responses refresh the login state, setup responses end a login or logout, and any
		// other message goes to the superclass.
		JSONObject parent = message.getJSONObject(0);
		if (parent.has("requestDataResponse")) {
			this.parseDataResponse(parent.getJSONObject("requestDataResponse"));
		} else if (parent.has("setupResponse")) {
			handleSetupResponse(parent.getJSONObject("setupResponse"));
		} else {
			super.onMessage(message);
		}
	}

	private void parseDataResponse(JSONObject json) {

		try {
			// parse the dosInfo model
			JSONObject dosInfo = json.getJSONObject("dosInfo");
			// The model is replaced before "data" is read, so a missing "data" keeps the new model
			// but skips the refresh.
			mDosRegistryModel = new DosRegistryModel(dosInfo);

			// parse the data
			JSONObject data = json.getJSONObject("data");
			// If "isLoggedIn" is absent, mIsLoggedIn keeps its previous value.
			if (data != null && data.has("isLoggedIn")) {
				mIsLoggedIn = data.getBoolean("isLoggedIn");
			}

			// update the UI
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

	/**
	 * Re-enables the inputs that initSetup or logoutService disabled, then shows the "error" text
	 * or dismisses on success.
	 */
	private void handleSetupResponse(JSONObject json) throws JSONException {

		// enable the inputs
		enableInputs(true);

		// was it an error?
		if (json.has("error")) {

			// show an error
			showErrorMessage(getString(R.string.label_error), json.getString("error"));
		} else {

			// dismiss the view
			dismiss();
		}
	}

	private void enableInputs(final boolean isEnable) {
		// Covers both buttons and both fields; an exception while posting is printed and the
		// enabled state is left unchanged.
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

	private void updateViews() {

		// update the name
		if (mDosRegistryModel != null) {
			String title = (mDosRegistryModel.getName() != null) ? mDosRegistryModel.getName() : "Service";
			tvTitle.setText(title);

			tvDescription.setText("");
		}

		// update the UI elements
		if (mIsLoggedIn) {
			llLoginPanel.setVisibility(View.GONE);
			llLogoutPanel.setVisibility(View.VISIBLE);
		} else {
			llLoginPanel.setVisibility(View.VISIBLE);
			llLogoutPanel.setVisibility(View.GONE);
		}

		if (mLogo == null) {
			mLogo = getResources().getDrawable(R.drawable.jallator_logo);
		}
		ivLogo.setImageDrawable(mLogo);

		// Preset credentials overwrite the fields on every refresh, so a data response replaces
		// anything typed after setUsername or setPassword was used.
		if(mUsername != null) etInput1.setText(mUsername);
		if(mPassword != null) etInput2.setText(mPassword);
	}

	private void setInputText(final String text, final EditText input, final boolean isError) {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isError) {
					input.setError(text);
				} else {
					input.setText(text);
				}
			}
		});
	}

	/**
	 * Runs on a worker thread: error markers go through setInputText, which posts to the UI
	 * thread, while the field texts are read directly.
	 */
	private void initSetup() {

		// set the inputs to inputs valid
		setInputText(null, etInput1, true);
		setInputText(null, etInput2, true);

		// get the values
		String email = etInput1.getText().toString();
		String password = etInput2.getText().toString();

		// check if the email has an input
		if (email.isEmpty()) {

			// Only the email is required; an empty password still goes to the OAuth call.
			setInputText(getString(R.string.label_error), etInput1, true);
		} else {

			// disable the inputs
			enableInputs(false);

			// execute the oauth process
			OAuthAccessTokens tokens = oauthAPI.executeOAuthProcess(email, password);

			// The email and password travel with the four token values from the OAuth call, all
			// sent under the "login" action.
			try {

				// prepare setup information
				JSONObject setupInfo = new JSONObject();

				// add credentials and access tokens
				setupInfo.put("email", email);
				setupInfo.put("password", password);
				setupInfo.put("consumer_key", tokens.getConsumerKey());
				setupInfo.put("consumer_secret", tokens.getConsumerSecret());
				setupInfo.put("token", tokens.getToken());
				setupInfo.put("token_secret", tokens.getTokenSecret());

				// setup the connector
				setupConnector("login", mDosRegistryModel.toJSONObject(), setupInfo);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends an empty setupInfo with the "logout" action; it runs on the UI thread straight from
	 * the click listener.
	 */
	private void logoutService() {

		// disable the inputs
		enableInputs(false);

		try {

			// prepare setup information
			JSONObject setupInfo = new JSONObject();

			// setup the connector
			setupConnector("logout", mDosRegistryModel.toJSONObject(), setupInfo);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each login click starts its own new thread; a logout click is handled on the calling thread.
	 */
	private class ActionListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			if (view == btnLogin) {
				// the oauth process runs off the UI thread
				new Thread(new Runnable() {
					@Override
					public void run() {
						initSetup();
					}
				}).start();
			} else if (view == btnLogout) {
				logoutService();
			}
		}
	}

	/**
	 * Takes effect at the next updateViews; without it, the default logo is loaded there.
	 */
	public void setLogo(Drawable d) {
		mLogo = d;
	}

	/**
	 * Prefills the email field at every updateViews while non-null.
	 */
	public void setUsername(String username) {
		mUsername = username;
	}

	/**
	 * Prefills the password field at every updateViews while non-null.
	 */
	public void setPassword(String password) {
		mPassword = password;
	}
}
