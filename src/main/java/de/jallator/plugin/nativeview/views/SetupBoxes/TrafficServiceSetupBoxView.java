/*
 * Setup dialog for a traffic service that takes a start and an end address. Each field has
 * location autocomplete with its own progress indicator. Picking a suggestion stores it as the
 * chosen Location. On submit, a background thread resolves both fields, writes back the resolved
 * label or marks the field invalid, and sends a "getTraffic" action under the default tag only
 * when both resolve. The inputs are disabled from submit until validation fails or a
 * "setupResponse" message re-enables them, which then shows the error or closes the box.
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
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.common.AutoComplete.Location;
import de.jallator.plugin.nativeview.common.AutoComplete.LocationAPIClient;
import de.jallator.plugin.nativeview.common.AutoComplete.LocationAutoCompleteAdapter;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrafficServiceSetupBoxView extends SetupBoxView {

    private ImageView ivLogo;
    private TextView tvTitle;
    private TextView tvDescription;
    private Button btnSubmit;
    private AutoCompleteTextView etInput1;
    private AutoCompleteTextView etInput2;
    private ProgressBar mProgressBar1;
    private ProgressBar mProgressBar2;

    private Drawable mLogo;
    /**
     * The last suggestion picked in the start field. It can be stale if the text is edited
     * afterwards, which validateLocationInput detects by comparing labels.
     */
    private Location mStartLocation;
    private Location mEndLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.traffic_service_setupbox_view, container);

        ivLogo = (ImageView) view.findViewById(R.id.iv_icon);
        tvTitle = (TextView) view.findViewById(R.id.toolbar_title);
        tvDescription = (TextView) view.findViewById(R.id.tv_description);

        mProgressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
        mProgressBar2 = (ProgressBar) view.findViewById(R.id.progressBar2);
        etInput1 = (AutoCompleteTextView) view.findViewById(R.id.et_input_1);
        etInput2 = (AutoCompleteTextView) view.findViewById(R.id.et_input_2);
        LocationAutoCompleteAdapter autoCompleteAdapter1 = new LocationAutoCompleteAdapter(getActivity());
        autoCompleteAdapter1.setLoadingIndicator(mProgressBar1);
        etInput1.setAdapter(autoCompleteAdapter1);
        // Suggestions are requested only once at least four characters are typed. "abcd" triggers
        // them, "abc" does not.
        etInput1.setThreshold(4);
        etInput1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's items must be Location objects for this cast to hold.
                mStartLocation = (Location) parent.getItemAtPosition(position);
            }
        });

        LocationAutoCompleteAdapter autoCompleteAdapter2 = new LocationAutoCompleteAdapter(getActivity());
        autoCompleteAdapter2.setLoadingIndicator(mProgressBar2);
        etInput2.setAdapter(autoCompleteAdapter2);
        etInput2.setThreshold(4);
        etInput2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mEndLocation = (Location) parent.getItemAtPosition(position);
            }
        });

        btnSubmit = (Button) view.findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new ActionListener());

        ImageButton ibClose = (ImageButton) view.findViewById(R.id.toolbar_button_left);
        ibClose.setImageDrawable(getResources().getDrawable(R.drawable.back_arrow_24dp));
        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        updateViews();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private class ActionListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view == btnSubmit) {
                // No second submit while this one is validated
                enableInputs(false);
                // validation may query the location service, so run it off the UI thread
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        initSetup();
                    }
                });
                // shutdown still runs the task that is already queued. It only refuses new tasks,
                // so the worker thread ends after initSetup returns.
                executor.shutdown();

            }
        }
    }

    @Override
    public void onMessage(JSONArray arguments) throws JSONException {

        JSONObject response = arguments.getJSONObject(0);
        if (response.has("setupResponse")) {
            handleSetupResponse(response.getJSONObject("setupResponse"));
        } else {
            super.onMessage(arguments);
        }
    }

    private void handleSetupResponse(JSONObject setupParams) throws JSONException {
        enableInputs(true);

        if (setupParams.has("error")) {
            showErrorMessage(getString(R.string.label_error), setupParams.getString("error"));
        } else {
            dismiss();
        }
    }

    /**
     * Safe to call from the validation thread because the changes are posted to the UI thread.
     * Exceptions such as a null activity are printed and swallowed.
     */
    private void enableInputs(final boolean isEnable) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnSubmit.setEnabled(isEnable);
                    etInput1.setEnabled(isEnable);
                    etInput2.setEnabled(isEnable);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The title is the model name, or "Service" when the name is null. Nothing is changed when
     * there is no model. The logo is loaded once and cached.
     */
    private void updateViews() {
        if (mDosRegistryModel != null) {
            String name = "Service";
            if (mDosRegistryModel.getName() != null) {
                name = mDosRegistryModel.getName();
            }
            tvTitle.setText(name);
            tvDescription.setText("");
        }
        if (mLogo == null) {
            mLogo = getResources().getDrawable(R.drawable.jallator_logo);
        }
        ivLogo.setImageDrawable(mLogo);
    }

    /**
     * Validation runs off the UI thread, so every widget update is posted to the input, where it
     * is dropped once the box has closed. When isError is true the text is set as an error hint.
     * A null text clears the hint.
     */
    private void setInputText(String text, EditText input, boolean isError) {
        // Final copies let the anonymous Runnable capture the arguments.
        final EditText finalInput = input;
        final String finalText = text;
        final boolean finalIsError = isError;
        finalInput.post(new Runnable() {
            @Override
            public void run() {
                if (finalIsError) {
                    finalInput.setError(finalText);
                } else {
                    finalInput.setText(finalText);
                }
            }
        });
    }

    /**
     * Runs on the executor thread. Both fields are always validated, so both can show errors at
     * once, and isError collects the outcome. For example, a valid start with an empty end marks
     * only the end field and sends nothing.
     */
    private void initSetup() {
        setInputText(null, etInput1, true);
        setInputText(null,etInput2, true);
        boolean isError = false;

        // validation
        String startText = etInput1.getText().toString().trim();
        Location validStartLocation = validateLocationInput(startText, mStartLocation);
        if (validStartLocation == null) {
            isError = true;
            setInputText("Invalid address", etInput1, true);
        } else {
            // Writing the resolved label back shows the user which address will actually be used.
            setInputText(validStartLocation.getLabel(), etInput1, false);
        }

        String endText = etInput2.getText().toString().trim();
        Location validEndLocation = validateLocationInput(endText, mEndLocation);
        if (validEndLocation == null) {
            isError = true;
            setInputText("Invalid address", etInput2, true);
        } else {
            setInputText(validEndLocation.getLabel(), etInput2, false);
        }

        if (!isError) {
            enableInputs(false);
            try {
                JSONObject setupParams = new JSONObject();
                setupParams.put("start", validStartLocation.getLabel());
                setupParams.put("end", validEndLocation.getLabel());
                setupParams.put("startLocationId", validStartLocation.getLocationId());
                setupParams.put("endLocationId", validEndLocation.getLocationId());

                Log.d("Success", "Location inputs are valid.");
                // Uses the default "setupConnector" tag with action "getTraffic". The payload
                // carries both labels and both location ids.
                setupConnector("getTraffic", mDosRegistryModel.toJSONObject(), setupParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // After a validation failure the form is enabled again so the user can correct it.
            enableInputs(true);
        }
    }

    /**
     * Empty text gives null without a lookup. A chosen Location whose label equals the text,
     * ignoring case, is reused as is: picked "Main St 1" with text "main st 1" is kept. Any other
     * text is looked up and the first suggestion is taken, or null when there are none.
     */
    private Location validateLocationInput(String inputText, Location inputLocation) {
        Location outputLocation;
        if (inputText.isEmpty()) {
            outputLocation = null;
        } else if (inputLocation == null || !inputLocation.getLabel().equalsIgnoreCase(inputText)) {
            ArrayList<Location> suggestedLocation = LocationAPIClient.getSuggestedLocations(inputText);
            if (suggestedLocation.size() > 0) {
                outputLocation = suggestedLocation.get(0);
            } else {
                outputLocation  = null;
            }
        } else {
            outputLocation = inputLocation;
        }
        return outputLocation;
    }

}
