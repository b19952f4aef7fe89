package de.jallator.plugin.core.widget;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * The status bar of one activity. The change is posted to the UI thread, as window flags may only be
 * changed from there.
 */
public class StatusBar {

    private Activity activity;

    public StatusBar(Activity activity) {
        this.activity = activity;
    }

    /**
     * Lays the window out under a translucent status bar, or takes it back; true means the change was
     * posted to the UI thread.
     */
    public boolean setStatusBarTransparent(final boolean transparent) {
        try {
            // Only getWindow and the posting are inside the try; an exception inside run happens
            // later on the UI thread and never reaches the catch.
            final Window window = activity.getWindow();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // transparent and window are final so the Runnable can use them.
                    if (transparent) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    }
                }
            });
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            // False only when reading the window or posting threw.
            return false;
        }
    }
}
