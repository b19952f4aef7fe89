package de.jallator.plugin.nativeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.views.Onboarding.Login.LocalLoginView;
import de.jallator.plugin.nativeview.views.Onboarding.Login.LoginLandingView;
import de.jallator.plugin.nativeview.views.Onboarding.Login.SignupView;
import de.jallator.stubs.account.AccountServerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Onboarding from OnboardingLandingView, opened through NativeViewPlugin, against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private final ViewHost views = new ViewHost();
    private AccountServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = new AccountServerStandIn();
        server.addAccount("anna@example.org", "geheim", false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits until the fragment with the tag is on screen and makes it the view that find() searches. */
    private NativeView await(String tag) throws Exception {
        for (int i = 0; i < 100; i++) {
            views.host.next(20, "none");
            NativeView view = (NativeView) views.host.activity.getFragmentManager().findFragmentByTag(tag);
            if (view != null && view.getDialog() != null) {
                views.view = view;
                return view;
            }
        }
        throw new AssertionError(tag + " not shown");
    }

    private void type(int id, String text) {
        ((EditText) views.find(id)).setText(text);
    }

    private void landing(String email) throws Exception {
        views.show("OnboardingLandingView", new JSONArray().put(new JSONObject().put("activeRoomId", "room-1")));
        await("welcomeView");
        views.find(R.id.btn_start).performClick();
        assertTrue(await("loginLandingView") instanceof LoginLandingView);
        type(R.id.et_email, email);
        views.find(R.id.btn_next).performClick();
    }

    @Test
    public void anExistingAccountLogsInWithItsPassword() throws Exception {
        landing("anna@example");
        views.host.next(50, "none");
        assertEquals("Please enter a valid email address", String.valueOf(((EditText) views.find(R.id.et_email)).getError()));

        type(R.id.et_email, "anna@example.org");
        views.find(R.id.btn_next).performClick();
        assertTrue(await("localLogin") instanceof LocalLoginView);
        type(R.id.et_password, "falsch");
        views.find(R.id.btn_next).performClick();
        for (int i = 0; i < 100 && !views.host.activity.isFinishing(); i++) {
            views.host.next(20, "none");
            if (android.app.AlertDialog.class.isInstance(org.robolectric.shadows.ShadowDialog.getLatestDialog())
                    && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()) {
                break;
            }
        }
        assertNotNull(shadowOf(views.alert()).getMessage());
        views.alert().dismiss();

        await("localLogin");
        type(R.id.et_password, "geheim");
        views.find(R.id.btn_next).performClick();
        JSONObject login = views.result();
        assertEquals("loginSuccess", login.getString("tag"));
        assertEquals("anna@example.org", login.getString("email"));
    }

    @Test
    public void aNewAccountSignsUp() throws Exception {
        landing("ben@example.org");
        assertTrue(await("signup") instanceof SignupView);
        type(R.id.et_password, "Sommer2026");
        type(R.id.et_password_repeat, "Sommer2026");
        views.find(R.id.cb_privacy).performClick();
        views.find(R.id.cb_agb).performClick();
        views.find(R.id.btn_signup).performClick();
        JSONObject login = views.result();
        assertEquals("loginSuccess", login.getString("tag"));
        assertEquals("ben@example.org", login.getString("email"));
        assertNotNull(server.getAccount("ben@example.org"));
    }
}
