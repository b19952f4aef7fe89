/*
 * Adjusts the host activity's window: screen brightness, the keep-screen-on flag and the requested
 * orientation. Window changes are wrapped in small Runnable tasks and posted with runOnUiThread.
 * As a result, setBrightness and setKeepScreenOn return before the change is applied, and their
 * true result only means the task was posted. Orientation names are mapped to ActivityInfo
 * constants and applied directly.
 */
package de.jallator.plugin.core.device;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class Display{
	
	public enum Action{
		setBrightness,
		getBrightness,
		setKeepScreenOn
	}
	
	private Activity activity;
	
	/**
	 * Orientation names accepted by setScreenOrientation; matching is exact and case-sensitive.
	 */
	private static final String SCREEN_ORIENTATION_LANDSCAPE_PRIMARY = "landscape-primary";
	private static final String SCREEN_ORIENTATION_ANY = "any";
	private static final String SCREEN_ORIENTATION_PORTRAIT_PRIMARY = "portrait-primary";
	private static final String SCREEN_ORIENTATION_LANDSCAPE = "landscape";
	private static final String SCREEN_ORIENTATION_PORTRAIT = "portrait";
	private static final String SCREEN_ORIENTATION_LANDSCAPE_SECONDARY = "landscape-secondary";
	private static final String SCREEN_ORIENTATION_PORTRAIT_SECONDARY = "portrait-secondary";
	
	/**
	 * Applies a captured LayoutParams to the target window; setParams must be called before run,
	 * otherwise target is null.
	 */
	private class SetTask implements Runnable{
		
		private Activity target = null;
		private LayoutParams lp = null;
		
		public SetTask(){
			super();
		}
		
		public void setParams(Activity act, LayoutParams params){
			this.target = act;
			this.lp = params;
		}
		
		@Override
		public void run() {
			target.getWindow().setAttributes(lp);
		}
		
	}
	
	/**
	 * Adds or clears FLAG_KEEP_SCREEN_ON on the given window; like SetTask, it needs setParams
	 * before it runs.
	 */
	private class KeepOnTask implements Runnable{
		
		private Window win = null;
		private boolean state = false;
		
		public KeepOnTask(){
			super();
		}
		
		public void setParams(Window win, boolean state){
			this.win = win;
			this.state = state;
		}
		
		@Override
		public void run() {
			if(this.state){
				this.win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			else{
				this.win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		
	}
	
	public Display(Activity activity){
		this.activity = activity;		
	}
	
	
	public boolean setBrightness(double brightness){
		boolean success = false;
		try{
			// The current attributes are edited and then handed back through setAttributes, since
			// changing the object alone does not update the window.
			LayoutParams lp = this.activity.getWindow().getAttributes();
			//sets brightness
			lp.screenBrightness = (float)brightness;
			//create UI setter task
			SetTask task = new SetTask();
			//set params brightness
			task.setParams(this.activity, lp);
			//run on UI thread
			this.activity.runOnUiThread(task);
			success = true;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return success;
	}
	
	public double getBrightness(){
		double brightness = 0;
		try{
			LayoutParams lp = this.activity.getWindow().getAttributes();
			// Reads back the window override, which is negative when no level has been set; the
			// result stays 0 if reading fails.
			brightness = lp.screenBrightness;			
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return brightness;
	}
	
	public boolean setScreenOrientation(String orientation) {

		// A null orientation throws here, and through DeviceImpl that becomes an error reply.
		if (orientation.equals(SCREEN_ORIENTATION_ANY)) {

			this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			return true;
		}
		else if (orientation.equals(SCREEN_ORIENTATION_LANDSCAPE_PRIMARY)) {

			// The "-primary" and "-secondary" names lock one fixed direction. Plain "landscape"
			// and "portrait" let the sensor pick either direction of that axis; e.g. "portrait"
			// allows both upright and upside down.
			this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			return true;
		}
		else if (orientation.equals(SCREEN_ORIENTATION_PORTRAIT_PRIMARY)) {

			this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return true;
		}
		else if (orientation.equals(SCREEN_ORIENTATION_LANDSCAPE)) {

			this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			return true;
		}
		else if (orientation.equals(SCREEN_ORIENTATION_PORTRAIT)) {

			this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			return true;
		}
		else if (orientation.equals(SCREEN_ORIENTATION_LANDSCAPE_SECONDARY)) {

			this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			return true;
		}
		else if (orientation.equals(SCREEN_ORIENTATION_PORTRAIT_SECONDARY)) {

			this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			return true;
		}

		// Unknown names leave the orientation unchanged and report false.
		return false;
	}


	
	public boolean setKeepScreenOn(boolean state){
		boolean success = false;
		try{
			//create UI setter task
			KeepOnTask task = new KeepOnTask();
			//set params window and state
			task.setParams(this.activity.getWindow(), state);
			//run on UI thread
			this.activity.runOnUiThread(task);
			success = true;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return success;
	}
	
}
