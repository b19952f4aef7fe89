/*
 * Fills a detail screen of four text fields from JSON state objects. The first object comes from
 * the launch arguments in onCreateView, and later ones come from the first element of each
 * message. Both paths go through refreshViewOnUIThread, which posts refreshView to the activity's
 * UI thread. refreshView lets the superclass handle the object first, then updates only the fields
 * whose keys are present. A JSON error sends an ERROR plugin result and keeps the callback open.
 */
package de.jallator.plugin.nativeview.views.linkit.Photovoltaics;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.views.linkit.LinkitDetailView;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotovoltaicsDetailView extends LinkitDetailView {

    //Properties
    private TextView mPowerConsumption;
    private TextView mEnergyProductionToday;
    private TextView mEnergyProductionTotal;
    private TextView mOperationState;

    /**
     * Expected codes in the "operationState" key; any other number leaves the text "-" in the
     * default dark color.
     */
    private static final int OPERATION_STATE_OK       = 1;
    private static final int OPERATION_STATE_OFF      = 2;
    private static final int OPERATION_STATE_WARNING  = 3;
    private static final int OPERATION_STATE_ERROR    = 4;


    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ) {
        final View view = initView( R.layout.photovoltaics_detail_view, inflater, container, savedInstanceState );

        mPowerConsumption = (TextView) view.findViewById(R.id.powerConsumptionValue);
        mEnergyProductionToday = (TextView) view.findViewById(R.id.energyProductionTodayValue);
        mEnergyProductionTotal = (TextView) view.findViewById(R.id.energyProductionTotalValue);
        mOperationState = (TextView) view.findViewById(R.id.operationStateValue);

        //Init values
        try {
            // Launch settings are the first object of the second element of args; if that read
            // fails, the error is only printed and the view keeps its layout defaults.
            final JSONObject initSettings = args.getJSONArray( 1 ).getJSONObject( 0 );
            refreshViewOnUIThread( initSettings );
        } catch ( JSONException e ) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onMessage( final JSONArray msg ) throws JSONException {
        try {
            // Only the first object of the message is used; a JSONException from reading it is
            // caught here, so it never leaves onMessage.
            final JSONObject state = msg.getJSONObject( 0 );
            refreshViewOnUIThread( state );

        } catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    public void refreshViewOnUIThread( final JSONObject settings ) {
        final Activity activity = getActivity();
        // Without an attached activity the update is dropped, not queued for later.
        if ( activity != null ) {
            activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    refreshView( settings );
                }
            } );
        }
    }

    @Override
    public void refreshView( final JSONObject state ) {
        try {
            // Any JSONException raised in this block, including this call, skips every field below
            // and goes to the catch.
            super.refreshView( state );

            if(state.has( "operationState" )) {
                // org.json getInt also accepts numeric strings; a non-numeric value throws and
                // ends the refresh.
                final int opState = state.getInt( "operationState" );
                String newStateText = "-";
                // Default color for OK, OFF, WARNING and unknown codes; only ERROR switches to
                // red.
                int newColor = getResources().getColor( R.color.jallator_text_dark );
                switch(opState) {
                    case OPERATION_STATE_OK:{
                        newStateText = getString( R.string.photovoltaics_operation_state_ok );
                        break;
                    }
                    case OPERATION_STATE_OFF:{
                        newStateText = getString( R.string.photovoltaics_operation_state_off );
                        break;
                    }
                    case OPERATION_STATE_WARNING:{
                        newStateText = getString( R.string.photovoltaics_operation_state_warning );
                        break;
                    }
                    case OPERATION_STATE_ERROR:{
                        newStateText = getString(R.string.photovoltaics_operation_state_error);
                        newColor = getResources().getColor(R.color.jallator_red );
                        break;
                    }
                }

                mOperationState.setText(newStateText );
                mOperationState.setTextColor(newColor);
            }

            if(state.has( "currentProduction" )) {
                // Example: 250 shows "+250 W" in green, -40 shows "-40 W" in red (the minus comes
                // from the number), 0 shows "0 W" in dark text.
                final int power = state.getInt( "currentProduction" );
                String newSign = "";
                int newColor;
                //production gets a plus sign and green, negative values are red
                if(power > 0){
                    newSign = "+";
                    newColor = getResources().getColor( R.color.status_green );
                }else if(power < 0){
                    newColor = getResources().getColor( R.color.jallator_red );
                }else{
                    newColor = getResources().getColor( R.color.jallator_text_dark );
                }
                mPowerConsumption.setText( newSign + power + " W" );
                mPowerConsumption.setTextColor(newColor);

            }

            if(state.has( "dayProduction" )) {
                final double energy = state.getDouble( "dayProduction" );
                // The cast truncates toward zero, e.g. 1234.9 shows "1234 Wh".
                mEnergyProductionToday.setText( (int)energy + " Wh" );
            }

            if(state.has( "totalProduction" )) {
                final double energy = state.getDouble( "totalProduction" );
                // Same truncation as the daily value, but the unit shown here is kWh.
                mEnergyProductionTotal.setText( (int)energy + " kWh" );
            }

        } catch ( JSONException ex ) {
            // The callback is kept so that later messages can still reach the host after this
            // error.
            final PluginResult r = new PluginResult( PluginResult.Status.ERROR, "Error returning result" );
            r.setKeepCallback( true );
            callbackContext.sendPluginResult( r );
        }
    }
}
