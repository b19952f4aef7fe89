/*
 * Works through the settings view, the room editor and the scene creation view via ViewHost. It
 * drives preferences, dialogs, lists and grids as a user would and reads the tagged result each
 * action sends back. The room tests first initialize CouchbasePlugin for a user, so room changes
 * are stored and can be queried back. Helpers find the newest dialog and press its positive
 * button, then pump the host. Other helpers locate a dialog's text field by searching its view
 * tree and simulate a drag between list rows with three touch events.
 */
package de.jallator.plugin.nativeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.core.model.RoomRegistryModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings, room editing and scene creation, opened through NativeViewPlugin. */
@RunWith(RobolectricTestRunner.class)
public class EditViewsTest {

    private final ViewHost views = new ViewHost();

    private AlertDialog latestDialog() throws Exception {
        return views.alert();
    }

    /**
     * The short host.next after each press lets the view act on the button before the test checks
     * anything.
     */
    private void press(AlertDialog dialog) throws Exception {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        views.host.next(50, "none");
    }

    private void clickPreference(PreferenceFragment preferences, String key) {
        // The preference's own click listener is called directly, the same listener a tap would
        // trigger.
        Preference preference = preferences.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void settingsChangePasswordHomeNetworkServerModeAndAccount() throws Exception {
        // An account type is stored before the view opens, and views.wifi is given "Office", while
        // the view's data names "Home" as the home network.
        PreferenceManager.getDefaultSharedPreferences(views.host.activity).edit().putString("loginInfo_accountType", "jallator").commit();
        views.wifi("Office");

        views.callbackId = views.host.call("NativeViewPlugin", "show", new JSONArray().put("SettingsView")
                .put(new JSONObject().put("homeNetwork", "Home").put("isServer", true).put("oldPassword", "alt")).toString());
        views.host.next(100, views.callbackId);
        // The settings are a PreferenceFragment found by the preferenceFragment id. isServer true
        // reads "Server", and the home network reads "Home network: Home".
        PreferenceFragment preferences = (PreferenceFragment) views.host.activity.getFragmentManager().findFragmentById(R.id.preferenceFragment);
        assertNotNull(preferences);
        assertEquals("Server", String.valueOf(preferences.findPreference("isServer").getSummary()));
        assertEquals("Home network: Home", String.valueOf(preferences.findPreference("homeNetwork").getSummary()));

        clickPreference(preferences, "changePassword");
        AlertDialog password = latestDialog();
        ((EditText) password.findViewById(R.id.editTextOldPassword)).setText("alt");
        ((EditText) password.findViewById(R.id.editTextNewPassword)).setText("neu");
        ((EditText) password.findViewById(R.id.editTextConfirmPassword)).setText("anders");
        // Mismatched new and confirm passwords put an error on the confirm field and send nothing
        // within 100 ms. The same dialog then succeeds once the two match, and the result carries
        // the new password.
        press(password);
        assertEquals("The passwords do not match", String.valueOf(((EditText) password.findViewById(R.id.editTextConfirmPassword)).getError()));
        assertNull(views.host.next(100, views.callbackId));
        ((EditText) password.findViewById(R.id.editTextConfirmPassword)).setText("neu");
        press(password);
        JSONObject changed = views.result();
        assertEquals("changePassword", changed.getString("tag"));
        assertEquals("neu", changed.getString("newPassword"));

        clickPreference(preferences, "homeNetwork");
        press(latestDialog());
        JSONObject home = views.result();
        assertEquals("setHomeNetwork", home.getString("tag"));

        CheckBoxPreference server = (CheckBoxPreference) preferences.findPreference("isServer");
        // The change listener is called with false. The test does not check the box itself, only
        // that changeServerMode is sent.
        server.getOnPreferenceChangeListener().onPreferenceChange(server, false);
        assertEquals("changeServerMode", views.result().getString("tag"));

        clickPreference(preferences, "deleteAccount");
        AlertDialog delete = latestDialog();
        ((EditText) delete.findViewById(R.id.editTextDeleteAccount)).setText("delete?");
        // "delete?" is refused with an error, and the exact text DELETE is accepted. Success sends
        // accountDelete followed by viewClose.
        press(delete);
        assertEquals("Please type DELETE to confirm", String.valueOf(((EditText) delete.findViewById(R.id.editTextDeleteAccount)).getError()));
        ((EditText) delete.findViewById(R.id.editTextDeleteAccount)).setText("DELETE");
        press(delete);
        assertEquals("accountDelete", views.result().getString("tag"));
        assertEquals("viewClose", views.result().getString("tag"));

        // the system saves the app's state, then destroys it, with the settings open
        views.host.call("NativeViewPlugin", "show", new JSONArray().put("SettingsView").put(new JSONObject()).toString());
        views.host.next(100, "none");
        // The test passes if pausing, saving state and destroying the activity with the settings
        // open throw nothing.
        Instrumentation system = new Instrumentation();
        system.callActivityOnPause(views.host.activity);
        system.callActivityOnSaveInstanceState(views.host.activity, new Bundle());
        system.callActivityOnDestroy(views.host.activity);
    }

    /** The text field that the dialog was given. */
    private static EditText editText(AlertDialog dialog) {
        return editText(shadowOf(dialog).getView());
    }

    /**
     * Depth-first search: it returns the view itself if it is an EditText. Otherwise it returns
     * the first EditText found among the children in order, or null when there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Touches land at x 10, 5 px below each row's top: down on row from, a move to row to, and up
     * there, 50 ms apart by event time. Both rows must be laid out, because getChildAt returns
     * only rows currently shown.
     */
    private void drag(ListView list, int from, int to) {
        float x = 10;
        float fromY = list.getChildAt(from).getTop() + 5;
        float toY = list.getChildAt(to).getTop() + 5;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, toY, 0));
    }

    @Test
    public void theFirstRoomIsAddedToAProfileWithoutRooms() throws Exception {
        // The first left-toolbar click switches to the edit list, as the next test checks, and the
        // second opens the add dialog. With an empty profile, the new room becomes the edit list's
        // only row.
        views.host.callAndWait("CouchbasePlugin", "initialize", "[\"user1\"]");
        views.show("RoomEditView", new JSONArray());
        views.find(R.id.toolbar_button_left).performClick();
        views.find(R.id.toolbar_button_left).performClick();
        AlertDialog add = latestDialog();
        editText(add).setText("Kitchen");
        press(add);
        assertEquals(1, ((ListView) views.find(R.id.list_view_edit)).getAdapter().getCount());
    }

    @Test
    public void roomsAreAddedRenamedReorderedAndDeleted() throws Exception {
        views.host.callAndWait("CouchbasePlugin", "initialize", "[\"user1\"]");
        JSONArray rooms = new JSONArray().put(new JSONObject().put("roomName", "Kitchen").put("profileId", "p1"))
                .put(new JSONObject().put("roomName", "Bath").put("profileId", "p1"));
        views.show("RoomEditView", rooms);
        View firstRow = ((ListView) views.find(R.id.list_view)).getChildAt(0);
        assertEquals("Kitchen", ((TextView) firstRow.findViewById(R.id.label)).getText().toString());

        views.find(R.id.toolbar_button_left).performClick();
        ListView edit = views.find(R.id.list_view_edit);
        assertEquals(View.VISIBLE, edit.getVisibility());
        views.find(R.id.toolbar_button_left).performClick();
        AlertDialog add = latestDialog();
        editText(add).setText("Office");
        press(add);
        assertEquals(3, edit.getAdapter().getCount());
        // The stored rooms for profile p1 are queried back, and Office comes first in that query's
        // result.
        JSONArray saved = new JSONArray(views.host.callAndWait("CouchbasePlugin", "queryView",
                "[\"RoomRegistryModel_profileId\",{\"keys\":[\"p1\"]}]").message());
        assertEquals("Office", saved.getJSONObject(0).getString("roomName"));

        views.host.next(100, "none");
        // Dragging row 0 to row 2 moves Kitchen to position 2.
        drag(edit, 0, 2);
        assertEquals("Kitchen", ((RoomRegistryModel) edit.getAdapter().getItem(2)).getRoomName());

        views.host.next(100, "none");
        edit.getChildAt(0).findViewById(R.id.label).performClick();
        AlertDialog rename = latestDialog();
        editText(rename).setText("Bathroom");
        press(rename);
        assertEquals("Bathroom", ((RoomRegistryModel) edit.getAdapter().getItem(0)).getRoomName());

        views.host.next(100, "none");
        edit.getChildAt(1).findViewById(R.id.delete_button).performClick();
        assertEquals(2, edit.getAdapter().getCount());

        // Back closes the editor and returns the final list: Bathroom comes first, and the second
        // entry has roomIndex 1.
        views.view.getDialog().onBackPressed();
        JSONObject result = views.result();
        assertEquals("return_value", result.getString("tag"));
        JSONArray order = result.getJSONArray("value");
        assertEquals("Bathroom", order.getJSONObject(0).getString("roomName"));
        assertEquals(1, order.getJSONObject(1).getInt("roomIndex"));

        views.show("RoomEditView", rooms);
        ListView list = views.find(R.id.list_view);
        // Outside edit mode, tapping a row of list_view selects that room; row 1 of the reopened
        // list is Bath.
        list.performItemClick(list.getChildAt(1), 1, 0);
        JSONObject selected = views.result();
        assertEquals("room_selected", selected.getString("tag"));
        assertEquals("Bath", selected.getJSONObject("value").getString("roomName"));
    }

    @Test
    public void scenesAreCreatedWithTheirIcon() throws Exception {
        views.show("SumitCreateView", new JSONArray().put(new JSONObject()));
        views.find(R.id.button_select_icon).performClick();
        views.host.next(100, "none");
        // The icon picker opened from the create view is a separate NativeView fragment, found by
        // its tag, and its dialog holds the grid.
        NativeView icons = (NativeView) views.host.activity.getFragmentManager().findFragmentByTag("sumit_icon_selection");
        GridView grid = (GridView) icons.getDialog().findViewById(R.id.grid_view);
        // The grid holds four icons. Position 1 yields "0001.png" here and position 3 yields
        // "0003.png" below, so a position gives the four-digit name of the same number.
        assertEquals(4, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        views.host.next(100, "none");
        ((EditText) views.find(R.id.input_name)).setText("Movie night");
        JSONObject created = views.click(R.id.button_create);
        assertEquals("create", created.getString("tag"));
        assertEquals("Movie night", created.getString("name"));
        assertEquals("0001.png", created.getString("icon"));

        // Shown on its own, the icon view sends the choice as a changeIcon result with iconName.
        views.show("SumitIconSelectionView", new JSONArray().put(new JSONObject().put("currentImage", "0002.png")));
        GridView alone = views.find(R.id.grid_view);
        alone.performItemClick(alone.getChildAt(3), 3, 0);
        JSONObject changed = views.result();
        assertEquals("changeIcon", changed.getString("tag"));
        assertEquals("0003.png", changed.getString("iconName"));
    }
}
