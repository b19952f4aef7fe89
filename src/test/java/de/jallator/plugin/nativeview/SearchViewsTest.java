/*
 * Opens the device search, the manual service search and SetupBoxView through NativeViewPlugin,
 * then feeds them search results and replies as JavaScript messages. send passes a message through
 * the plugin and idles the main looper so the view has handled it before the test looks. tap lays
 * out a result list and clicks one row. Requests to JavaScript are read with views.result, and
 * CouchbasePlugin queries show what a chosen linkit saved per room. The tests cover repeated
 * results, the progress dialog closing after 31 s of looper time, setup errors shown as a single
 * alert, and views closing after a choice.
 */
package de.jallator.plugin.nativeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.views.SetupBoxes.HueDeviceConnectorSetupBoxView;
import de.jallator.plugin.nativeview.views.SetupBoxes.NestServiceSetupBoxView;
import de.jallator.plugin.nativeview.views.devicesearch.LinkitSelectionView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Device and service search results and the linkit selection, opened through NativeViewPlugin. */
@RunWith(RobolectricTestRunner.class)
public class SearchViewsTest {

    /**
     * views.view is the dialog that find acts on; show sets it, and the manual search test
     * repoints it.
     */
    private final ViewHost views = new ViewHost();

    /**
     * Builds a dosInfo whose userName is the name plus " 1", e.g. "Plug" gives "Plug 1", which a
     * saved linkit then carries as its name; SetupBoxesTest uses it too.
     */
    static JSONObject dos(String dosId, String connector, String name) throws Exception {
        return new JSONObject().put("dosId", dosId).put("connector", connector).put("name", name).put("userName", name + " 1");
    }

    /** A message from JavaScript to the open view. */
    private void send(JSONObject data) throws Exception {
        views.host.callAndWait("NativeViewPlugin", "message", new JSONArray().put(data).toString());
        // Idling the main looper runs whatever the plugin posted to the UI thread, so the view has
        // updated before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NativeView fragment(String tag) {
        return (NativeView) views.host.activity.getFragmentManager().findFragmentByTag(tag);
    }

