package de.jallator.appv2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The host's side of the app under Robolectric: starts MainActivity and hands its plugins calls as the
 * JavaScript bridge does (PluginManager.exec), keeping every result that comes back on a call's callback.
 */
public class AppHost {

    /** One result that a plugin sent back. */
    public static class Result {
        public final String callbackId;
        public final PluginResult result;

        Result(String callbackId, PluginResult result) {
            this.callbackId = callbackId;
            this.result = result;
        }

        public PluginResult.Status status() {
            // getStatus answers the enum's ordinal, and values() maps it back to the Status.
            return PluginResult.Status.values()[result.getStatus()];
        }

        public String message() {
            return result.getMessage();
        }

        @Override
        public String toString() {
            return callbackId + " " + status() + " " + message();
        }
    }

    public final MainActivity activity;
    public final CordovaWebView appView;
    private final BlockingQueue<Result> results = new LinkedBlockingQueue<>();
    /**
     * Holds results taken from the queue while a different callback was awaited. Because this is a
     * CopyOnWriteArrayList, next() can remove an entry while iterating without a
     * ConcurrentModificationException.
     */
    private final java.util.List<Result> held = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Callback ids are the service name plus a counter, e.g. "SocketPlugin1" and then
     * "SocketPlugin2". They are unique within one host.
     */
    private int nextId = 1;

    public AppHost() {
        // Android starts the providers that the manifest declares; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "de.jallator.appv2.FacebookInitProvider");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            // CordovaActivity's field is read by name through reflection. If that field is
            // renamed, every AppHost construction fails with IllegalStateException.
            java.lang.reflect.Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            appView = (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Robolectric's WebView never finishes the page: without this, Cordova's 20 s load timeout
        // puts its error dialog on screen in the middle of a later call.
        appView.stopLoading();
    }

    /** Calls a plugin's action with its arguments as a JSON array; answers the call's callback id. */
    public String call(String service, String action, String rawArgs) {
        String callbackId = service + (nextId++);
        CallbackContext callbackContext = new CallbackContext(callbackId, appView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                // Every result is queued, including those that keep the callback, so one call may
                // yield several results.
                results.add(new Result(getCallbackId(), pluginResult));
            }
        };
        CordovaPlugin plugin = appView.getPluginManager().getPlugin(service);
        // Like the bridge, an unknown service, a false from execute and a JSONException each
        // produce one result on the callback instead of an exception.
        if (plugin == null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return callbackId;
        }
        try {
            if (!plugin.execute(action, rawArgs, callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
        return callbackId;
    }

    /** The next result within the time given, running the main looper meanwhile; null if none came. */
    public Result next(long timeoutMs) throws InterruptedException {
        return next(timeoutMs, null);
    }

    /** The next result on the callback (any callback if null); results on others are kept for next(). */
    public Result next(long timeoutMs, String callbackId) throws InterruptedException {
        // Held results are served first, oldest first, so results for other callbacks are not
        // lost.
        for (Result result : held) {
            if (callbackId == null || result.callbackId.equals(callbackId)) {
                held.remove(result);
                return result;
            }
        }
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            // Under Robolectric, tasks posted to the main looper run only when it is idled here.
            // Results sent from there would otherwise never arrive.
            shadowOf(Looper.getMainLooper()).idle();
            // Polls in 10 ms steps so the looper keeps running. The loop runs at least once, even
            // with a timeout of 0.
            Result result = results.poll(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (result != null && callbackId != null && !result.callbackId.equals(callbackId)) {
                held.add(result);
            } else if (result != null) {
                return result;
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Calls a plugin and waits up to 10 s for its first result. */
    public Result callAndWait(String service, String action, String rawArgs) throws InterruptedException {
        return next(10000, call(service, action, rawArgs));
    }
}
