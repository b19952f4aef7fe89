package de.jallator.appv2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start for runs (see README): starts MainActivity under Robolectric and hands it the plugin calls
 * of the file named by -Dcalls, one a line, "<plugin> <action> <JSON args>", as the JavaScript bridge would.
 * Prints each result that comes back, "<callback id> <status> <message>", until a few seconds after the last call.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    private static final long QUIET_MS = Long.getLong("quietMs", 3000);

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] call = line.split("\\s+", 3);
            host.call(call[0], call[1], call.length > 2 ? call[2] : "[]");
            print(host.next(100));
        }
        long end = System.currentTimeMillis() + QUIET_MS;
        while (System.currentTimeMillis() < end) {
            print(host.next(end - System.currentTimeMillis()));
        }
    }

    private static void print(AppHost.Result result) {
        if (result != null) {
            System.out.println(result);
        }
    }
}
