package de.jallator.plugin.nativeview.views.Onboarding.ProgressBar;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.NativeView;

/**
 * A full-screen progress dialog over its parent view. Arguments: "title", "message", "isCancellable"
 * (back closes it) and "timeout" in seconds (30 if not given), after which it closes itself; the parent
 * closes it earlier with closeChildView. "isShowPhone" adds the phone picture of the migration.
 */
public class ProgressView extends NativeView {

    /**
     * The handler is bound to the main looper, so the timeout always runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            // The dialog may already be closed when the timeout fires, and isAdded covers that.
            // The state-loss variant still closes it after onSaveInstanceState.
            if (isAdded()) {
                dismissAllowingStateLoss();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.progress_view, container);
        Bundle arguments = getArguments();
        ((TextView) view.findViewById(R.id.tv_title)).setText(arguments.getString("title"));
        ((TextView) view.findViewById(R.id.tv_message)).setText(arguments.getString("message"));
        view.findViewById(R.id.iv_phone).setVisibility(arguments.getBoolean("isShowPhone") ? View.VISIBLE : View.GONE);
        setCancelable(arguments.getBoolean("isCancellable"));
        // Converts seconds to milliseconds as a long, so 30 gives 30000 ms.
        mHandler.postDelayed(mTimeout, arguments.getInt("timeout", 30) * 1000L);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Drops the pending timeout so it never fires for a view that is gone.
        mHandler.removeCallbacks(mTimeout);
        super.onDestroyView();
    }
}
