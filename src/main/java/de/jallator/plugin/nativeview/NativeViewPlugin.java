package de.jallator.plugin.nativeview;

import android.app.Activity;

import de.jallator.plugin.nativeview.views.Onboarding.OnboardingLandingView;
import de.jallator.plugin.nativeview.views.RoomEdit.RoomEditView;
import de.jallator.plugin.nativeview.views.Settings.SettingsView;
import de.jallator.plugin.nativeview.views.SetupBoxes.SetupBoxManager;
import de.jallator.plugin.nativeview.views.SumitCreate.SumitCreateView;
import de.jallator.plugin.nativeview.views.SumitIconSelection.SumitIconSelectionView;
import de.jallator.plugin.nativeview.views.devicesearch.DeviceSearchResultView;
import de.jallator.plugin.nativeview.views.devicesearch.ServiceSearchResultView;
import de.jallator.plugin.nativeview.views.linkit.Battery.BatteryDetailView;
import de.jallator.plugin.nativeview.views.linkit.DoorOpener.DoorOpenerDetailView;
import de.jallator.plugin.nativeview.views.linkit.Photovoltaics.PhotovoltaicsDetailView;
import de.jallator.plugin.nativeview.views.linkit.PowerPlug.PowerPlugDetailView;
import de.jallator.plugin.nativeview.views.linkit.PowerPlug.PowerPlugKNXDetailView;
import de.jallator.plugin.nativeview.views.linkit.PresenceCamera.PresenceCameraDetailView;
import de.jallator.plugin.nativeview.views.linkit.VacuumRobotDetailView.VacuumRobotDetailView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Opens native views for JavaScript. Action "show": args[0] is the view's name, args[1] its data; the
 * view answers on this call's callback. Action "message": args go to the open view's onMessage.
 */
public class NativeViewPlugin extends CordovaPlugin {

    private NativeView mView;

    @Override
    public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("show")) {
            final String name = args.getString(0);
            final NativeView view = createView(name, args);
            if (view == null) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Unknown view: " + name));
                return true;
            }
            view.setCallbackContext(callbackContext);
            view.setArgs(args);
            mView = view;
            final Activity activity = cordova.getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.show(activity.getFragmentManager(), name);
                }
            });
            return true;
        } else if (action.equals("message")) {
            if (mView == null) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "No view open"));
            } else {
                mView.onMessage(args);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            }
            return true;
        }
        return false;
    }

    /**
     * The view of that name, as JavaScript names it; null for an unknown name. "SetupBoxView" is the setup box
     * that SetupBoxManager picks for the device or service in args[1][0].
     */
    private NativeView createView(String name, JSONArray args) {
        switch (name) {
            case "BatteryDetailView":
                return new BatteryDetailView();
            case "PhotovoltaicsDetailView":
                return new PhotovoltaicsDetailView();
            case "DoorOpenerDetailView":
                return new DoorOpenerDetailView();
            case "PowerPlugDetailView":
                return new PowerPlugDetailView();
            case "PowerPlugKNXDetailView":
                return new PowerPlugKNXDetailView();
            case "PresenceCameraDetailView":
                return new PresenceCameraDetailView();
            case "VacuumRobotDetailView":
                return new VacuumRobotDetailView();
            case "SettingsView":
                return new SettingsView();
            case "RoomEditView":
                return new RoomEditView();
            case "SumitCreateView":
                return new SumitCreateView();
            case "SumitIconSelectionView":
                return new SumitIconSelectionView();
            case "OnboardingLandingView":
                return new OnboardingLandingView();
            case "DeviceSearchResultView":
                return new DeviceSearchResultView();
            case "ServiceSearchResultView":
                return new ServiceSearchResultView();
            case "SetupBoxView":
                return new SetupBoxManager().getView(args);
            default:
                return null;
        }
    }
}
