/*
 * Shows and controls a door lock through a lock/unlock toggle button, a state text and, for locks
 * with a third state, an unlatch button. Commands are not applied locally. A click dims the
 * toggle, shows a progress bar and sends a setState result through the callback. The screen
 * changes only when the next state object arrives, through onMessage or the initial args, and
 * reaches refreshView on the UI thread. refreshView clears the busy look, keeps the last lock
 * state and type in fields, and redraws only the parts whose value changed.
 */
package de.jallator.plugin.nativeview.views.linkit.DoorOpener;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.views.linkit.LinkitDetailView;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoorOpenerDetailView extends LinkitDetailView {

    /**
     * Values of the incoming "state" key, and of the value that setLockState sends.
     */
    private static final int STATE_LOCKED = 1;
    private static final int STATE_UNLOCKED = 2;
    private static final int STATE_UNLATCHED = 3;

    /**
     * Values of the "lockType" key; any other value leaves the button visibility as it was.
     */
    private static final int LOCK_TYPE_BINARY = 1;
    private static final int LOCK_TYPE_TRI_STATE = 2;

    private ImageButton mLockUnlockButton;
    private TextView mStateText;
    private Button mUnlatchButton;
    private Button mLockNGoButton;

    /**
     * Both start at 0, which matches no state or type constant, so the first message carrying
     * state or lockType counts as a change and draws the screen. A later message that repeats the
     * same value redraws nothing.
     */
    private int mLockState;
    private int mLockType;
    private ProgressBar mProgressBarAction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = initView(R.layout.dooropener_detail_view, inflater, container, savedInstanceState);

        mLockUnlockButton = (ImageButton) view.findViewById(R.id.button_lock_unlock);
        mStateText = (TextView) view.findViewById(R.id.text_lock_state);
        mUnlatchButton = (Button) view.findViewById(R.id.button_unlatch);
        mLockNGoButton = (Button) view.findViewById(R.id.button_lock_and_go);
        mProgressBarAction = (ProgressBar) view.findViewById(R.id.progress_bar_action);
        // Hidden until a command is sent; refreshView hides it again when the next state arrives.
        mProgressBarAction.setVisibility(View.GONE);

        mUnlatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLoadingIndicator(true);
                // Sends the command only; the state text and icon wait for the device to report
                // STATE_UNLATCHED back.
                setLockState(STATE_UNLATCHED);
            }
        });

        try {
            // The initial state comes from the first object of the array at index 1 of args; a
            // parse failure is only printed.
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
            final JSONObject state = msg.getJSONObject(0);
            refreshViewOnUIThread(state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * As in the battery view, a message arriving after detach finds no activity and is dropped.
     */
    public void refreshViewOnUIThread(final JSONObject settings) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    refreshView(settings);
                }
            });
        }
    }

    @Override
    public void refreshView(JSONObject state) {
        try {
            // Any incoming state, even one that changes nothing, ends the busy look that a click
            // started.
            setLoadingIndicator(false);

            /* Update protected state etc. */
            super.refreshView(state);

            boolean stateChanged = false;
            boolean typeChanged = false;

            /* Update current state */
            if (state.has("state")) {
                int lockState = state.getInt("state");
                if (lockState != mLockState) {
                    mLockState = lockState;
                    stateChanged = true;
                }
            }

            /* Update current lock type */
            if (state.has("lockType")) {
                int lockType = state.getInt("lockType");
                if (lockType != mLockType) {
                    mLockType = lockType;
                    typeChanged = true;
                }
            }

            if (typeChanged) {
                switch (mLockType) {
                    case LOCK_TYPE_BINARY:
                        // Binary locks hide both extra buttons but keep their space; tri-state
                        // locks show unlatch and remove lock-and-go from the layout entirely.
                        mUnlatchButton.setVisibility(View.INVISIBLE);
                        mLockNGoButton.setVisibility(View.INVISIBLE);
                        break;
                    case LOCK_TYPE_TRI_STATE:
                        mUnlatchButton.setVisibility(View.VISIBLE);
                        mLockNGoButton.setVisibility(View.GONE);
                        break;
                }
            }

            if (stateChanged) {
                /* Update text */
                switch (mLockState) {
                    case STATE_LOCKED:
                        mStateText.setText(R.string.dooropener_state_locked);
                        break;
                    case STATE_UNLOCKED:
                        mStateText.setText(R.string.dooropener_state_unlocked);
                        break;
                    case STATE_UNLATCHED:
                        mStateText.setText(R.string.dooropener_state_unlatched);
                        break;
                }

                /* Update lock/unlock button */
                if (mLockState == STATE_LOCKED) {
                    mLockUnlockButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_dooropener_locked_200dp));
                    mLockUnlockButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setLoadingIndicator(true);
                            setLockState(STATE_UNLOCKED);
                        }
                    });
                } else {
                    mLockUnlockButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_dooropener_unlocked_200dp));
                    mLockUnlockButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setLoadingIndicator(true);
                            setLockState(STATE_LOCKED);
                        }
                    });
                }
            }
        } catch (JSONException e) {
            PluginResult r = new PluginResult(PluginResult.Status.ERROR, "Error returning result");
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);
        }
    }

    private void setLoadingIndicator(boolean isLoading) {
        Drawable image = mLockUnlockButton.getDrawable();
        // SRC_ATOP tints only the drawable's opaque pixels: white while idle, dark grey while
        // waiting for a reply. Without a drawable, only the progress bar changes.
        int color = !isLoading ? 0xFFFFFFFF : 0xFF444444;
        if (image != null) {
            PorterDuffColorFilter porterDuffColorFilter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            image.setColorFilter(porterDuffColorFilter);
        }

        mProgressBarAction.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    private void setLockState(int lockState) {
        try {
            // Builds {"tag":"setState","property":"state","value":n}, e.g. n=2 asks to unlock.
            // Keep-callback leaves the callback open, so later results can still use it.
            JSONObject result = new JSONObject();
            result.put("tag", "setState");
            result.put("property", "state");
            result.put("value", lockState);

            PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
            pr.setKeepCallback(true);
            callbackContext.sendPluginResult(pr);
        } catch (Exception e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error returning result"));
        }
    }
}
