/*
 * Runs a power-plug dialog that shows name, on/off state, power and current gauges, total
 * consumption, uptime and protection state from JSON. It also turns user actions into JSON plugin
 * results on callbackContext. Initial data is the first object of args' second element, and later
 * updates arrive through onMessage; both go through refreshViewOnUIThread to refreshView, which
 * touches only the keys present. Switch, rename and protect read dosId from that same launch
 * object and send it as serialNumber, and protect picks lock or unlock from lockLevel, which
 * refreshView updates. Delete, details and back-press send a tag and then dismiss; success results
 * keep the callback open, while error results from user actions do not.
 */
package de.jallator.plugin.nativeview.views.linkit.PowerPlug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.NativeView;
import de.jallator.plugin.nativeview.common.Powermeter;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PowerPlugDetailView extends NativeView {

    /**
     * Kept from onCreateView so that initView can inflate the layout again on a configuration
     * change.
     */
    private LayoutInflater mInflater;
    private ViewGroup mContainer;

    private TextView toolbarTitle;
    private Switch onOffSwitch;
    private Button deleteButton;
    private Button renameButton;
    private Button protectionButton;
    /** The latest isProtected, from the launch arguments or a later message. */
    private int lockLevel;
    private Button detailsButton;

    private TextView totalTime;
    private TextView totalConsumption;
    private Powermeter powermeterWatt;
    private Powermeter powermeterAmpere;

    /**
     * One shared instance, so that refreshView can detach and reattach the same listener around
     * programmatic setChecked calls.
     */
    private OnOffSwitchListener onOffSwitchListener;
    /**
     * Holds the most recent list received under "dosDetailedList" in refreshView.
     */
    private JSONArray dosDetailedList;


    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ) {
        mInflater = inflater;
        mContainer = container;
        return initView();
    }

    @Override
    public void onConfigurationChanged( final Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
        // Builds the layout for the new orientation; because initView refills from the launch
        // arguments only, fields show launch values until the next message, while lockLevel keeps
        // its last value.
        final View view = initView();

        // The children of the existing root are replaced, so the fragment keeps its root view and
        // only the content changes.
        final ViewGroup rootView = (ViewGroup) getView();
        rootView.removeAllViews();
        rootView.addView( view );
    }

    private View initView(){
        // Only landscape selects the _land layout; portrait and undefined orientations use the
        // default one.
        final int orientation = getResources().getConfiguration().orientation;
        int resource = R.layout.powerplug_view;
        if ( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            resource = R.layout.powerplug_view_land;
        }
        // With a non-null root, inflate attaches the layout to mContainer and returns that root,
        // so the lookups below search it.
        final View view = mInflater.inflate(resource, mContainer);

        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);

        // register switch listeners
        onOffSwitchListener =  new OnOffSwitchListener();
        onOffSwitch = (Switch) view.findViewById(R.id.switch1);
        // This runs before the listener is attached, so the initial checked state sends no
        // setState; reversing the two lines would send a command on every inflate.
        onOffSwitch.setChecked(true);
        onOffSwitch.setOnCheckedChangeListener(onOffSwitchListener);

        totalTime = (TextView) view.findViewById(R.id.totalTime);
        totalConsumption = (TextView) view.findViewById(R.id.totalConsumption);

        deleteButton = (Button) view.findViewById(R.id.delete_plug_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteAlert();
            }
        });

        renameButton = (Button) view.findViewById(R.id.rename_plug_button);
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });

        protectionButton = (Button) view.findViewById(R.id.protection_plug_button);
        protectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProtectDialog();
            }
        });

        detailsButton = (Button) view.findViewById(R.id.details_plug_button);
        detailsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    final JSONObject result = new JSONObject();
                    // Asks the host to open the view named PowerPlugKNXDetailView, then closes
                    // this dialog; if this fails, an ERROR is sent and the dialog stays open.
                    result.put("tag", "subView");
                    result.put("newView", "PowerPlugKNXDetailView");

                    final PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
                    pr.setKeepCallback(true);
                    callbackContext.sendPluginResult(pr);

                    dismiss();
                } catch (Exception ex) {
                    callbackContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR, "Error returning result" ) );
                }
            }
        });

        // setup powermeters
        this.powermeterAmpere = (Powermeter) view.findViewById(R.id.tubeSpeedometerAmperer);

        // The ampere and watt gauges share the same styling and differ only in maximum (16 vs
        // 3800), unit and tick padding; keep both blocks in step.
        this.powermeterAmpere.setMaxSpeed(16);
        this.powermeterAmpere.setWithEffects3D(false);
        this.powermeterAmpere.setSpeedometerColor(Color.GRAY);
        this.powermeterAmpere.setUnitTextColor(Color.WHITE);
        this.powermeterAmpere.setTextColor(Color.WHITE);
        this.powermeterAmpere.setSpeedTextColor(Color.WHITE);
        this.powermeterAmpere.setWithTremble(false);
        this.powermeterAmpere.setUnit("A");
        this.powermeterAmpere.setLowSpeedPercent(30);
        this.powermeterAmpere.setMediumSpeedPercent(60);
        this.powermeterAmpere.setMediumSpeedColor(Color.parseColor("#DBF31E"));
        this.powermeterAmpere.setHighSpeedColor(Color.parseColor("#C0392B"));

        // Puts both needles at zero before any data arrives; refreshView moves them later with the
        // same second argument.
        this.powermeterAmpere.speedTo(0f, 1000L);
        this.powermeterAmpere.setTickNumber(6);
        this.powermeterAmpere.setTickPadding(35);
        this.powermeterAmpere.setTickRotation(false);
        this.powermeterAmpere.setUnitUnderSpeedText(true);

        // setup powermeter for watt
        this.powermeterWatt = (Powermeter) view.findViewById(R.id.tubeSpeedometerWatt);

        this.powermeterWatt.setMaxSpeed(3800);
        this.powermeterWatt.setWithEffects3D(false);
        this.powermeterWatt.setSpeedometerColor(Color.GRAY);
        this.powermeterWatt.setUnitTextColor(Color.WHITE);
        this.powermeterWatt.setTextColor(Color.WHITE);
        this.powermeterWatt.setSpeedTextColor(Color.WHITE);
        this.powermeterWatt.setWithTremble(false);
        this.powermeterWatt.setUnit("W");
        this.powermeterWatt.setLowSpeedPercent(30);
        this.powermeterWatt.setMediumSpeedPercent(60);
        this.powermeterWatt.setMediumSpeedColor(Color.parseColor("#DBF31E"));
        this.powermeterWatt.setHighSpeedColor(Color.parseColor("#C0392B"));

        this.powermeterWatt.speedTo(0f, 1000L);
        this.powermeterWatt.setTickNumber(6);
        this.powermeterWatt.setTickPadding(45);
        this.powermeterWatt.setTickRotation(false);
        this.powermeterWatt.setUnitUnderSpeedText(true);

        //Init values
        try {
            // Same initial settings object that switchOnOffLinkit, renameLinkit and
            // showProtectDialog read dosId from; showProtectDialog takes the latest isProtected.
            final JSONObject initSettings = args.getJSONArray( 1 ).getJSONObject( 0 );
            // The refresh is posted to the UI thread, so the fields fill in after initView has
            // already returned the view.
            refreshViewOnUIThread( initSettings );
        } catch ( JSONException e ) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onMessage( final JSONArray msg ) throws JSONException {
        try {
            // Only the first object of the message is applied; the read error is caught, so
            // onMessage never throws it.
            final JSONObject updateData = msg.getJSONObject( 0 );

            refreshViewOnUIThread( updateData );
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    public void refreshViewOnUIThread( final JSONObject settings ) {
        final Activity activity = getActivity();
        // If the fragment has no activity, the update is silently dropped.
        if ( activity != null ) {
            activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    refreshView( settings );
                }
            } );
        }
    }

    public void refreshView( JSONObject object ) {
        try {
            if (object.has("name")) {
                // org.json getString also turns non-string values into text.
                String name = object.getString("name");
                toolbarTitle.setText(name);
            }

            if (object.has("state")) {

                boolean onOff = object.getBoolean("state");

                // Detaching the listener stops this programmatic change from echoing a setState
                // command back to the host; it is reattached right after.
                onOffSwitch.setOnCheckedChangeListener(null);

                onOffSwitch.setChecked(onOff);

                // readd checked change listener
                onOffSwitch.setOnCheckedChangeListener(onOffSwitchListener);
            }
            if (object.has("power")) {
                float wattPower = (float) object.getDouble("power");
                // Power drives the watt gauge and current drives the ampere gauge; both double
                // values are narrowed to float.
                this.powermeterWatt.speedTo(wattPower, 1000L);
            }

            if (object.has("current")) {
                float amperePower = (float) object.getDouble("current");
                this.powermeterAmpere.speedTo(amperePower, 1000L);
            }

            if (object.has("totalConsumption")) {
                float totalConsumptionValue = (float) object.getDouble("totalConsumption");
                // Shows the float's default text, e.g. 12.5 gives "12.5 kWh" and 3 gives "3.0
                // kWh".
                totalConsumption.setText("" + totalConsumptionValue+ " kWh");
            }

            if (object.has("upTime")) {
                long upTime = object.getLong("upTime");

                // upTime is split as seconds into hours, minutes and seconds, e.g. 3725 gives "01
                // h 02 m 05 s"; hours are not capped at 24, so 90000 gives "25 h 00 m 00 s".
                String timeFormatted = String.format("%02d h %02d m %02d s",
                        upTime / 3600,
                        upTime % 3600 / 60,
                        upTime % 60);

                totalTime.setText(timeFormatted);
            }

            if (object.has("isProtected")) {
                int isProtected = object.getInt("isProtected");
                // Any positive level counts as protected; zero or negative counts as unprotected,
                // both for the label and for showProtectDialog.
                lockLevel = isProtected;

                if(isProtected > 0) {
                    protectionButton.setText(R.string.linkit_detail_protection_remove);
                }else {
                    protectionButton.setText(R.string.linkit_detail_protection_add);
                }

            }

            // look for details button
            if (object.has("dosDetailedList")) {
                // The button shows if any row has serviceType exactly "KNXDevice"; rows without
                // that key are skipped, an empty list hides it, and a non-object row throws into
                // the catch.
                JSONArray dosDetailedList = object.getJSONArray("dosDetailedList");
                this.dosDetailedList = dosDetailedList;
                boolean hasKNXService = false;
                for (int i = 0; i < dosDetailedList.length(); i++) {
                    JSONObject row = dosDetailedList.getJSONObject(i);
                    if (row.has("serviceType")) {
                        String serviceType = row.getString("serviceType");
                        if (serviceType.equals("KNXDevice")) {
                            hasKNXService = true;
                        }
                    }
                }

                // Visibility changes only when the key is present; otherwise it stays as the
                // layout or an earlier message left it.
                if (hasKNXService) {
                    detailsButton.setVisibility(View.VISIBLE);
                }else {
                    detailsButton.setVisibility(View.GONE);

                }


            }

        } catch ( JSONException ex ) {
            // The callback is kept so that later messages still reach the host after a malformed
            // update.
            final PluginResult r = new PluginResult( PluginResult.Status.ERROR, "Error returning result" );
            r.setKeepCallback( true );
            callbackContext.sendPluginResult( r );
        }
    }

    private JSONArray getDosDetailedList(){

        return dosDetailedList;
    }

    private class OnOffSwitchListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged( CompoundButton compoundButton, boolean isChecked ) {
            // Fires only for user toggles, since refreshView removes this listener while it sets
            // the state itself.
            switchOnOffLinkit( isChecked );
        }
    }

    private void switchOnOffLinkit( boolean onOff ) {
        try {
            // dosId always comes from the launch arguments, not from messages; a missing dosId
            // lands in the catch and sends an ERROR without keeping the callback.
            JSONObject settings = args.getJSONArray(1).getJSONObject(0);
            String dosId = settings.getString("dosId");

            final JSONObject result = new JSONObject();
            // Example: switching on sends
            // {"tag":"setState","property":"state","value":true,"serialNumber":dosId}.
            result.put( "tag", "setState" );
            result.put( "property", "state" );
            result.put( "value", onOff );
            result.put( "serialNumber", dosId );

            final PluginResult pr = new PluginResult( PluginResult.Status.OK, result );
            pr.setKeepCallback( true );
            callbackContext.sendPluginResult( pr );
        } catch ( Exception ex ) {
            callbackContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR, "Error returning result" ) );
        }
    }

    private void showDeleteAlert(){
        // Only the OK button leads to deleteLinkit; Cancel closes the alert and does nothing else.
        new AlertDialog.Builder( getActivity() )
                .setMessage( R.string.linkit_dialog_delete_this_powerplug )
                .setPositiveButton( R.string.linkit_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        deleteLinkit();
                    }
                } )
                .setNegativeButton( R.string.linkit_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        //do nothing
                    }
                } )
                .show();
    }
    private void deleteLinkit(){
        try {

            final JSONObject result = new JSONObject();
            // The delete message carries only the tag, with no serialNumber.
            result.put( "tag", "delete" );

            final PluginResult pr = new PluginResult( PluginResult.Status.OK, result );
            pr.setKeepCallback( true );
            callbackContext.sendPluginResult( pr );

            // The dialog is dismissed only after the result is sent; on an exception it stays
            // open.
            dismiss();
        } catch ( Exception ex ) {
            callbackContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR, "Error returning result" ) );
        }
    }

    private void showRenameDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        builder.setTitle( R.string.linkit_detail_rename );

        final EditText input = new EditText(getActivity());
        input.setInputType( InputType.TYPE_CLASS_TEXT );
        builder.setView( input );
        // The field is prefilled with the current title so that the user edits the existing name.
        input.setText(toolbarTitle.getText());
        if(input.requestFocus()){
        }
        // Set up the buttons
        builder.setPositiveButton( R.string.linkit_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The text is passed exactly as typed, with no trimming, and an empty name is also
                // sent.
                renameLinkit( input.getText().toString());
            }
        });
        builder.setNegativeButton( R.string.linkit_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void renameLinkit( final String newName ) {

        try {
            final JSONObject result = new JSONObject();

            JSONObject settings = args.getJSONArray(1).getJSONObject(0);
            String dosId = settings.getString("dosId");

            result.put( "tag", "rename" );
            result.put( "value", newName );
            result.put( "serialNumber", dosId );

            //save new name in view
            toolbarTitle.setText(newName);

            // The host receives only the new name; a later message with a "name" key overwrites
            // the locally set title.
            final PluginResult pr = new PluginResult( PluginResult.Status.OK, result );
            pr.setKeepCallback( true );
            callbackContext.sendPluginResult( pr );

        } catch ( Exception ex ) {
            callbackContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR, "Error returning result" ) );
        }
    }

    /**
     * Sends the lock or unlock request at once, without asking; lockLevel is not changed here, so
     * the button label flips only when a message with isProtected arrives.
     */
    private void showProtectDialog() {

        try {
            final JSONObject result = new JSONObject();

            JSONObject object = args.getJSONArray(1).getJSONObject(0);
            String dosId = object.getString("dosId");
            // Decides lock or unlock from the latest isProtected, as the button label shows it.
            int isProtected = lockLevel;

            if(isProtected > 0){
                result.put( "tag", "unlock" );
            }else{
                result.put( "tag", "lock" );
            }

            result.put( "serialNumber", dosId );

            final PluginResult pr = new PluginResult( PluginResult.Status.OK, result );
            pr.setKeepCallback( true );
            callbackContext.sendPluginResult( pr );

        } catch ( Exception ex ) {
            callbackContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR, "Error returning result" ) );
        }
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        // A back press goes to onBackButton instead of the default handling, so the host gets a
        // "close" tag before the dialog is dismissed.
        return new Dialog( getActivity(), getTheme() ) {
            @Override
            public void onBackPressed() {
                onBackButton();
            }
        };
    }

    private void onBackButton(){
        try {

            final JSONObject result = new JSONObject();
            result.put( "tag", "close" );

            final PluginResult pr = new PluginResult( PluginResult.Status.OK, result );
            pr.setKeepCallback( true );
            callbackContext.sendPluginResult( pr );

            // The dialog is dismissed only after "close" has been sent; if sending fails, an ERROR
            // is sent instead and the dialog stays open.
            dismiss();
        } catch ( Exception ex ) {
            callbackContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR, "Error returning result" ) );
        }
    }
}
