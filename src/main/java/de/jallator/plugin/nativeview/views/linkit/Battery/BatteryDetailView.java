/*
 * Shows a battery's live readings on a detail screen: operating state, charge level with a
 * six-step icon, signed power and energy. The first state is read from the args when the view is
 * created, and later state objects arrive through onMessage. Both paths go through
 * refreshViewOnUIThread, which posts refreshView onto the activity's UI thread. refreshView first
 * lets the base class apply the shared name and protection fields. It then updates only the
 * readings whose keys are present, so a message may carry any subset of them.
 */
package de.jallator.plugin.nativeview.views.linkit.Battery;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.views.linkit.LinkitDetailView;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatteryDetailView extends LinkitDetailView {

    /**
     * Device codes for operationState. Codes 7 to 10, and any other value not listed here, fall
     * through the switch and show "-" in the default dark text.
     */
    private static final int OPERATION_STATE_BUSY = 1;
    private static final int OPERATION_STATE_OPERATING = 2;
    private static final int OPERATION_STATE_CHARGING = 3;
    private static final int OPERATION_STATE_DISCHARGING = 4;
    private static final int OPERATION_STATE_STANDBY = 5;
    private static final int OPERATION_STATE_ERROR = 6;
    private static final int OPERATION_STATE_PASSIVELY_OPERATING = 11;
    private static final int OPERATION_STATE_EMERGENCY_POWER_OPERATION = 12;

    private TextView mPowerConsumption;
    private TextView mEnergyConsumption;
    private TextView mSoc;
    private TextView mOperationState;
    private ImageView mBatteryImg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = initView(R.layout.battery_detail_view, inflater, container, savedInstanceState);

        mPowerConsumption = (TextView) view.findViewById(R.id.powerConsumptionValue);
        mEnergyConsumption = (TextView) view.findViewById(R.id.energyConsumptionValue);
        mSoc = (TextView) view.findViewById(R.id.socValue);
        mOperationState = (TextView) view.findViewById(R.id.operationStateValue);
        mBatteryImg = (ImageView) view.findViewById(R.id.details_battery_img);

        try {
            // The state object is the first element of the array at index 1 of args. If either
            // level is missing or has the wrong type, the exception is only printed, and the
            // screen keeps its layout defaults until a message arrives.
            final JSONObject initSettings = args.getJSONArray(1).getJSONObject(0);
            refreshViewOnUIThread(initSettings);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onMessage(JSONArray msg) throws JSONException {
        try {
            // Only the first object of the message is used; any further elements are ignored.
            final JSONObject state = msg.getJSONObject(0);
            refreshViewOnUIThread(state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void refreshViewOnUIThread(final JSONObject settings) {
        Activity activity = getActivity();
        // When the fragment is no longer attached there is no activity, so the update is dropped
        // rather than queued.
        if (activity != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    refreshView(settings);
                }
            });
        }
    }

    @Override
    public void refreshView(JSONObject state) {
        try {
            // Runs first so the base class can apply the name and protection fields; a
            // JSONException thrown there is caught below like the others.
            super.refreshView(state);

            if (state.has("operationState")) {
                int opState = state.getInt("operationState");
                String newStateText = "-";
                // Dark text is the fallback colour; only charging turns green, and only
                // discharging and error turn red.
                int newColor = getResources().getColor(R.color.jallator_text_dark);

                switch (opState) {
                    case OPERATION_STATE_BUSY:
                        newStateText = getString(R.string.battery_operation_state_busy);
                        break;
                    case OPERATION_STATE_OPERATING:
                        newStateText = getString(R.string.battery_operation_state_operating);
                        break;
                    case OPERATION_STATE_CHARGING:
                        newStateText = getString(R.string.battery_operation_state_charging);
                        newColor = getResources().getColor(R.color.status_green);
                        break;
                    case OPERATION_STATE_DISCHARGING:
                        newStateText = getString(R.string.battery_operation_state_discharging);
                        newColor = getResources().getColor(R.color.jallator_red);
                        break;
                    case OPERATION_STATE_STANDBY:
                        newStateText = getString(R.string.battery_operation_state_standby);
                        break;
                    case OPERATION_STATE_ERROR:
                        newStateText = getString(R.string.battery_operation_state_error);
                        newColor = getResources().getColor(R.color.jallator_red);
                        break;
                    case OPERATION_STATE_PASSIVELY_OPERATING:
                        newStateText = getString(R.string.battery_operation_state_passively_operating);
                        break;
                    case OPERATION_STATE_EMERGENCY_POWER_OPERATION:
                        newStateText = getString(R.string.battery_operation_state_emergency_power_operationg);
                        break;
                }

                mOperationState.setText(newStateText);
                mOperationState.setTextColor(newColor);
            }

            if (state.has("chargingLevel")) {
                int soc = state.getInt("chargingLevel");
                // The raw number is shown even outside 0 to 100, e.g. 105 shows "105 %" and picks
                // the full icon through the cap below.
                mSoc.setText(soc + " %");

                // Integer division gives icon steps of 16 percent: 0-15 gives 0, 50 gives 3, and
                // 80 and above give 5, the full icon. Negative values fall to the empty icon.
                int fullState = Math.min(soc / 16, 5);
                switch (fullState) {
                    case 0: mBatteryImg.setImageResource(R.drawable.icon_battery_white_0); break;
                    case 1: mBatteryImg.setImageResource(R.drawable.icon_battery_white_1); break;
                    case 2: mBatteryImg.setImageResource(R.drawable.icon_battery_white_2); break;
                    case 3: mBatteryImg.setImageResource(R.drawable.icon_battery_white_3); break;
                    case 4: mBatteryImg.setImageResource(R.drawable.icon_battery_white_4); break;
                    case 5: mBatteryImg.setImageResource(R.drawable.icon_battery_white_5); break;
                    default: mBatteryImg.setImageResource(R.drawable.icon_battery_white_0); break;
                }
            }

            if (state.has("powerLevel")) {
                int power = state.getInt("powerLevel");
                String newSign = "";
                int newColor = getResources().getColor(R.color.jallator_text_dark);

                // Positive power gets an explicit plus and green text, e.g. 250 shows "+250 W".
                // Negative values already carry their minus from the integer, e.g. -120 shows
                // "-120 W" in red. Zero shows "0 W" in dark text.
                if (power > 0) {
                    newSign = "+";
                    newColor = getResources().getColor(R.color.status_green);
                } else if (power < 0) {
                    newSign = "";
                    newColor = getResources().getColor(R.color.jallator_red);
                }


                mPowerConsumption.setText(newSign + power + " W");
                mPowerConsumption.setTextColor(newColor);
            }

            if (state.has("energyLevel")) {
                double energy = state.getDouble("energyLevel");
                // The cast truncates toward zero, so 12.9 shows "12 Wh" and -3.7 shows "-3 Wh".
                mEnergyConsumption.setText((int) energy + " Wh");
            }
        } catch (JSONException e) {
            // A missing or mistyped value stops the rest of this update, but fields already set
            // above keep their new values. The error is reported with keep-callback set, so the
            // same callback can still deliver later results.
            PluginResult r = new PluginResult(PluginResult.Status.ERROR, "Error returning result");
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);
        }
    }
}
