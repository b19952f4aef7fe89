/*
 * Opens the detail views through NativeViewPlugin via ViewHost and checks what they show for given
 * device data. It also checks how later messages update them and which tagged results their
 * buttons and dialogs send back. show passes a view name and its data, and message pushes a
 * partial update. click, confirm, alert and result read what the view sends. drawnTexts captures
 * the text a custom view draws, so the power gauge can be checked for overlapping labels. A local
 * HTTP server supplies the camera snapshot.
 */
package de.jallator.plugin.nativeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.jallator.appv2.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The device detail views, opened through NativeViewPlugin. */
@RunWith(RobolectricTestRunner.class)
public class DetailViewsTest {

    private final ViewHost views = new ViewHost();

    private String text(int id) {
        return ((TextView) views.find(id)).getText().toString();
    }

    private int imageResource(int id) {
        // getCreatedFromResId gives the drawable resource the image was loaded from, so icons are
        // compared by resource id.
        return shadowOf(((ImageView) views.find(id)).getDrawable()).getCreatedFromResId();
    }

    /** What the laid-out view draws: each text with its centre x, baseline y, width and text size. */
    private static List<Object[]> drawnTexts(View view) {
        List<Object[]> drawn = new ArrayList<>();
        // The bitmap only gives the canvas the view's laid-out size. The overridden drawText
        // records each call, with the paint's measured width and text size, instead of drawing.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(new Object[] {text, x, y, paint.measureText(text), paint.getTextSize()});
            }
        });
        return drawn;
    }

    @Test
    public void linkitDetailViewsShowStateAndSendTheirTags() throws Exception {
        views.show("BatteryDetailView", new JSONArray().put(new JSONObject().put("name", "Battery").put("isProtected", 0)
                .put("chargingLevel", 98).put("operationState", 3).put("powerLevel", 500).put("energyLevel", 1200.0)));
        // A charging level of 98 % shows icon_battery_white_5 and 20 % shows icon_battery_white_1.
        // operationState 3 reads "Charging", and powerLevel 500 reads "+500 W" with its sign.
        assertEquals("98 %", text(R.id.socValue));
        assertEquals(R.drawable.icon_battery_white_5, imageResource(R.id.details_battery_img));
        assertEquals("Charging", text(R.id.operationStateValue));
        assertEquals("+500 W", text(R.id.powerConsumptionValue));
        views.message(new JSONObject().put("chargingLevel", 20));
        assertEquals("20 %", text(R.id.socValue));
        assertEquals(R.drawable.icon_battery_white_1, imageResource(R.id.details_battery_img));

        // For the photovoltaics view, the test only checks that the toolbar title comes from the
        // name.
        views.show("PhotovoltaicsDetailView", new JSONArray().put(new JSONObject().put("name", "Roof").put("operationState", 307)));
        assertEquals("Roof", text(R.id.toolbar_title));

        views.show("DoorOpenerDetailView", new JSONArray().put(new JSONObject().put("name", "Door").put("isProtected", 0).put("state", 1)));
        // With state 1 the door shows Locked and the lock button sends 2. After a message with
        // state 2, it shows Unlocked and the button sends 1. Unlatch is checked only while locked,
        // where it sends 3.
        assertEquals("Locked", text(R.id.text_lock_state));
        JSONObject unlatch = views.click(R.id.button_unlatch);
        assertEquals("setState", unlatch.getString("tag"));
        assertEquals(3, unlatch.getInt("value"));
        assertEquals(2, views.click(R.id.button_lock_unlock).getInt("value"));
        views.message(new JSONObject().put("state", 2));
        assertEquals("Unlocked", text(R.id.text_lock_state));
        assertEquals(1, views.click(R.id.button_lock_unlock).getInt("value"));

        // The protect button sends "lock" while isProtected is 0, and "unlock" once a message sets
        // it to 1.
        assertEquals("lock", views.click(R.id.button_protect_linkit).getString("tag"));
        views.message(new JSONObject().put("isProtected", 1));
        assertEquals("unlock", views.click(R.id.button_protect_linkit).getString("tag"));
        views.find(R.id.button_rename_linkit).performClick();
        JSONObject rename = views.confirm();
        assertEquals("rename", rename.getString("tag"));
        // The rename dialog is confirmed without typing and sends "Door", the name the view was
        // shown with.
        assertEquals("Door", rename.getString("value"));
        views.find(R.id.button_delete_linkit).performClick();
        assertEquals("delete", views.confirm().getString("tag"));
        // a state that comes after the view has closed is dropped
        views.host.next(100, "none");
        // The test only requires that this late message throws nothing.
        views.message(new JSONObject().put("state", 1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void powerPlugSwitchesFollowsStateAndOpensItsKnxSettings() throws Exception {
        // The KNX settings sit in the miscDescription of the first dosDetailedList entry. 1/0/1 is
        // both the one-bit address and a listen address, and 1/0/2 is the other listen address.
        JSONObject knx = new JSONObject().put("oneBitAddrFormatted", "1/0/1").put("toggleSwitchStateOnActivation", true)
                .put("listenAddressFormatted", new JSONObject().put("1/0/1", "switchDestAddr").put("1/0/2", "switchDestAddr"))
                .put("alwaysSetSwitchToOnState", false).put("resetSwitchAfterPeriod", 0);
        JSONObject plug = new JSONObject().put("dosId", "plug1").put("name", "Plug").put("isProtected", 0).put("state", false)
                .put("power", 0).put("dosDetailedList", new JSONArray().put(new JSONObject().put("miscDescription", knx)));
        views.show("PowerPlugDetailView", new JSONArray().put(plug));

        // With state false, a click on the switch sends setState true.
        JSONObject on = views.click(R.id.switch1);
        assertEquals("setState", on.getString("tag"));
        assertEquals(true, on.getBoolean("value"));
        views.message(new JSONObject().put("power", 230));
        List<Object[]> drawn = drawnTexts(views.find(R.id.tubeSpeedometerWatt));
        assertTrue(drawn.stream().anyMatch(text -> "230".equals(text[0])));
        // Neighbouring pairs among the first six drawn texts must not overlap, so drawn must hold
        // at least six entries. x is a text's centre, so the horizontal gap is the centre distance
        // minus half of each width. For example, centres 100 and 160 with widths 40 and 30 leave
        // 60 − 35 = 25. The vertical gap is the baseline distance minus the first text's size, and
        // a pair passes if either gap is positive.
        for (int i = 1; i < 6; i++) {
            Object[] a = drawn.get(i - 1), b = drawn.get(i);
            float apartX = Math.abs((float) a[1] - (float) b[1]) - ((float) a[3] + (float) b[3]) / 2;
            float apartY = Math.abs((float) a[2] - (float) b[2]) - (float) a[4];
            assertTrue(a[0] + " overlaps " + b[0], Math.max(apartX, apartY) > 0);
        }

        assertEquals("lock", views.click(R.id.protection_plug_button).getString("tag"));
        views.message(new JSONObject().put("isProtected", 1));
        assertEquals("unlock", views.click(R.id.protection_plug_button).getString("tag"));

        views.find(R.id.rename_plug_button).performClick();
        assertEquals("rename", views.confirm().getString("tag"));
        views.find(R.id.delete_plug_button).performClick();
        assertEquals("delete", views.confirm().getString("tag"));

        views.show("PowerPlugDetailView", new JSONArray().put(plug));
        // The details button does not open the KNX view itself. It sends subView with the view
        // name, and the test then shows that view with the same plug data.
        JSONObject details = views.click(R.id.details_plug_button);
        assertEquals("subView", details.getString("tag"));
        assertEquals("PowerPlugKNXDetailView", details.getString("newView"));

        views.show(details.getString("newView"), new JSONArray().put(plug));
        EditText group = views.find(R.id.groupAddressInput);
        assertEquals("1/0/1", group.getText().toString());
        assertEquals("1/0/2", ((EditText) views.find(R.id.readAddressInput)).getText().toString());
        // "1/0/x" is rejected with the "Wrong" error on its layout, and nothing is sent within 200
        // ms. "1/2/13" below is accepted.
        group.setText("1/0/x");
        views.find(R.id.saveButton).performClick();
        assertEquals("Wrong", String.valueOf(((TextInputLayout) views.find(R.id.textInputLayout2)).getError()));
        assertNull(views.host.next(200, views.callbackId));

        group.setText("1/2/13");
        JSONObject saved = views.click(R.id.saveButton);
        assertEquals("SaveKNXPowerPlug", saved.getString("tag"));
        // The saved value still carries toggleSwitchStateOnActivation true from the plug's
        // settings.
        assertEquals(true, saved.getJSONObject("value").getBoolean("toggleSwitchStateOnActivation"));

        // a plug without KNX settings opens an empty form
        views.show(details.getString("newView"), new JSONArray().put(new JSONObject().put("dosId", "plug2")));
        assertEquals("", ((EditText) views.find(R.id.groupAddressInput)).getText().toString());
    }

    @Test
    public void cameraShowsItsSnapshotAndVacuumRobotSendsCommands() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_dooropener_locked_200dp.png"));
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the snapshot URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/snapshot.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/snapshot.png";
            views.show("PresenceCameraDetailView", new JSONArray().put(new JSONObject().put("dosId", "cam1").put("isProtected", 0)
                    .put("snapshotUrl", url)));
            ImageView preview = views.find(R.id.presenceCameraPreview);
            long end = System.currentTimeMillis() + 5000;
            // The preview is polled, pumping host.next in 50 ms steps, until its drawable becomes
            // a BitmapDrawable or 5 s pass. The loaded image is then expected to be 96 pixels
            // wide.
            while (!(preview.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end) {
                views.host.next(50, "none");
            }
            assertEquals(96, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        } finally {
            server.stop(0);
        }

        // The robot's data is two objects: the name and protection first, the live state second.
        // State "run" shows Cleaning, and level 60 sets the battery drawable to level 3.
        views.show("VacuumRobotDetailView", new JSONArray().put(new JSONObject().put("name", "Robby").put("isProtected", 0))
                .put(new JSONObject().put("state", "run").put("level", 60)));
        assertEquals("Cleaning", text(R.id.textViewStatus));
        assertEquals(3, ((ImageView) views.find(R.id.imageViewBatteryLevel)).getDrawable().getLevel());
        JSONObject command = views.click(R.id.btnStart);
        assertEquals("setState", command.getString("tag"));
        assertEquals("START", command.getString("value"));
        views.find(R.id.btnRename).performClick();
        // The new name is typed into the dialog's field before its positive button is pressed, and
        // the rename result is read after that.
        AlertDialog rename = views.alert();
        ((EditText) rename.findViewById(R.id.editTextRename)).setText("Robo");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject renamed = views.result();
        assertEquals("rename", renamed.getString("tag"));

        // while charging the battery animates, until the view is closed
        views.message(new JSONObject().put("state", "charge"));
        ImageView battery = views.find(R.id.imageViewBatteryLevel);
        // After the dismiss, the battery level is sampled; 2.5 s later it must be unchanged,
        // showing that the charging animation stopped with the view.
        views.view.dismiss();
        views.host.next(100, "none");
        int level = battery.getDrawable().getLevel();
        Thread.sleep(2500);
        views.host.next(100, "none");
        assertEquals(level, battery.getDrawable().getLevel());
    }
}
