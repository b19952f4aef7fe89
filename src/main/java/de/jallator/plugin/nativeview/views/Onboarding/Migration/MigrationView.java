/*
 * Shows the migration consent screen as a dialog: two checkboxes (privacy and AGB) must both be
 * ticked before Next is enabled, and three texts get clickable links. Next sends a migration start
 * request on a background thread with the session id from the fragment arguments. Start and status
 * responses both go through handleMigrationResponse. A 202 starts a single scheduler that polls
 * the status every few seconds, 200 stops polling and logs in with the stored email and password,
 * and any other code shows an error. A plugin message reporting initSuccess closes the view, and
 * back or Later returns to the login landing view.
 */
package de.jallator.plugin.nativeview.views.Onboarding.Migration;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.common.Network.ApiError;
import de.jallator.plugin.nativeview.common.Network.ApiResult;
import de.jallator.plugin.nativeview.common.Network.JallaTorClient;
import de.jallator.plugin.nativeview.views.Onboarding.Login.LoginHelperView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MigrationView extends LoginHelperView {

    private CheckBox cbPrivacy;
    private CheckBox cbAGB;
    private Button btnNext;
    private Button btnLater;

    private TextView tvPrivacy;
    private TextView tvAGB;
    private TextView tvFootnote;

    /**
     * Email and password are kept only to log in once migration answers 200; the session id goes
     * with every start and status request.
     */
    private String mEmail;
    private String mPassword;
    private String mSessionId;

    /**
     * Used as both the initial delay and the delay between polls. With 5, the first status request
     * runs 5 s after a 202, and each later one 5 s after the previous one finished.
     */
    private int updateIntervalInSeconds = 5;
    private ScheduledExecutorService mScheduler;
    /**
     * Set when polling starts and cleared in stopMigrationStatusRequest, so repeated 202 answers
     * reuse the running scheduler instead of creating another.
     */
    private boolean mIsSchedulerRunning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loading parameters
        Bundle bundle = this.getArguments();
        // Without arguments all three values stay null and are passed on as null to the requests
        // and the login.
        if (bundle != null) {
            mEmail = bundle.getString("email");
            mPassword = bundle.getString("password");
            mSessionId = bundle.getString("sessionId");
        }
    }

    /**
     * The Next button starts the request, and Later leaves. Both checkboxes call
     * updateButtonStatus on every change, so Next follows their combined state.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // Inflate View from XML
        View view = inflater.inflate(R.layout.migration_view, container);

        // Next button
        btnNext = (Button) view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new ActionListener());

        // Cancel Button
        btnLater = (Button) view.findViewById(R.id.btn_cancel);
        btnLater.setOnClickListener(new ActionListener());

        // Checkboxes
        cbPrivacy = (CheckBox) view.findViewById(R.id.cb_privacy);
        cbAGB = (CheckBox) view.findViewById(R.id.cb_agb);

        // Listener
        cbPrivacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateButtonStatus();
            }
        });

        cbAGB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateButtonStatus();
            }
        });

        // Privacy Text Link
        tvPrivacy = (TextView) view.findViewById(R.id.tv_privacy);
        createHyperlink(tvPrivacy, this.getString(R.string.label_tos_privacy_span), this.getString(R.string.url_privacy));

        // AGB Text Link
        tvAGB = (TextView) view.findViewById(R.id.tv_agb);
        createHyperlink(tvAGB, this.getString(R.string.label_tos_agb_span), this.getString(R.string.url_terms_conditions));

        // Footnote
        tvFootnote = (TextView) view.findViewById(R.id.tv_footnote);
        createHyperlink(tvFootnote, this.getString(R.string.label_migration_footnote_span), this.getString(R.string.url_faq));

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // Back is routed to the login landing view instead of just dismissing the dialog.
        return new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed(){
                openLoginLandingView(true);
            }
        };
    }

    @Override
    public void onMessage(JSONArray msg) throws JSONException {
        // Only the first element of the message is read. A missing initSuccess key or a false
        // value leaves the view open.
        if(msg.length() > 0){
            JSONObject object = msg.getJSONObject(0);
            if(object.has("initSuccess")) {
                boolean initSuccess = object.getBoolean("initSuccess");

                if(initSuccess) {
                    // Initialisation succeeded - close the view!
                    closeNativeView();
                }
            }
        }
    }

    // PRIVATE METHODS
    /*
     * Modifies the button of checked checkboxes.
     */
    private void updateButtonStatus(){

        // Next is enabled only while both checkboxes are ticked; unticking either one disables it
        // again.
        if(cbPrivacy.isChecked() && cbAGB.isChecked()){
            btnNext.setEnabled(true);
        } else {
            btnNext.setEnabled(false);
        }
    }

    /**
     * Called from executor threads, so the widget changes are posted to the UI thread. If the
     * fragment is detached, getActivity() returns null and the exception is only printed.
     */
    private void enableInputs(final boolean isEnable) {
        try {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnNext.setEnabled(isEnable);
                    btnLater.setEnabled(isEnable);
                    cbPrivacy.setEnabled(isEnable);
                    cbAGB.setEnabled(isEnable);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the per-click executor thread. Any ApiError stops polling, re-enables the inputs and
     * is passed on with its code set to -2.
     */
    private void sendMigrationStartRequest() {
        JallaTorClient jallaTorClient;
        ApiResult apiResult;
        try {
            jallaTorClient = new JallaTorClient(this.getActivity());
            apiResult = jallaTorClient.sendMigrationStartRequest(mSessionId);
            handleMigrationResponse(apiResult);
        } catch (ApiError error) {
            stopMigrationStatusRequest();
            error.setCode(-2);
            handleErrorResponse(error);
        }
    }

    /**
     * Runs on the scheduler thread each poll and handles errors the same way as the start request,
     * so an error also ends polling.
     */
    private void sendMigrationStatusRequest() {
        JallaTorClient jallaTorClient;
        ApiResult apiResult;
        try {
            jallaTorClient = new JallaTorClient(this.getActivity());
            apiResult = jallaTorClient.sendMigrationStatusRequest(mSessionId);
            handleMigrationResponse(apiResult);
        } catch (ApiError error) {
            stopMigrationStatusRequest();
            error.setCode(-2);
            handleErrorResponse(error);
        }
    }

    @Override
    public void onDestroy() {
        // Polling ends with the view.
        if (mScheduler != null) {
            // shutdown() stops further scheduled polls; a request already running still completes.
            mScheduler.shutdown();
        }
        super.onDestroy();
    }

    private void stopMigrationStatusRequest() {
        if (mScheduler != null) {
            mScheduler.shutdown();
            mIsSchedulerRunning = false;
        }
        enableInputs(true);
    }

    /**
     * Shared by the start and status requests. Trace: start gives 202, so the scheduler is
     * created. A poll gives 202 again, and the flag blocks a second scheduler. The next poll gives
     * 200, so polling stops and the login runs.
     */
    private void handleMigrationResponse(ApiResult apiResult) {
        int responseCode = apiResult.getCode();
        apiResult.getData();
        try {
            // Every answer other than 202 ends polling and re-enables the inputs before the branch
            // below runs, whether it succeeded or failed.
            if (responseCode != 202) {
                stopMigrationStatusRequest();
            }
            if (responseCode == 200) {
                sendLoginData(mEmail, mPassword, true);
            } else if (responseCode == 202) {
                if (!mIsSchedulerRunning) {
                    mIsSchedulerRunning = true;
                    mScheduler = Executors.newScheduledThreadPool(1);
                    mScheduler.scheduleWithFixedDelay(new UpdateWorker(), updateIntervalInSeconds, updateIntervalInSeconds, TimeUnit.SECONDS);
                }
            } else {
                closeChildView();
                showErrorMessage(getString(R.string.label_error), getString(R.string.label_migration_error));
            }
        } catch (Exception e) {
            // A failure while logging in or showing the error still closes the child view.
            closeChildView();
            e.printStackTrace();
        }
    }

    /*
     * Transforms a string to a hyper-text-link.
     */
    private void createHyperlink(TextView tv, String textToHighlight, String url) {
        // Marks every occurrence of the span text as a link, not just the first one. If the text
        // is absent, matchStart is -1 and the loop never runs.
        String text = tv.getText().toString();
        // indexOf works on the plain string while spans are set on a SpannableString copy, so the
        // offsets match. Example: in "a x b x" with "x", spans cover [2,3) and [6,7), and the
        // search stops when searchFrom reaches 7, the length.
        int matchStart = text.indexOf(textToHighlight, 0);

        Spannable wordToSpan = new SpannableString(tv.getText());

        for (int searchFrom = 0; searchFrom < text.length() && matchStart != -1; searchFrom = matchStart + 1) {
            matchStart = text.indexOf(textToHighlight, searchFrom);

            if (matchStart == -1) break;

            // A new span is made per match. Each one opens the same url, is drawn without
            // underline and uses the widget colour.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    openUrl(url);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(getResources().getColor(R.color.jallator_widget));
                }
            };

            wordToSpan.setSpan(clickableSpan, matchStart, matchStart + textToHighlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(wordToSpan, TextView.BufferType.SPANNABLE);
            // LinkMovementMethod is what passes taps on the text to the spans' onClick; without it
            // the links are only coloured.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /*
     * Opens an URL in browser.
     */
    private void openUrl(String urlString) {
        // Hands the URL to whichever app handles an ACTION_VIEW intent for it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        startActivity(browserIntent);
    }

    /**
     * One class serves both buttons and tells them apart by comparing the clicked view.
     */
    private class ActionListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(v == btnNext){
                // A new single-thread executor is made per click and shut down once its request
                // has run. Inputs are disabled right after submitting the request to block a
                // second start.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        sendMigrationStartRequest();
                    }
                });
                executor.shutdown();
                enableInputs(false);
                // The progress dialog is shown while the start request and any polling run in the
                // background.
                openProgressDialogMigration(getString(R.string.label_migration_progress_title),
                        getString(R.string.label_migration_progress_description), false, 300);

            } else if(v == btnLater){
                // Later leaves the migration without sending any request.
                openLoginLandingView(true);
            }
        }
    }

    /**
     * The periodic task given to the scheduler; each run is one status request.
     */
    private class UpdateWorker implements Runnable {
        @Override
        public void run() {
            sendMigrationStatusRequest();
        }
    }
}
