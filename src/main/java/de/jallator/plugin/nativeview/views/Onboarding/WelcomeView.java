/*
 * Shows the welcome layout with two buttons that share one click listener. The start button
 * records in the default shared preferences that the landing screen has been shown, then opens the
 * login landing view and removes this view. The video button plays an intro video through
 * MediaUtil.
 */
package de.jallator.plugin.nativeview.views.Onboarding;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.jallator.appv2.R;
import de.jallator.plugin.core.media.MediaUtil;

public class WelcomeView extends OnboardingView {
	private Button			btnStart;
	private Button			btnVideo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {		
		View view = inflater.inflate(R.layout.welcome_view, container);
		
		// The listener tells the buttons apart by comparing against these fields, so they must be
		// assigned before any click arrives.
		btnStart = (Button)view.findViewById(R.id.btn_start);
		btnStart.setOnClickListener(new ActionListener());

		btnVideo = (Button)view.findViewById(R.id.btn_video);
		btnVideo.setOnClickListener(new ActionListener());

		return view;
	}

	private void initStart() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("hasShownLandingScreen", true);
		// commit() writes synchronously, so the flag is stored before navigation begins.
		editor.commit();
		// Go to the login landing view
		openLoginLandingView(true);
	}

	/**
	 * Button click listener
	 */
	private class ActionListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Identity comparison with the stored buttons; a click from any other view does
			// nothing.
			if (v == btnStart) {
				initStart();
			} else if (v == btnVideo) {
				MediaUtil mMedia = new MediaUtil(getActivity());
				mMedia.playVideo("http://content.example/video/App-Intro.mp4");
			}
		}
	}
}
