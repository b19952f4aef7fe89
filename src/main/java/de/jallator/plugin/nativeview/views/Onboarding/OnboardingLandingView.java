/*
 * Picks the first onboarding screen when the landing view starts: the welcome view on first
 * launch, otherwise the login landing view. A login error in the view's args is shown first in a
 * dialog. The dialog's OK and cancel handlers both open the login landing view, so after an error
 * that view appears only once the message is closed.
 */
package de.jallator.plugin.nativeview.views.Onboarding;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.jallator.appv2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnboardingLandingView extends OnboardingView {
    /*
     * Creates the UI
    */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_landing_view, container);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs only while no child view is showing, so a restart with a screen already open does
        // not replace it.
        if(getChildView() == null) {
            if(isFirstLaunch()) {
                openWelcomeView(false);
            } else {
                boolean isError = checkLoginError(args);
                if(!isError) {
                    openLoginLandingView(false);
                }
            }
        }
    }

    /**
     * Reads the "hasShownLandingScreen" preference, which defaults to false, so a device where it
     * was never stored counts as a first launch; nothing in this class writes it.
     */
    private boolean isFirstLaunch() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean isShown = sharedPreferences.getBoolean("hasShownLandingScreen", false);

        return !isShown;
    }

    /**
     * Looks for an error in the second element of the arguments, an array whose first object
     * carries the login flag. For example, [x, [{"loginWithPasswordSuccessed": false,
     * "errorMessage": "m"}]] shows the label_error string as title with message m and returns
     * true. An absent or true flag, fewer than two arguments, or a JSONException returns false,
     * and the caller then opens the login landing view directly.
     */
    private boolean checkLoginError(JSONArray arguments) {
        if(arguments != null && arguments.length() > 1) {
            try {
                JSONArray jsonArray = arguments.getJSONArray(1);
                if(jsonArray != null && jsonArray.length() > 0) {
                    JSONObject loginWithPassword = jsonArray.getJSONObject(0);

                    if(loginWithPassword.has("loginWithPasswordSuccessed")) {
                        boolean loginWithPasswordSucceed = loginWithPassword.getBoolean("loginWithPasswordSuccessed");

                        if (!loginWithPasswordSucceed) {
                            String title = loginWithPassword.optString("errorTitle", getString(R.string.label_error));
                            String message = loginWithPassword.optString("errorMessage", getString(R.string.login_failed_default));
                            int errorCode = loginWithPassword.optInt("errorCode", -1);

                            showMessage(title, message);
                            return true;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void showMessage(String title, String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The dialog is the only route to the login landing view after an error, so that
                // view opens only once the user has closed the message.
                openLoginLandingView(false);
            }
        });
        // Back or a tap outside closes the message as OK does.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                openLoginLandingView(false);
            }
        });

        AlertDialog dialog = dialogBuilder.create();

        dialog.show();
    }
}
