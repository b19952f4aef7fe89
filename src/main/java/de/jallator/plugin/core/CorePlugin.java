/*
 * Receives each call from the JavaScript side of the Cordova plugin and routes it by action name
 * to one of six feature handlers. The action string is resolved to a Constants.PluginAction. The
 * matching handler is created on first use with the host activity and then kept for the plugin's
 * lifetime, so any listeners or receivers it holds persist across calls. The callback context and
 * arguments are handed to the handler, and execute only reports the handler's boolean. On destroy,
 * the network handler's receiver is stopped if that handler was ever created.
 */
package de.jallator.plugin.core;

import de.jallator.plugin.core.common.Constants;
import de.jallator.plugin.core.device.DeviceImpl;
import de.jallator.plugin.core.file.FileImpl;
import de.jallator.plugin.core.media.MediaImpl;
import de.jallator.plugin.core.misc.MiscImpl;
import de.jallator.plugin.core.network.NetworkImpl;
import de.jallator.plugin.core.widget.WidgetImpl;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CorePlugin extends CordovaPlugin {

    /**
     * Handlers start null and are built lazily in execute; a field stays null if its action was
     * never called.
     */
    private DeviceImpl      mDeviceImpl;
    private FileImpl        mFileImpl;
    private NetworkImpl     mNetworkImpl;
    private WidgetImpl      mWidgetImpl;
    private MediaImpl       mMediaImpl;
    private MiscImpl        mMiscImpl;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Matching ignores case, so "Device" and "DEVICE" both select DEVICE; any other text gives
        // null.
        final Constants.PluginAction pluginAction = Constants.PluginAction.fromString(action);
        boolean bRet = false;

        // unknown action
        if (pluginAction == null) {
            return false;
        }

        // FORMATTER resolves to an enum value but has no case here, so it leaves bRet false.
        switch (pluginAction) {
            case DEVICE: {
                if (mDeviceImpl == null) {
                    mDeviceImpl = new DeviceImpl(cordova.getActivity());
                }
                bRet = mDeviceImpl.callMethod(callbackContext, args);
            }
            break;

            case FILE: {
                if (mFileImpl == null) {
                    mFileImpl = new FileImpl(cordova.getActivity());
                }
                bRet = mFileImpl.callMethod(callbackContext, args);
            }
            break;

            case NETWORK: {
                if (mNetworkImpl == null) {
                    mNetworkImpl = new NetworkImpl(cordova.getActivity());
                }
                bRet = mNetworkImpl.callMethod(callbackContext, args);
            }
            break;

            case WIDGET: {
                if (mWidgetImpl == null) {
                    mWidgetImpl = new WidgetImpl(cordova.getActivity());
                }
                bRet = mWidgetImpl.callMethod(callbackContext, args);
            }
            break;

            case MEDIA: {
                if (mMediaImpl == null) {
                    mMediaImpl = new MediaImpl(cordova.getActivity());
                }
                bRet = mMediaImpl.callMethod(callbackContext, args);
            }
            break;

            case MISC: {
                if (mMiscImpl == null) {
                    mMiscImpl = new MiscImpl(cordova.getActivity());
                }
                bRet = mMiscImpl.callMethod(callbackContext, args);
            }
            break;
        }

        return bRet;
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
        // Guarded because mNetworkImpl exists only after a "network" action has reached execute.
        if (mNetworkImpl != null) {
        	mNetworkImpl.stopReceiver();
        }
        	
    }
    
}