    private void tap(NativeView view, int list, int position) throws Exception {
        // A RecyclerView only creates view holders during layout, so the list is measured and laid
        // out at 1000 by 1000 first; without that, findViewHolderForAdapterPosition finds no
        // holder.
        RecyclerView recycler = (RecyclerView) view.getDialog().findViewById(list);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 1000);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        // 50 ms of next lets the view opened by the row come up.
        views.host.next(50, "none");
    }

    /** The alert dialogs on screen: a setup error comes up once. */
    private static int alertsShown() {
        // Counts only AlertDialogs still showing among all dialogs Robolectric recorded, so an
        // earlier, dismissed alert does not add to the count.
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            count += dialog instanceof AlertDialog && dialog.isShowing() ? 1 : 0;
        }
        return count;
    }

    private static JSONObject linkit(String prototype) throws Exception {
        // Minimal supported-linkit entry in which the prototype name serves as both object name
        // and title.
        return new JSONObject().put("XRObjectName", prototype).put("title", prototype).put("summary", "").put("storeImgName", "");
    }

    private int linkitsInRoom(String roomId) throws Exception {
        // Queries the LinkitRegistryModel_roomId view with one room as key and counts the rows
        // returned.
        return new JSONArray(views.host.callAndWait("CouchbasePlugin", "queryView",
                new JSONArray().put("LinkitRegistryModel_roomId").put(new JSONObject().put("keys", new JSONArray().put(roomId))).toString())
                .message()).length();
    }

    @Test
    public void devicesAreListedAndOpenTheirSetupOrTheLinkitSelection() throws Exception {
        // Couchbase is initialized for user1 first because the test later reads the linkits saved
        // for the room.
        views.host.callAndWait("CouchbasePlugin", "initialize", "[\"user1\"]");
        views.show("DeviceSearchResultView", new JSONArray().put(new JSONObject().put("activeRoomId", "room-1")));
        // Opening the view sends a device search request at once, and a progress dialog is up
        // meanwhile.
        JSONObject search = views.result();
        assertEquals("search", search.getString("tag"));
        assertEquals("device", search.getString("type"));
        assertTrue(fragment("progressDialog").isAdded());

        JSONObject bridge = dos("hue-1", "HueDeviceConnector", "Bridge");
        // The bridge result is sent twice, yet the list holds 2 rows, so a second result for the
        // same device adds no row.
        send(new JSONObject().put("deviceSearchResult", new JSONObject().put("dosInfo", bridge).put("requiresSetup", true)));
        send(new JSONObject().put("deviceSearchResult", new JSONObject().put("dosInfo", dos("plug-1", "TPLinkDeviceConnector", "Plug"))
                .put("requiresSetup", false)));
        send(new JSONObject().put("deviceSearchResult", new JSONObject().put("dosInfo", bridge).put("requiresSetup", true)));
        assertEquals(2, ((RecyclerView) views.find(R.id.rv_device_search_result)).getAdapter().getItemCount());
        assertEquals("2 devices found", ((TextView) views.find(R.id.tv_total_device)).getText().toString());
        // Advancing the main looper by 31 seconds must leave the progress dialog closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(fragment("progressDialog"));

        // Row 0 is the bridge, which needs setup: it opens the Hue setup box, and that box asks
        // JavaScript to authorize the bridge.
        tap(views.view, R.id.rv_device_search_result, 0);
        assertTrue(fragment("setupBoxView") instanceof HueDeviceConnectorSetupBoxView);
        assertEquals("authorizeBridge", views.result().getString("action"));
        // A setup error closes the setup box and shows its text in exactly one alert.
        send(new JSONObject().put("setupResponse", new JSONObject().put("error", "Press the link button")));
        assertNull(fragment("setupBoxView"));
        assertEquals("Press the link button", shadowOf(views.alert()).getMessage().toString());
        assertEquals(1, alertsShown());
        views.alert().dismiss();

        // Row 1, the plug, needs no setup and goes to the linkit selection, which asks JavaScript
        // for the linkits supported by that dosId.
        tap(views.view, R.id.rv_device_search_result, 1);
        assertTrue(fragment("linkitSetupBoxView") instanceof LinkitSelectionView);
        JSONObject request = views.result();
        assertEquals("getSupportedLinkits", request.getString("tag"));
        assertEquals("plug-1", request.getJSONObject("dosInfo").getString("dosId"));
        // With a single supported linkit, no tap is needed: the selection saves it for room-1,
        // asks for a main screen reload, and the search result view closes.
        send(new JSONObject().put("supportedLinkits", new JSONArray().put(linkit("PowerPlug"))));
        assertEquals("reloadMainScreen", views.result().getString("tag"));
        assertEquals(1, linkitsInRoom("room-1"));
        assertNull(fragment("DeviceSearchResultView"));
    }

    @Test
    public void manualSearchListsServicesAndOpensTheirSetup() throws Exception {
        views.show("DeviceSearchResultView", new JSONArray().put(new JSONObject().put("activeRoomId", "room-1")));
        // Drains the device search request sent on opening, so the next result read is the manual
        // search's.
        views.result();
        views.find(R.id.btn_manuel_device).performClick();
        views.host.next(50, "none");
        // The manual search opens as resultView, and find must be pointed at it.
        views.view = fragment("resultView");
        JSONObject search = views.result();
        assertEquals("manual", search.getString("type"));

        // A newService result goes to the available list and an existingAccount result to the
        // added list, giving one row each.
        send(new JSONObject().put("serviceSearchResult", new JSONObject().put("type", "newService")
                .put("dosInfo", dos("nest-1", "NestServiceConnector", "Nest")).put("requiresSetup", true)));
        send(new JSONObject().put("serviceSearchResult", new JSONObject().put("type", "existingAccount")
                .put("dosInfo", dos("tesla-1", "TeslaDeviceConnector", "Tesla")).put("requiresSetup", true)));
        assertEquals(1, ((RecyclerView) views.find(R.id.rv_available)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) views.find(R.id.rv_added)).getAdapter().getItemCount());

        // Nest needs setup, and its box first asks JavaScript whether the user is logged in.
        tap(views.view, R.id.rv_available, 0);
        assertTrue(fragment("setupBoxView") instanceof NestServiceSetupBoxView);
        JSONObject request = views.result();
        assertEquals("requestData", request.getString("tag"));
        assertEquals("isLoggedIn", request.getString("dataType"));
        // The setup error again shows as exactly one alert.
        send(new JSONObject().put("setupResponse", new JSONObject().put("error", "Wrong password")));
        assertEquals("Wrong password", shadowOf(views.alert()).getMessage().toString());
        assertEquals(1, alertsShown());

        // Done closes the manual search together with its setup box.
        views.find(R.id.btn_done).performClick();
        views.host.next(50, "none");
        assertNull(fragment("resultView"));
        assertNull(fragment("setupBoxView"));
    }

    @Test
    public void aChosenLinkitIsSavedForTheRoom() throws Exception {
        views.host.callAndWait("CouchbasePlugin", "initialize", "[\"user1\"]");
        JSONObject plug = dos("plug-2", "TPLinkDeviceConnector", "Plug");
        // SetupBoxView for a device that needs no setup goes straight to the linkit selection.
        views.show("SetupBoxView", new JSONArray().put(new JSONObject().put("dosInfo", plug).put("activeRoomId", "room-2")
                .put("requiresSetup", false)));
        assertTrue(views.view instanceof LinkitSelectionView);
        assertEquals("getSupportedLinkits", views.result().getString("tag"));
        // With two supported linkits nothing is saved until one is tapped; row 1 is PowerMeter.
        send(new JSONObject().put("supportedLinkits", new JSONArray().put(linkit("PowerPlug")).put(linkit("PowerMeter"))));
        assertEquals(2, ((RecyclerView) views.find(R.id.rv_devices)).getAdapter().getItemCount());
        assertEquals(0, linkitsInRoom("room-2"));

        tap(views.view, R.id.rv_devices, 1);
        assertEquals("reloadMainScreen", views.result().getString("tag"));
        // The saved linkit has the tapped prototype and the device's userName as its name, and the
        // device itself is stored once under its dosId.
        JSONArray saved = new JSONArray(views.host.callAndWait("CouchbasePlugin", "queryView",
                "[\"LinkitRegistryModel_roomId\",{\"keys\":[\"room-2\"]}]").message());
        assertEquals("PowerMeter", saved.getJSONObject(0).getString("linkitPrototype"));
        assertEquals("Plug 1", saved.getJSONObject(0).getString("name"));
        assertEquals(1, new JSONArray(views.host.callAndWait("CouchbasePlugin", "queryView",
                "[\"DoSRegistryModel_dosId\",{\"keys\":[\"plug-2\"]}]").message()).length());
        assertNull(fragment("SetupBoxView"));
    }
}
