package de.jallator.appv2;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start for runs (see README): starts MainActivity under Robolectric and hands it the plugin calls
 * of the file named by -Dcalls, one a line, "<plugin> <action> <JSON args>", as the JavaScript bridge would.
 * Prints each result that comes back, "<callback id> <status> <message>", until a few seconds after the last call.
 * With -Dscreenshot=FILE it then saves the screen (the dialog on top, if one is open) as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    /**
     * 3000 ms by default; -DquietMs overrides it.
     */
    private static final long QUIET_MS = Long.getLong("quietMs", 3000);

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The line is split into at most three parts so the JSON arguments keep their spaces.
            // Each line needs at least a plugin and an action; args default to "[]".
            String[] call = line.split("\\s+", 3);
            host.call(call[0], call[1], call.length > 2 ? call[2] : "[]");
            // Each call waits only 100 ms. Slower results are printed during a later call's wait
            // or in the quiet period.
            print(host.next(100));
        }
        // The quiet period counts from the last call, not from the last result.
        long end = System.currentTimeMillis() + QUIET_MS;
        while (System.currentTimeMillis() < end) {
            print(host.next(end - System.currentTimeMillis()));
        }
        if (System.getProperty("screenshot") != null) {
            saveScreen(host, System.getProperty("screenshot"));
        }
    }

    private static void saveScreen(AppHost host, String file) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only one window ends up in the PNG: the latest dialog if it is still showing, otherwise
        // the activity.
        View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : host.activity.getWindow().getDecorView();
        DisplayMetrics display = host.activity.getResources().getDisplayMetrics();
        // The view is measured and laid out at display size before drawing, so it fills the bitmap
        // exactly.
        screen.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, display.widthPixels, display.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file);
    }

    private static void print(AppHost.Result result) {
        if (result != null) {
            System.out.println(result);
        }
    }
}
