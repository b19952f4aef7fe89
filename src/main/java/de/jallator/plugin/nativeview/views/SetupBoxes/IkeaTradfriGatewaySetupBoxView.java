/*
 * Shows a dialog where a gateway security key is typed or read by a ZXing barcode scan, then
 * passes it to the connector. Submit checks that the key is non-empty, disables the inputs and
 * calls setupConnector with "authorizeGateway" and the key under psk. The scan button starts the
 * scanner from this fragment, and onActivityResult puts the scanned text, cut after its first
 * comma, into the key field. A setupResponse enables the inputs again and either closes the dialog
 * or shows its error.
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

public class IkeaTradfriGatewaySetupBoxView extends SetupBoxView {

    /**
     * Loaded from the app logo by updateViews when it is null.
     */
    private Drawable mLogo;

    // views
    private ImageView ivLogo;
    private EditText etSecurityKey;
    private TextView tvTitle;
    private TextView tvDescription;
    private Button btnSubmit;
    private Button btnScan;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ikeatradfri_gateway_setupbox_view, container);

        ivLogo = (ImageView)view.findViewById(R.id.iv_icon);
        tvTitle = (TextView) view.findViewById(R.id.toolbar_title);
        tvDescription = (TextView) view.findViewById(R.id.tv_description);
        etSecurityKey = (EditText)view.findViewById(R.id.et_security_key);
        btnSubmit = (Button)view.findViewById(R.id.btn_submit);
        // Both buttons share the ActionListener class, which compares the clicked view with
        // btnSubmit and btnScan.
        btnSubmit.setOnClickListener(new ActionListener());
        btnScan = (Button)view.findViewById(R.id.btn_scan);
        btnScan.setOnClickListener(new ActionListener());

        ImageButton toolbarButton = (ImageButton)view.findViewById(R.id.toolbar_button_left);
        // The left toolbar button serves as a back arrow that only closes the dialog.
        toolbarButton.setImageDrawable(getResources().getDrawable(R.drawable.back_arrow_24dp));
        toolbarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The views are filled once here from the model already held; this class sends no data
        // request that could refresh them later.
        updateViews();

        return view;
    }

    @Override
    public void onMessage(JSONArray msg) throws JSONException {
        // Only the first array element is checked; any message without setupResponse goes to the
        // parent handler.
        JSONObject object = msg.getJSONObject(0);
        if (object.has("setupResponse")) {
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
            // Posted to the UI thread so callers on any thread can use it; a failure such as
            // having no attached activity is only printed.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnSubmit.setEnabled(isEnable);
                    btnScan.setEnabled(isEnable);
                    etSecurityKey.setEnabled(isEnable);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateViews() {
        if (mDosRegistryModel != null) {
            String s = mDosRegistryModel.getName() != null ? mDosRegistryModel.getName() : "Service";
            tvTitle.setText(s);
            tvDescription.setText("");
        }

        if (mLogo == null) {
            mLogo = getResources().getDrawable(R.drawable.jallator_logo);
        }
        ivLogo.setImageDrawable(mLogo);
    }

    private void initSetup() {
        // Clears any earlier error mark before checking again.
        etSecurityKey.setError(null);
        String psk = etSecurityKey.getText().toString();

        if (psk.isEmpty()) {
            // An empty key only marks the field. Nothing is sent, and the inputs stay enabled.
            etSecurityKey.setError(getString(R.string.label_error));
        }
        else {
            enableInputs(false);
            try {
                JSONObject setupInfo = new JSONObject();
                setupInfo.put("psk", psk);
                // Inputs stay disabled until a setupResponse is handled.
                setupConnector("setupConnector", "authorizeGateway", mDosRegistryModel.toJSONObject(), setupInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

   @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
       // parseActivityResult returns null for results not produced by the scanner, and those go to
       // the parent.
       IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // getContents is null when the scan was cancelled, and the field then stays unchanged.
            String content = result.getContents();
            if (content != null) {
                // Keeps only the text after the first comma: "abc,XYZ" becomes "XYZ", "abc,"
                // becomes empty, and text without a comma is used whole.
                if (content.contains(",")) {
                    int startIndex = content.indexOf(",") + 1;
                    if (startIndex <= content.length()) {
                        content = content.substring(startIndex);
                    }
                }
                etSecurityKey.setText(content);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void launchScanner() {
        // forFragment sends the result back to this fragment's onActivityResult. The scan accepts
        // every barcode format, has no beep, and allows rotation.
        IntentIntegrator integrator = IntentIntegrator.forFragment(this);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(false);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.initiateScan();
    }

    private class ActionListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v == btnSubmit) {
                // Submit and scan both run directly on the UI thread.
                initSetup();
            }
            else if (v == btnScan) {
                launchScanner();
            }
        }
    }

}
