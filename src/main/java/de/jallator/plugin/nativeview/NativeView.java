package de.jallator.plugin.nativeview;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import de.jallator.appv2.R;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * A native screen shown over the web view, opened by NativeViewPlugin. It answers JavaScript on the
 * callback of the call that opened it; args are that call's arguments: [0] the view's name, [1] its
 * data. A view may open one child view; the chain hangs from one root and closes with it.
 */
public abstract class NativeView extends DialogFragment {

    protected CallbackContext callbackContext = null;
    protected JSONArray args;
    /** The theme of the view's dialog; a subclass that wants another sets it before super.onCreate. */
    protected int mTheme = R.style.jallaTorThemeLight;

    private NativeView mParentView;
    private NativeView mChildView;

    public NativeView() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, mTheme);
    }

    public void setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    /**
     * Keeps the arguments as they are (not a copy); called before the view is created.
     */
    public void setArgs(JSONArray args) throws JSONException {
        this.args = args;
    }

    /**
     * A message from JavaScript, [0] being its data; by default it goes on to the child view.
     */
    public void onMessage(JSONArray msg) throws JSONException {
        if (mChildView != null) {
            mChildView.onMessage(msg);
        }
    }

    public NativeView getParentView() {
        return mParentView;
    }

    public void setParentView(NativeView parentView) {
        mParentView = parentView;
    }

    public NativeView getChildView() {
        return mChildView;
    }

    public void setChildView(NativeView childView) {
        mChildView = childView;
    }

    /**
     * Closes the child view, and its own child with it. Callers may be on a worker thread (after a network call) or
     * on the plugin's thread, so the views close on the UI thread, after what is already queued there.
     */
    public void closeChildView() {
        final NativeView child = mChildView;
        mChildView = null;
        if (child != null) {
            child.closeChildView();
            dismissOnUiThread(child);
        }
    }

    private static void dismissOnUiThread(final NativeView view) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (view.isAdded()) {
                    view.dismissAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Closes the whole chain of views, from its root.
     */
    public void closeNativeView() {
        NativeView root = this;
        while (root.getParentView() != null) {
            root = root.getParentView();
        }
        root.closeChildView();
        dismissOnUiThread(root);
    }
}
