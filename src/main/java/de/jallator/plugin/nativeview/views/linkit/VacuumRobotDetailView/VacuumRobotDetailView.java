/*
 * Shows one vacuum robot in a native dialog view and sends user commands back through a Cordova
 * callback. Device name, protection flag, state string, battery level and charging flag arrive
 * first through setArgs and later through onMessage. Both write the same fields, and updateView
 * then repaints the status text, progress bar, battery image and visible action buttons on the UI
 * thread. Button taps, rename, protect and delete each send a JSON object tagged with the action
 * through sendPluginResult, which keeps the callback open except for close and delete. While the
 * robot charges below a full bar, a Timer ticks once a second and steps the battery image level
 * through a Handler.
 */
package de.jallator.plugin.nativeview.views.linkit.VacuumRobotDetailView;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.NativeView;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VacuumRobotDetailView extends NativeView {

    private static final String TAG = "VacuumRobotDetailView";

    /**
     * Static lock shared by every instance of this view; refreshButtonsVisibility and
     * updateProgressBar hold it while they read deviceStateValue and change visibility.
     */
    private static final Object guard = new Object();

    private TextView toolbarTitle;
    private ImageView imageViewBatteryLevel;
    private ProgressBar progressBar;

    private TextView textViewStatus;
    private Button btnStart;
    private Button btnStop;
    private Button btnPause;
    private Button btnResume;
    private Button btnDock;
    private Button btnRename;
    private Button btnProtect;
    private Button btnDelete;

    private String deviceName = "";
    /**
     * Protection flag as received. Any value above zero counts as protected, which picks both the
     * protect button label and whether protectDevice sends unlock or lock.
     */
    private int isProtected = 0;

    /**
     * Raw state string last received. deviceState holds its parsed form, which is null when the
     * string matches no DeviceState value.
     */
    private String deviceStateValue = "";
    /**
     * Battery percentage as received; updateBatteryLevel divides it by 20 to get a bar level.
     */
    private int deviceBatteryLevel = 0;
    private boolean isDeviceCharging = false;

    /**
     * Timer and task drive the charging animation. The handler is replaced on each start, so ticks
     * from the timer thread are handled on the thread that created that handler.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;
    private Handler mTimerHandler = new Handler();

    /**
     * Parsed state. updateView paints nothing while it is null, so an unknown or missing state
     * leaves the view as it was.
     */
    DeviceState deviceState;

    /**
     * Localized status text per state, filled in onCreateView; updateView falls back to the raw
     * string when a state has no entry.
     */
    private HashMap<DeviceState, String> deviceStateMap = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated into the container, and every widget field below is looked up
        // once here for later use by updateView and the listeners.
        View view = inflater.inflate(R.layout.vacuum_robot_details_view, container);

        //toolbar
        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        // Uses the name setArgs stored if setArgs ran before the view was built; updateView sets
        // the title again on each repaint.
        toolbarTitle.setText(deviceName);

        //battery
        imageViewBatteryLevel = (ImageView) view.findViewById(R.id.imageViewBatteryLevel);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Stays hidden until a repaint finds the RUN state.
        progressBar.setVisibility(View.INVISIBLE);

        textViewStatus = (TextView) view.findViewById(R.id.textViewStatus);
        btnStart = (Button) view.findViewById(R.id.btnStart);
        btnStop = (Button) view.findViewById(R.id.btnStop);
        btnPause = (Button) view.findViewById(R.id.btnPause);
        btnResume = (Button) view.findViewById(R.id.btnResume);
        btnDock = (Button) view.findViewById(R.id.btnDock);
        btnRename = (Button) view.findViewById(R.id.btnRename);
        btnProtect = (Button) view.findViewById(R.id.btnProtect);
        btnDelete = (Button) view.findViewById(R.id.btnDelete);

        //status texts for each device state
        deviceStateMap.put(DeviceState.STOP, getString(R.string.vacuum_state_stop));
        deviceStateMap.put(DeviceState.PAUSE, getString(R.string.vacuum_state_pause));
        deviceStateMap.put(DeviceState.RUN, getString(R.string.vacuum_state_run));
        deviceStateMap.put(DeviceState.CHARGE, getString(R.string.vacuum_state_charge));
        deviceStateMap.put(DeviceState.DOCK, getString(R.string.vacuum_state_dock));
        deviceStateMap.put(DeviceState.STUCK, getString(R.string.vacuum_state_stuck));

        // The listeners reference the button fields, so they must be wired after the lookups
        // above.
        setActionListener();

        return view;
    }

    @Override
    public void setArgs(JSONArray args) throws JSONException {
        // The base class gets the whole array first. Index 1 is expected to hold a two-element
        // array of device info followed by device state.
        super.setArgs(args);

        try {
            JSONArray jsonArray = args.getJSONArray(1);

            if (jsonArray != null) {
                JSONObject deviceInfoObject = jsonArray.getJSONObject(0);
                JSONObject deviceStateObject = jsonArray.getJSONObject(1);

                // Each key is optional. A missing key keeps the field's previous value, so a
                // partial object updates only what it carries.
                if (deviceInfoObject.has("name")) {
                    deviceName = deviceInfoObject.getString("name");
                }

                if (deviceInfoObject.has("isProtected")) {
                    isProtected = deviceInfoObject.getInt("isProtected");
                }

                if (deviceStateObject.has("state")) {
                    deviceStateValue = deviceStateObject.getString("state");
                    // fromString yields null for an unrecognized string such as "cleaning", so
                    // deviceState becomes null while deviceStateValue keeps the text.
                    deviceState = DeviceState.fromString(deviceStateValue);
                }

                if (deviceStateObject.has("level")) {
                    deviceBatteryLevel = deviceStateObject.getInt("level");
                }

                if (deviceStateObject.has("charging")) {
                    isDeviceCharging = deviceStateObject.getBoolean("charging");
                }
            }
        } catch (Exception e) {
            // Any parse failure, such as a missing index or a value of the wrong type, is logged
            // and swallowed; fields set before the failing key keep their new values.
            Log.e(TAG, "Error parsing argument");
        }
    }

    public void onResume() {
        super.onResume();

        // Paints the values that setArgs or earlier messages stored, now that the widgets exist.
        updateView();
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The battery animation ends with the view.
        stopBatteryAnimation();
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dismissal, including the one that follows a delete, reports a close tag before the
        // base class finishes dismissing.
        onBackButtonPressed();

        super.onDismiss(dialog);
    }

    /**
     * Sends {"tag":"close"} with keepCallback false, so this result ends the callback; if the JSON
     * cannot be built, an error result is sent instead.
     */
    private void onBackButtonPressed() {
        boolean isKeepCallback = false;

        try {
            JSONObject resObj = new JSONObject();
            resObj.put("tag", "close");
            sendPluginResult(resObj, isKeepCallback);
        } catch (JSONException e) {
            sendPluginResult(null, isKeepCallback);
        }
    }

    /**
     * The five state buttons map one to one onto ActionState values; the other three open dialogs
     * or toggle protection.
     */
    private void setActionListener() {
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setState(ActionState.START);
            }
        });

        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setState(ActionState.STOP);
            }
        });

        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setState(ActionState.PAUSE);
            }
        });

        btnResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setState(ActionState.RESUME);
            }
        });

        btnDock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setState(ActionState.DOCK);
            }
        });

        btnRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameAlert();
            }
        });

        btnProtect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                protectDevice();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteAlert();
            }
        });
    }

    private void setState(ActionState actionState) {
        try {
            JSONObject result = new JSONObject();
            result.put("tag", "setState");
            result.put("property", "state");
            // Sends the upper-cased action name: RESUME becomes
            // {"tag":"setState","property":"state","value":"RESUME"}. The view does not change
            // state here and repaints only when a later message reports the new state.
            result.put("value", actionState.getValue().toUpperCase());

            sendPluginResult(result, true);
        } catch (JSONException e) {
            Log.e(TAG, "JSON error");
        }
    }

    /**
     * Applies a live update from the caller. Only the first element of msg is read, with the same
     * optional keys as setArgs but in one flat object. After a parse error, the error is logged
     * and the repaint is skipped.
     */
    @Override
    public void onMessage(JSONArray msg) throws JSONException {
        try {
            JSONObject jsonObject = msg.getJSONObject(0);

            if (jsonObject.has("name")) {
                deviceName = jsonObject.getString("name");
            }

            if (jsonObject.has("isProtected")) {
                isProtected = jsonObject.getInt("isProtected");
            }

            if (jsonObject.has("state")) {
                deviceStateValue = jsonObject.getString("state");
                deviceState = DeviceState.fromString(deviceStateValue);
            }

            if (jsonObject.has("level")) {
                deviceBatteryLevel = jsonObject.getInt("level");
            }

            if (jsonObject.has("charging")) {
                isDeviceCharging = jsonObject.getBoolean("charging");
            }

            updateView();
        } catch (Exception e) {
            Log.e(TAG, "Error parsing JSON");
        }
    }

    private void updateView() {
        // Widget changes must happen on the UI thread because messages may arrive on another
        // thread. The runnable reads the fields when it runs, not when it is posted.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (deviceState != null) {
                    if (deviceStateMap.containsKey(deviceState)) {
                        textViewStatus.setText(deviceStateMap.get(deviceState));
                    } else {
                        textViewStatus.setText(deviceStateValue);
                    }

                    if (isProtected > 0) {
                        btnProtect.setText(R.string.linkit_detail_protection_remove);
                    } else {
                        btnProtect.setText(R.string.linkit_detail_protection_add);
                    }

                    toolbarTitle.setText(deviceName);

                    updateProgressBar();
                    // This runs on the UI thread, so the Handler built in startBatteryAnimation
                    // binds to the main looper.
                    updateBatteryLevel();
                    refreshButtonsVisibility();
                }
            }
        });
    }

    /**
     * cancel stops future ticks and purge drops the cancelled task from the timer's queue. The
     * field is not cleared, so a second call just cancels the same timer again.
     */
    private void stopBatteryAnimation() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
    }

    /**
     * Cycles the battery image from batteryBarLevel up to maxBarLevel and back, one step per
     * second, starting at once. At 45 percent the bar is 2, so the image shows 2, 3, 4, 5, 2, 3
     * and so on.
     */
    private void startBatteryAnimation(final int batteryBarLevel, final int maxBarLevel) {
        final int delay = 0;
        final int period = 1000;

        // Each start builds a new handler with its own counter i, so every restart begins from the
        // current bar level.
        mTimerHandler = new Handler() {
            int i = batteryBarLevel;

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    imageViewBatteryLevel.setImageLevel(i);

                    i++;
                    if (i > maxBarLevel) {
                        i = batteryBarLevel;
                    }
                }
            }
        };

        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The timer thread only posts message 0; the handler changes the image on its own
                // thread.
                mTimerHandler.sendEmptyMessage(0);
            }
        };
        // Fixed-rate scheduling keeps the one-second cadence even if a tick runs late.
        mTimer.scheduleAtFixedRate(mTimerTask, delay, period);
    }

    private void updateBatteryLevel() {
        final int divider = 20;
        // Integer division maps percent to a bar from 0 to 5: 0 to 19 gives 0, 45 gives 2 and 100
        // gives 5.
        final int batteryBarLevel = deviceBatteryLevel / divider;

        // Any running animation is stopped first so that two timers never drive the image at once,
        // and the static level is shown before a possible restart.
        stopBatteryAnimation();
        imageViewBatteryLevel.setImageLevel(batteryBarLevel);

        // Animates only while in CHARGE and below a full bar; at bar 5 there is no higher level to
        // climb to.
        if (deviceState != null && deviceState == DeviceState.CHARGE && batteryBarLevel < 5) {
            startBatteryAnimation(batteryBarLevel, 5);
        }
    }

    private void refreshButtonsVisibility() {
        synchronized (guard) {
            btnStart.setVisibility(View.GONE);
            btnStop.setVisibility(View.GONE);
            btnPause.setVisibility(View.GONE);
            btnResume.setVisibility(View.GONE);
            btnDock.setVisibility(View.GONE);

            // Re-derived from the raw string rather than the field, so it is null for an unknown
            // state, which a message may have set since updateView checked the field; then the
            // buttons stay hidden.
            DeviceState deviceState = DeviceState.fromString(deviceStateValue);
            if (deviceState == null) {
                return;
            }

            // Each state reveals a fixed set of buttons: STOP shows start and dock, PAUSE shows
            // resume and stop, RUN shows pause and stop, CHARGE shows start and DOCK shows stop.
            // STUCK has no case, so all five stay hidden.
            switch (deviceState) {
                case STOP:
                    btnStart.setVisibility(View.VISIBLE);
                    btnDock.setVisibility(View.VISIBLE);
                    break;
                case PAUSE:
                    btnResume.setVisibility(View.VISIBLE);
                    btnStop.setVisibility(View.VISIBLE);
                    break;
                case RUN:
                    btnPause.setVisibility(View.VISIBLE);
                    btnStop.setVisibility(View.VISIBLE);
                    break;
                case CHARGE:
                    btnStart.setVisibility(View.VISIBLE);
                    break;
                case DOCK:
                    btnStop.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    private void updateProgressBar() {
        synchronized (guard) {
            // Re-parses the raw string under the lock. The bar shows only in RUN, and any other or
            // unknown state hides it.
            DeviceState deviceState = DeviceState.fromString(deviceStateValue);

            if (deviceState == DeviceState.RUN) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The positive button first gets an empty listener so the dialog has that button. Its real
     * listener is set after show, because getButton returns the button only once the dialog is
     * shown. Replacing that listener also keeps the dialog open when the name is empty.
     */
    private void showRenameAlert() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.jallaTorThemeLight));
        dialogBuilder.setTitle(R.string.button_rename);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.vacuum_robot_rename_view, null);
        dialogBuilder.setView(dialogView);
        final EditText editTextRename = (EditText) dialogView.findViewById(R.id.editTextRename);
        editTextRename.setText(deviceName);

        // Set up the buttons
        dialogBuilder.setPositiveButton(R.string.button_rename, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        //set override onClick after dialog is created
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextRename.setError(null);
                String newName = editTextRename.getText().toString().trim();

                // The text is trimmed first, so a name made only of spaces is rejected with an
                // inline error and the dialog stays open.
                if (newName.isEmpty()) {
                    editTextRename.setError(getString(R.string.vacuum_rename_error));
                } else {
                    // renameDevice sends the name and updates the title before the dialog closes.
                    renameDevice(newName);
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Confirmation dialog for deletion. Both buttons start with empty listeners, so the negative
     * one only closes the dialog.
     */
    private void showDeleteAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.vacuum_delete_confirmation))
                .setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton(getString(R.string.label_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // OK is rewired after show so that it sends the delete tag, closes the confirmation and
        // then dismisses this whole view, which in turn runs onDismiss.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDevice();
                dialog.dismiss();
                dismiss();
            }
        });
    }

    /**
     * Sends {"tag":"delete"} with keepCallback false; if the JSON cannot be built, an error result
     * replaces it.
     */
    private void deleteDevice() {
        boolean isKeepCallback = false;

        try {
            JSONObject resObj = new JSONObject();
            resObj.put("tag", "delete");
            sendPluginResult(resObj, isKeepCallback);
        } catch (JSONException e) {
            sendPluginResult(null, isKeepCallback);
        }
    }

    private void renameDevice(String name) {
        boolean isKeepCallback = true;

        try {
            JSONObject resObj = new JSONObject();
            resObj.put("tag", "rename");
            resObj.put("value", name);
            sendPluginResult(resObj, isKeepCallback);

            // The local name and toolbar title change right after the send, without waiting for a
            // reply. On a JSON failure only an error result is sent and the old name stays.
            deviceName = name;
            toolbarTitle.setText(deviceName);
        } catch (JSONException e) {
            sendPluginResult(null, isKeepCallback);
        }
    }

    private void protectDevice() {
        boolean isKeepCallback = true;

        try {
            JSONObject resObj = new JSONObject();

            // Asks for the opposite of the current flag: protected sends unlock, otherwise lock.
            // isProtected is not changed here, so the button label flips only after a message
            // reports the new value.
            if (isProtected > 0) {
                resObj.put("tag", "unlock");
            } else {
                resObj.put("tag", "lock");
            }

            sendPluginResult(resObj, isKeepCallback);
        } catch (JSONException e) {
            sendPluginResult(null, isKeepCallback);
        }
    }

    /**
     * A null object stands for a failed build and becomes an ERROR result with a fixed text;
     * otherwise an OK result carries the object. keepCallback true lets the same callback receive
     * more results later, while false ends it.
     */
    private void sendPluginResult(JSONObject jsonObject, boolean isKeepCallback) {
        if (jsonObject != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
            pluginResult.setKeepCallback(isKeepCallback);
            callbackContext.sendPluginResult(pluginResult);
        } else {
            callbackContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR, "Error returning result"));
        }
    }

    /**
     * State names as the device reports them. Matching is case-insensitive, so "RUN" and "run"
     * both map to RUN.
     */
    private enum DeviceState {
        STOP ("stop"),
        PAUSE ("pause"),
        RUN ("run"),
        CHARGE ("charge"),
        DOCK ("dock"),
        STUCK ("stuck");

        private String value;

        public String getValue() {
            return value;
        }

        private DeviceState(String value) {
            this.value = value;
        }

        /**
         * Linear search over all values. No match, including null text, returns null, which
         * callers treat as an unknown state.
         */
        public static DeviceState fromString(String text) {
            for (DeviceState state : DeviceState.values()) {
                if (state.getValue().equalsIgnoreCase(text)) {
                    return state;
                }
            }
            return null;
        }
    }

    /**
     * Commands the buttons send; setState upper-cases the value, so these lowercase strings are
     * never sent as they stand.
     */
    private enum ActionState {
        START ("start"),
        PAUSE ("pause"),
        RESUME ("resume"),
        STOP ("stop"),
        DOCK ("dock");

        private String value;

        public String getValue() {
            return value;
        }

        private ActionState(String value) {
            this.value = value;
        }
    }
}
