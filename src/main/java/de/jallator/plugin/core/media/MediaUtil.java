package de.jallator.plugin.core.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Helper class for media features.
 */
public class MediaUtil {
    private Activity mActivity;

    /**
     * Creates the Media utilities
     *
     * @param activity the main activity
     */
    public MediaUtil(Activity activity) {
        mActivity = activity;
    }

    /**
     * Loads the target url via an implicit intent to start an external intent to open the url
     *
     * @param url the valid URL
     * @return returns true on success, otherwise false
     */
    public boolean playVideo(String url) {
        // Empty or null input is rejected before any intent is built, so startActivity is never
        // called with it.
        if (url == null || url.isEmpty()) {
            return false;
        }

        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // setDataAndType replaces the data set by the constructor and adds the "video/mp4" MIME
        // type. With no activity that can handle the intent, false is returned.
        webIntent.setDataAndType(Uri.parse(url), "video/mp4");
        try {
            mActivity.startActivity(webIntent);
        } catch (ActivityNotFoundException e) {
            return false;
        }

        return true;
    }
}
