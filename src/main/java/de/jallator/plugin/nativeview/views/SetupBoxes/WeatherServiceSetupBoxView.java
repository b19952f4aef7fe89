/*
 * A setup dialog for a weather service where the user types an address with autocomplete
 * suggestions, picks a day and submits. Submit runs initSetup on a new thread, which resolves the
 * typed text to a Location with coordinates through LocationAPIClient and stores the day and geo
 * code in the inherited registry model's miscDescription. It then opens the linkit selection.
 * Changes to views from that thread are posted through setInputText and enableInputs, while
 * mLocation (set by a dropdown click) and mSelectedDay (set by the spinner) are the state read at
 * submit time.
 */
package de.jallator.plugin.nativeview.views.SetupBoxes;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.core.model.DosRegistryModel;
import de.jallator.plugin.nativeview.common.AutoComplete.Location;
import de.jallator.plugin.nativeview.common.AutoComplete.LocationAPIClient;
import de.jallator.plugin.nativeview.common.AutoComplete.LocationAutoCompleteAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherServiceSetupBoxView extends SetupBoxView {
	private ImageView ivLogo;
	private TextView tvTitle;
	private ProgressBar mProgressBar;
	private AutoCompleteTextView etInput1;
	private Spinner mSpinnerDay;
	private Button btnSubmit;

	private Drawable mLogo;
	/**
	 * Spinner positions index this array, so its order must match the entries of
	 * R.array.array_weather_days.
	 */
	private String[] mDays = { "today", "tomorrow", "twodays" };
	/**
	 * Stays "today" until the spinner reports a selection.
	 */
	private String mSelectedDay = mDays[0];
	/**
	 * Set only when a suggestion is clicked and not cleared when the text is edited afterwards,
	 * which is why validateLocationInput compares its label with the typed text before reusing it.
	 */
	private Location mLocation;

	LocationAutoCompleteAdapter mLocationAutoCompleteAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.weather_service_setupbox_view,
				container);

		// Config Setup Box
		ivLogo = (ImageView) view.findViewById(R.id.iv_icon);
		tvTitle = (TextView) view.findViewById(R.id.toolbar_title);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		// set autocomplete address input
		etInput1 = (AutoCompleteTextView) view.findViewById(R.id.et_input_1);
		mLocationAutoCompleteAdapter = new LocationAutoCompleteAdapter(
				this.getActivity());
		mLocationAutoCompleteAdapter.setLoadingIndicator(mProgressBar);
		etInput1.setAdapter(mLocationAutoCompleteAdapter);
		// Suggestions are requested only once at least 4 characters are typed.
		etInput1.setThreshold(4);
		etInput1.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						// The adapter's items are Location objects, so the clicked row can be cast
						// directly.
						mLocation =
								(Location) parent.getItemAtPosition(position);
					}
				});

		mSpinnerDay = (Spinner) view.findViewById(R.id.spinner_day);
		ArrayAdapter<CharSequence> adpDays = ArrayAdapter
				.createFromResource(this.getActivity(),
						R.array.array_weather_days,
						android.R.layout.simple_spinner_item);
		adpDays.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		mSpinnerDay.setAdapter(adpDays);
		mSpinnerDay.setOnItemSelectedListener(new ItemSelectionListener());

		btnSubmit = (Button) view.findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(new ActionListener());

		ImageButton toolbarButton =
				(ImageButton) view.findViewById(R.id.toolbar_button_left);
		toolbarButton.setImageDrawable(getResources().getDrawable(
				R.drawable.back_arrow_24dp));
		toolbarButton.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View view) {

				dismiss();
			}
		});
		// Runs after tvTitle and ivLogo are bound, since updateViews writes to both.
		updateViews();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onMessage(JSONArray msg) throws JSONException {
		super.onMessage(msg);
	}

	@Override
	public void setArgs(JSONArray args) throws JSONException {
		super.setArgs(args);
		// Reads the first object of the second element, e.g. [x, [{"activeRoomId": "r1"}]] gives
		// "r1"; a missing element or key throws JSONException to the caller.
		mActiveRoomId = args.getJSONArray(1).getJSONObject(0).getString(
				"activeRoomId");
	}

	/**
	 * Update the title and icon
	 */
	private void updateViews() {
		// Without a model the title is left as the layout sets it; with a model but no name it
		// shows "Service".
		if (mDosRegistryModel != null) {
			String title = "Service";
			if (mDosRegistryModel.getName() != null) {
				title = mDosRegistryModel.getName();
			}
			tvTitle.setText(title);
		}
		// The logo drawable is cached in mLogo, so the resource is loaded once per instance.
		if (this.mLogo == null) {
			this.mLogo = getResources().getDrawable(R.drawable.jallator_logo);
		}
		ivLogo.setImageDrawable(this.mLogo);
	}

	private class ActionListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (view == btnSubmit) {
				// initSetup does blocking lookups, so it runs off the UI thread; each click starts
				// its own thread until enableInputs(false) takes effect.
				new Thread(
						new Runnable() {
							@Override
							public void run() {
								initSetup();
							}
						}).start();
			}
		}
	}

	private class ItemSelectionListener
			implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view,
								   int position, long id) {
			try {
				// A position beyond mDays, e.g. 3, falls back to "today".
				mSelectedDay = mDays[position];
			} catch (ArrayIndexOutOfBoundsException e) {
				mSelectedDay = mDays[0];
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	}

	/**
	 * Update the input error message if input is invalid, display the normalized address.
	 *
	 * @param msg		 String - the message to display
	 * @param input	   AutoCompleteTextView - the address input
	 * @param isError	 boolean - true if input is invalid
	 */
	private void setInputText(final String msg, final AutoCompleteTextView
			input, final boolean isError) {
		// Called from the background setup thread, so the view change is posted to the input,
		// where it is dropped once the box has closed.
		input.post(new Runnable() {
			public void run() {
				if (isError) {
					// A null message clears the error icon, which initSetup relies on before
					// validating.
					input.setError(msg);
				} else {
					// Passing false as the filter argument keeps the replaced text from starting a
					// new suggestion query.
					input.setText(msg, false);
				}
			}
		});
	}

	/**
	 * Enable/Disable inputs while checking if data are valid
	 *
	 * @param isEnable	 Sets whether the address Inputs should be enabled
	 */
	private void enableInputs(final boolean isEnable) {
		// Posting through btnSubmit applies all three changes together on the UI thread.
		btnSubmit.post(new Runnable() {
			public void run() {
				mSpinnerDay.setEnabled(isEnable);
				etInput1.setEnabled(isEnable);
				btnSubmit.setEnabled(isEnable);
			}
		});
	}

	/*
	 * Check if input address is correct and get its coordinates,
	 * then open the linkit selection
	 */
	private void initSetup() {
		// Disable input while checking
		enableInputs(false);
		// Clears any error left from a previous attempt.
		setInputText(null, etInput1, true);
		boolean haveError = false;

		// Get input address
		String address1 = etInput1.getText().toString().trim();
		// Resolves the text and coordinates on this background thread; null means no usable
		// location.
		Location checkedLocation = validateLocationInput(address1, mLocation);

		if (checkedLocation == null) {
			haveError = true;
			setInputText("Invalid address", etInput1, true);
		} else {
			// When the resolved label differs, e.g. "berlin" resolved to "Berlin, Germany", the
			// field shows the label; case-only differences leave the text as typed.
			if (!address1.equalsIgnoreCase(
					checkedLocation.getLabel().trim())) {
				setInputText(checkedLocation.getLabel(), etInput1, false);
			}
		}

		if (haveError) {
			enableInputs(true);
		} else {
			try {
				String location = checkedLocation.getLabel();
				// Add location, latitude and Longitude to the miscDescription
				// of this Service
				JSONObject params = new JSONObject();
				params.put("location", location);
				params.put("daySelection", mSelectedDay);

				JSONObject geoCodeResponse = new JSONObject();
				geoCodeResponse.put("lat", checkedLocation.getLatitude());
				geoCodeResponse.put("lng", checkedLocation.getLongitude());
				geoCodeResponse.put("location", location);

				// An existing miscDescription is kept, and only its selectedDay and geoCode keys
				// are overwritten.
				JSONObject miscDescription = this.mDosRegistryModel
						.getMiscDescription();
				if (miscDescription == null) {
					miscDescription = new JSONObject();
				}

				miscDescription.put("selectedDay", mSelectedDay);
				miscDescription.put("geoCode", geoCodeResponse);

				this.mDosRegistryModel
						.setMiscDescription(miscDescription);

				Log.d("Success", "Location inputs are valid.");

				String weatherDosId = "WeatherService";

				// A model still carrying the plain id gets a unique one by appending the current
				// epoch milliseconds, and the same value is used as its usn.
				if (this.mDosRegistryModel.getDosId().equals(weatherDosId)) {
					weatherDosId = "WeatherService" + new Date().getTime();
					this.mDosRegistryModel
							.setDosId(weatherDosId);
					this.mDosRegistryModel
							.setUsn(weatherDosId);
				}

				// The user name becomes the text before the first comma, e.g. "Berlin, Germany"
				// gives "Berlin". A leading comma gives an empty part, so the full label is used,
				// and with no comma the user name is not changed.
				if (location.contains(",")) {
					String userName = location.split(",")[0];
					this.mDosRegistryModel
							.setUserName(userName.isEmpty() ? location :
									userName);
				}

				this.openLinkitSelectionView();

			} catch (Exception e) {
				// Any failure, including JSONException or a null dosId, is only printed, and the
				// inputs are re-enabled below.
				e.printStackTrace();
			}

			enableInputs(true);
		}
	}

	/**
	 *  Check and complete location, if user doesn't select a suggestion in dropDown
	 *
	 * @param address	 String       - input address of user
	 * @param location	Location    - Location that user selects in dropDown
	 * @return validLocation Location
	 */
	private Location validateLocationInput(String address, Location location) {
		double latitude;
		double longitude;
		String locationId;
		// Stays null unless both a location and its coordinates are found.
		Location validLocation = null;
		// can't check empty address
		if (!address.isEmpty()) {
			// Get complete location and locationId
			if ((location == null) || (!location.getLabel().equalsIgnoreCase
					(address))) {
				ArrayList<Location> autocompleteLocations = LocationAPIClient
						.getSuggestedLocations(address);

				// No suggestions means the address is rejected.
				if (autocompleteLocations.size() > 0) {
					location = autocompleteLocations.get(0);
				} else {
					location = null;
				}
			}

			if (location != null) {
				// Get Location coordinates
				locationId = location.getLocationId();
				HashMap<String, Double> coords =
						LocationAPIClient.getLatLngFromLocationId(locationId);
				// Coordinates are required: a null map or a missing key leaves validLocation null,
				// which initSetup reports as "Invalid address".
				if (coords != null && (coords.containsKey("latitude")) &&
						coords.containsKey("longitude")) {
					latitude = coords.get("latitude");
					longitude = coords.get("longitude");
					// The chosen Location object itself is updated and returned.
					location.setLatitude(latitude);
					location.setLongitude(longitude);
					validLocation = location;
				}
			}
		}
		// return validLocation if found
		return validLocation;
	}
}
