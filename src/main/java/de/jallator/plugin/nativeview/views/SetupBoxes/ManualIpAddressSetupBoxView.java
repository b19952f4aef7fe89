/*
 * Shows a form for a local name, an IPv4 address and a port, checks it and sends it as a "connect"
 * setup request for the device model held in the inherited mDosRegistryModel. onCreateView binds
 * the widgets and draws the first state. Messages reaching onMessage do one of two things: a data
 * response rebuilds the model and refreshes the views, and a setup response re-enables the inputs
 * and then shows an error or dismisses. Pressing connect runs initSetup, which disables the inputs
 * until the matching setup response turns them back on.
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

public abstract class ManualIpAddressSetupBoxView extends SetupBoxView {

	/**
	 * Port used when the port field is left empty; with the no-argument constructor it stays -1,
	 * so an empty field then fails the range check in initSetup.
	 */
	private int portDefault = -1;
	private ImageView ivLogo;
	private TextView tvTitle, tvDescription;
	private EditText etInput1, etInput2, etInput3;
	private Button btnConnect, btnDisconnect;
	private LinearLayout llConnectPanel, llDisconnectPanel;
	private Drawable mLogo;

	public ManualIpAddressSetupBoxView() {
	}

	public ManualIpAddressSetupBoxView(int portDefault) {
		super();
		this.portDefault = portDefault;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.manualip_device_setupbox_view, container);
		
		ivLogo = v.findViewById(R.id.iv_icon);
		tvTitle = (TextView)v.findViewById(R.id.toolbar_title);
		tvDescription = (TextView)v.findViewById(R.id.tv_description);
		etInput1 = (EditText)v.findViewById(R.id.et_input_1);
		etInput2 = (EditText)v.findViewById(R.id.et_input_2);
		etInput3 = (EditText)v.findViewById(R.id.et_input_3);
		// Appends the default to the existing hint, e.g. a hint of "Port" with portDefault 502
		// reads "Port (Default: 502)".
		etInput3.setHint(etInput3.getHint() + " (Default: " + portDefault + ")");
		btnConnect = (Button)v.findViewById(R.id.btn_connect);
		btnConnect.setOnClickListener(new ActionListener());
		btnDisconnect = (Button)v.findViewById(R.id.btn_disconnect);
		btnDisconnect.setOnClickListener(new ActionListener());

		llConnectPanel = (LinearLayout)v.findViewById(R.id.ll_connect_panel);
		llDisconnectPanel = (LinearLayout)v.findViewById(R.id.ll_disconnect_panel);
		
		ImageButton ibLeft = (ImageButton)v.findViewById(R.id.toolbar_button_left);
		ibLeft.setImageDrawable(getResources().getDrawable(R.drawable.back_arrow_24dp));
		ibLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Fills title and logo at once, before any data response has arrived.
		updateViews();
		
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onMessage(JSONArray message) throws JSONException {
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
			// The model is replaced before "data" is read, so if "data" is missing the new model
			// is kept but the JSONException skips the view refresh.
			mDosRegistryModel = new DosRegistryModel(dosInfo);

			// parse the data
			JSONObject data = json.getJSONObject("data");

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
	 * Inputs are re-enabled first so that after an error the user can correct the form and try
	 * again; an "error" key shows its text, any other response dismisses the view.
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
		// Widget changes are posted to the UI thread; any exception while posting is printed and
		// swallowed, leaving the inputs as they were.
		try {

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btnConnect.setEnabled(isEnable);
					btnDisconnect.setEnabled(isEnable);
					etInput1.setEnabled(isEnable);
					etInput2.setEnabled(isEnable);
					etInput3.setEnabled(isEnable);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateViews() {

		// update the name
		if(mDosRegistryModel != null) {
			// A model without a name falls back to the title "Device".
			String name = (mDosRegistryModel.getName() != null) ? mDosRegistryModel.getName() : "Device";
			tvTitle.setText(name);

			tvDescription.setText("");
		}
		// The connect panel is shown on every refresh; the disconnect panel's visibility is not
		// changed here.
		llConnectPanel.setVisibility(View.VISIBLE);

		// The default logo is loaded once and cached in mLogo, so later refreshes reuse it.
		if (mLogo == null) {
			mLogo = getResources().getDrawable(R.drawable.jallator_logo);
		}
		ivLogo.setImageDrawable(mLogo);
	}

	/**
	 * With isError true the text becomes the field's error marker, and null clears it; otherwise
	 * the text replaces the field content.
	 */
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

	private void initSetup() {

		// set the inputs to inputs valid
		setInputText(null, etInput1, true);
		setInputText(null, etInput2, true);
		setInputText(null, etInput3, true);

		// get the values
		String localName = etInput1.getText().toString();
		String ip = etInput2.getText().toString();
		String port = etInput3.getText().toString();

		// check if the local name has an input
		if (localName.isEmpty()) {
			// Fields are checked in the order name, address, port; only the first invalid one is
			// marked and nothing is sent.
			setInputText(getString(R.string.label_error), etInput1, true);
		} else {

			// prepare ipaddress regExp pattern
			String IPV4_ADDRESS_PATTERN = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";

			// check if the ip address has a valid input
			if (ip.isEmpty() || !ip.matches(IPV4_ADDRESS_PATTERN)) {
				setInputText(getString(R.string.label_error), etInput2, true);
			} else {

				// An empty port field keeps the default; a non-numeric entry such as "abc" marks
				// the port field and returns early.
				int portNumber = portDefault;
				if(!port.isEmpty()) {
					// parse the entered port
					try {
						portNumber = Integer.parseInt(port);
					} catch (NumberFormatException nfe) {
						setInputText(getString(R.string.label_error), etInput3, true);
						return;
					}
				}

				// check if the port is in range
				if (portNumber <= 0 || portNumber > 65535) {
					// Only 1 to 65535 is accepted, e.g. "70000" parses but is rejected here.
					setInputText(getString(R.string.label_error), etInput3, true);
				} else {

					// disable the inputs
					enableInputs(false);

					// From here the inputs stay disabled until a setup response arrives through
					// onMessage.
					try {

						// prepare setup information
						JSONObject setupInfo = new JSONObject();

						// add local name and device endpoint
						setupInfo.put("localName", localName);
						setupInfo.put("ipAddress", ip);
						// The port is sent as the parsed integer, so an empty field sends
						// portDefault.
						setupInfo.put("port", portNumber);

						// setup the connector
						setupConnector("connect", mDosRegistryModel.toJSONObject(), setupInfo);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Attached to both buttons, but only the connect button triggers any work.
	 */
	private class ActionListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			if (view == btnConnect) {
				initSetup();
			}
		}
	}
}
