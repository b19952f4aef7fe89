package de.jallator.plugin.core.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * Facts about the device the app runs on: its locale, name, size class, installed apps and id.
 */
public class DeviceInfo {

    private Activity activity;

    public DeviceInfo(Activity activity) {
        this.activity = activity;
    }

    /** The current locale, such as "de_DE". */
    public String getLocaleName() {
        return Locale.getDefault().toString();
    }

    /** Manufacturer and model, such as "samsung SM-G930F". */
    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** True for a large or extra-large screen. */
    public boolean isTabletDevice() {
        // The mask keeps only the size bits; the size constants rise from small to extra-large, so
        // extra-large counts too.
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean isAppInstalled(String packageName) {
        try {
            // Flags 0 asks for no extra details; only whether the package exists matters.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean playClickSound() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // getSystemService can return null; then nothing plays and the result is false.
        if (audioManager == null) {
            return false;
        }
        // True only means the click was requested.
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
        return true;
    }

    /** The id that Android keeps for this app on this device (ANDROID_ID). */
    public String getDeviceId() {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** True on the SDK's emulators, whose builds name themselves "generic" or "sdk". */
    public boolean isEmulator() {
        // One match is enough; any device whose build values fit these patterns is reported as an
        // emulator too.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.startsWith("sdk")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu");
    }
}
