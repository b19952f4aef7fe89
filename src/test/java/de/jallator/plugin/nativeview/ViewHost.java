package de.jallator.plugin.nativeview;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import de.jallator.appv2.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** Opens native views through NativeViewPlugin as JavaScript does, presses their buttons and reads what they send. */
class ViewHost {

    final AppHost host = new AppHost();
    String callbackId;
    NativeView view;

    /** Shows the view with its data (args[1]) and waits until it is on screen. */
    NativeView show(String name, JSONArray data) throws Exception {
        // The arguments are [name, data]. The callback id is kept so that later results are read
        // from this view's callback only.
        callbackId = host.call("NativeViewPlugin", "show", new JSONArray().put(name).put(data).toString());
        host.next(100, "none");
        view = (NativeView) host.activity.getFragmentManager().findFragmentByTag(name);
        // The fragment is found by the name it was shown under. If it is missing, the assertion
        // fails with that name as its message.
        assertNotNull(name, view);
        return view;
    }

    void message(JSONObject data) throws Exception {
        host.callAndWait("NativeViewPlugin", "message", new JSONArray().put(data).toString());
        host.next(50, callbackId);
    }

    @SuppressWarnings("unchecked")
    <T extends View> T find(int id) {
        Dialog dialog = view.getDialog();
        // A view shown as a dialog holds its widgets in the dialog's window. Otherwise they are in
        // the fragment's own view.
        T found = (T) (dialog != null ? dialog.findViewById(id) : view.getView().findViewById(id));
        assertNotNull(found);
        return found;
    }

    /** Clicks the view and answers the result that the view sent. */
    JSONObject click(int id) throws Exception {
        find(id).performClick();
        return result();
    }

    /** The next result on the view's callback. */
    JSONObject result() throws Exception {
        AppHost.Result result = host.next(5000, callbackId);
        assertNotNull("no result", result);
        return new JSONObject(result.message());
    }

    /** The alert dialog on top of the screen. */
    AlertDialog alert() throws Exception {
        host.next(50, "none");
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The scan starts from the dialog shown last, so the topmost alert wins. The isShowing
        // check skips alerts that were closed since.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        throw new AssertionError("no dialog on screen");
    }

    /** Presses the positive button of the dialog on screen and answers the result that follows. */
    JSONObject confirm() throws Exception {
        AlertDialog dialog = alert();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main thread before the result is awaited.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return result();
    }

    /** The phone is on the Wi-Fi network of that name (Robolectric's shadow). */
    void wifi(String ssid) {
        WifiManager wifi = (WifiManager) host.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // COMPLETED marks the connection as fully associated, not merely being set up.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
    }
}
