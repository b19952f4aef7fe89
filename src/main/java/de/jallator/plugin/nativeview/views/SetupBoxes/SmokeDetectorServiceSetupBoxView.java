/*
 * Setup dialog for a smoke detector service. The user types or scans a code and may add a name.
 * Submitting disables the form and sends action "createSensor" with tag "createSmokeDetector"
 * through setupConnector. When a "setupResponse" message arrives, the form is enabled again and
 * the box shows the error or closes. The scan button starts a ZXing scan for this fragment, and
 * onActivityResult puts the scanned contents into the code field.
 */
package de.jallator.plugin.nativeview.views.SetupBoxes;

import android.content.Intent;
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
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.jallator.appv2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmokeDetectorServiceSetupBoxView extends SetupBoxView {

    private ImageView ivLogo;
    private TextView tvTitle;
    private TextView tvDescription;
    private Button btnScan;
    private Button btnSubmit;

    private EditText etInput1;
    private EditText etInput2;

    private Drawable mLogo;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Every widget field is assigned before updateViews and before any click can reach
        // ActionListener.
        View view = inflater.inflate(R.layout.smoke_detector_service_setupbox_view, container);

        ivLogo = (ImageView) view.findViewById(R.id.iv_icon);
        tvTitle = (TextView) view.findViewById(R.id.toolbar_title);
        tvDescription = (TextView) view.findViewById(R.id.tv_description);

        etInput1 = (EditText) view.findViewById(R.id.et_input_1);
        etInput2 = (EditText) view.findViewById(R.id.et_input_2);

        btnSubmit = (Button) view.findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new ActionListener());

        btnScan = (Button) view.findViewById(R.id.btn_scan);
        btnScan.setOnClickListener(new ActionListener());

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

    /**
     * A single listener class serves both buttons and tells them apart by identity against the
     * stored fields.
     */
    private class ActionListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view == btnSubmit) {
                initSetup();
            } else if (view == btnScan) {
                launchScanner();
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
        // The inputs are re-enabled before branching, so after an error the user can correct the
        // code and submit again.
        enableInputs(true);

        if (setupParams.has("error")) {
            showErrorMessage(getString(R.string.label_error), setupParams.getString("error"));
        } else {
            dismiss();
        }
    }

    /**
     * Posted to the UI thread because it is called from the message path. Any exception, such as a
     * null activity after detaching, is printed and swallowed.
     */
    private void enableInputs(final boolean isEnable) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnSubmit.setEnabled(isEnable);
                    btnScan.setEnabled(isEnable);
                    etInput1.setEnabled(isEnable);
                    etInput2.setEnabled(isEnable);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The title is the model name, or "Service" when the name is null. Title and description are
     * left untouched when there is no model. The logo drawable is loaded once and cached in mLogo.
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

    private void initSetup() {
        // Error hints from the previous attempt are cleared before validating again.
        etInput1.setError(null);
        etInput2.setError(null);

        String code = etInput1.getText().toString();
        String name = etInput2.getText().toString();

        // validation
        if (code.isEmpty()) {
            etInput1.setError(getString(R.string.label_error));
        } else {
            // The inputs stay disabled until handleSetupResponse re-enables them.
            enableInputs(false);
            try {
                JSONObject setupParams = new JSONObject();
                setupParams.put("code", code);
                setupParams.put("name", name);

                setupConnector("createSmokeDetector", "createSensor", mDosRegistryModel.toJSONObject(), setupParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for request codes that don't belong to the scanner.
        // Those results are passed to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (result != null) { // scanner result
            // A cancelled scan gives a result with null contents, and the code field is left as it
            // was.
            if (result.getContents() != null) {
                etInput1.setText(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * forFragment routes the scan result to this fragment's onActivityResult. The beep is off,
     * rotation is allowed, and every barcode format is accepted.
     */
    private void launchScanner() {
        IntentIntegrator integrator = IntentIntegrator.forFragment(this);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(false);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.initiateScan();
    }

}
