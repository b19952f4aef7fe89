package de.jallator.plugin.nativeview.views.Onboarding;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;

import de.jallator.appv2.R;
import de.jallator.plugin.nativeview.NativeView;
import de.jallator.plugin.nativeview.common.Network.ApiError;
import de.jallator.plugin.nativeview.views.Onboarding.HomeNetwork.HomeNetworkSelectionView;
import de.jallator.plugin.nativeview.views.Onboarding.Login.LocalLoginView;
import de.jallator.plugin.nativeview.views.Onboarding.Login.LoginLandingView;
import de.jallator.plugin.nativeview.views.Onboarding.Login.SignupView;
import de.jallator.plugin.nativeview.views.Onboarding.Migration.MigrationView;
import de.jallator.plugin.nativeview.views.Onboarding.ProgressBar.MigrationProgressView;
import de.jallator.plugin.nativeview.views.Onboarding.ProgressBar.ProgressView;
import de.jallator.plugin.nativeview.views.devicesearch.DeviceSearchResultView;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base view for the onboarding screens. Provides error handling, dialogs and navigation between the onboarding views.
 */
public abstract class OnboardingView extends  NativeView {
	//use class simple name as log tag for filtering
	private final String TAG = getClass().getSimpleName();
    /**
     * Theme to use instead of the welcome theme; -1 means no override. Subclasses must set it
     * before onCreate runs, because onCreate reads it only once.
     */
    protected int mThemeOverride = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mTheme has to be chosen before super.onCreate, since the base class reads the theme
        // while it sets up; a later assignment would not be used.
        if (mThemeOverride != -1) {
            mTheme = mThemeOverride;
        } else {
            mTheme = R.style.jallaTorThemeWelcome;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// The dialog takes the fragment's theme, and its empty onBackPressed means the back key
		// cannot dismiss an onboarding screen; leaving the flow has to go through a view action.
		return new Dialog(getActivity(), getTheme()) {
			// disable onBackPressed in this dialog
			@Override
			public void onBackPressed() {
			}
		};
	}
	
	/**
	 * Sends an OK result carrying the JSON object, or an ERROR result with a fixed text when the
	 * object is null. Pass isKeepCallback as true while more results are still to come on the same
	 * callback; the null branch never keeps it.
	 */
	public void sendPluginResult(JSONObject jsonObject, boolean isKeepCallback) {
		if (jsonObject != null) {
			PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
			result.setKeepCallback(isKeepCallback);
			callbackContext.sendPluginResult(result);
		}else{
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error returning result"));
		}
	}
	
	/**
	 * Maps an ApiError code to a user-facing message and shows it in an error dialog. Child views
	 * are closed first so that the dialog is not hidden behind a progress view.
	 */
	public void handleErrorResponse(ApiError error) {
		try{
			//close all child views before showing the error message
			closeChildView();
			//handle backend error
			int code = error.getCode();
			//get server error message
			String serverMessage = error.getMessage();
			String message = null;
			switch(code){
				// Code 0 means the connection failed, so no server response is available.
				case 0:
					//connection error
					message = getString(R.string.login_failed_connection_error);
				break;				
				// Only for 1001 is the server's own message shown, and it is shown as it arrives,
				// even when it is null or empty.
				case 1001:
					//use the server message
					message = serverMessage;
				break;
				case 1004:
					//account not activated
					message = getString(R.string.login_failed_notactivated);
					break;
				case 1005:
				// 401 gets the same wrong-credentials message as 1005.
				case 401:
					//wrong credentials
					message = getString(R.string.login_failed_password_not_match);
					break;
				case 1008:
					//store account
					message = getString(R.string.login_failed_store_account);
					break;
				case 1009:
					//offline account locked
					message = getString(R.string.login_failed_offline_locked);
					break;
				case 1011:
					//different account type
					message = getString(R.string.login_failed_different_account_type);
					break;
				case 1012:
					//Your app is outdated
					message = getString(R.string.login_failed_app_outdated);
					break;
				case 1013:
					//Password error external account
					message = getString(R.string.label_password_error_external_account);
					break;
				// 1014 produces the same text as the default branch, for example the default
				// message followed by " (1014)".
				case 1014:
					message = getString(R.string.login_failed_default) + " (" + code + ")";
					break;
				// -2 is not a server code; it stands for a failed migration.
				case -2:
					//migration failed
					message = getString(R.string.label_migration_error);
				break;
				default:					
					// Unknown codes show the generic message with the code appended, such as "
					// (1007)", so that support can identify the case.
					message = getString(R.string.login_failed_default) + " (" + code + ")";
				break;	
				
			}
			// Any exception raised while building the message, including a null error, falls
			// through to the generic unknown-failure dialog.
			showErrorMessage(getString(R.string.label_error), message);
		}catch(Exception e){
			//application side exception
			showErrorMessage(getString(R.string.label_error), getString(R.string.login_failed_unknown));
		}
	}
	
	/**
	 * Simple dialog to provide a title, message and a positive button
	 * 
	 * @param title
	 * @param message
	 */
	public void showDialog(String title, String message) {
		// Must run on the UI thread with the fragment attached. getActivity() is null after
		// detach, and the builder would fail there.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = dialogBuilder.create();
		dialog.show();

	}
	
	/**
	 * Opens a dialog showing an error message on the ui thread
	 * 
	 * @param title
	 * @param message
	 */
	public void showErrorMessage(final String title, final String message) {
		//run on ui thread
		this.getActivity().runOnUiThread(new Runnable() {

		    // Callbacks from the network arrive off the main thread, so the dialog is shown here.
		    public void run() {
		    	showDialog(title, message);
		    }

		});
	}
	
	/**
	 * The navigation helpers below all follow the same pattern. Each new view is attached to this
	 * view's parent when one exists, and otherwise to this view, so the whole chain hangs from a
	 * single root that closes every child with it. The callbackContext and args are passed on, and
	 * a failure to copy the args is only logged; the new view is still opened.
	 */
	public void openNetworkSelectionView(boolean closeParent){
		HomeNetworkSelectionView networkSelectionView = new HomeNetworkSelectionView();
    	//must pass the callbackContext, otherwise view cannot sendPluginResult
    	networkSelectionView.setCallbackContext(this.callbackContext);
    	try {
    		networkSelectionView.setArgs(this.args);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	NativeView nativeView;
    	if(this.getParentView() != null){
    		nativeView = this.getParentView();
    	}else{
    		nativeView = this;
    	}
    	
    	//set parent and child view, so gets closed later with parent
    	networkSelectionView.setParentView(nativeView);
    	// setChildView is called on the root, so this replaces whatever child the root had
    	// registered before.
    	nativeView.setChildView(networkSelectionView);
    	
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		//close this view
		if(closeParent){
			// The removal and the add happen in one transaction, so the old screen and the new one
			// are swapped in a single commit.
			fragmentTransaction.remove(this);
		}
		fragmentTransaction.add(networkSelectionView, "homeNetworkSelection");
		// commit() is asynchronous, and after onSaveInstanceState it throws. Call this method only
		// while the activity is in its active state.
		fragmentTransaction.commit();
	}
	
	
	public void openLoginLandingView(boolean isCloseParent){
		LoginLandingView loginLandingView = new LoginLandingView();
    	//must pass the callbackContext, otherwise view cannot sendPluginResult
		loginLandingView.setCallbackContext(this.callbackContext);
    	try {
    		loginLandingView.setArgs(this.args);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	NativeView nativeView;
    	if(this.getParentView() != null){
    		nativeView = this.getParentView();
    	}else{
    		nativeView = this;
    	}
    	
    	//set parent and child view, so gets closed later with parent
    	loginLandingView.setParentView(nativeView);
    	nativeView.setChildView(loginLandingView);
    	
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		//close this view
		if(isCloseParent){
			fragmentTransaction.remove(this);				
		}
	    fragmentTransaction.add(loginLandingView, "loginLandingView");
		fragmentTransaction.commit();
	}
	
	public void openWelcomeView(boolean isCloseParent){
		WelcomeView welcome = new WelcomeView();
    	//must pass the callbackContext, otherwise view cannot sendPluginResult
		welcome.setCallbackContext(this.callbackContext);
    	try {
    		welcome.setArgs(this.args);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	NativeView nativeView;
    	if(this.getParentView() != null){
    		nativeView = this.getParentView();
    	}else{
    		nativeView = this;
    	}
    	
    	//set parent and child view, so gets closed later with parent
    	welcome.setParentView(nativeView);
    	nativeView.setChildView(welcome);
    	
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		//close this view
		if(isCloseParent){
			fragmentTransaction.remove(this);				
		}
	    fragmentTransaction.add(welcome, "welcomeView");
		fragmentTransaction.commit();
	}
	
	/**
	 * Always removes this view, unlike the helpers that take a flag. The email is handed over
	 * under the key "email".
	 */
	public void openLoginView(String email){
		LocalLoginView loginView = new LocalLoginView();
    	//must pass the callbackContext, otherwise view cannot sendPluginResult
		loginView.setCallbackContext(this.callbackContext);
    	try {
    		loginView.setArgs(this.args);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	Bundle bundle = new Bundle();
    	bundle.putString("email", email);
    	loginView.setArguments(bundle);
    	NativeView nativeView;
    	if(this.getParentView() != null){
    		nativeView = this.getParentView();
    	}else{
    		nativeView = this;
    	}
    	
    	//set parent and child view, so gets closed later with parent
    	loginView.setParentView(nativeView);
    	nativeView.setChildView(loginView);
    	
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		//close this view
		fragmentTransaction.remove(this);
		fragmentTransaction.add(loginView, "localLogin");
		fragmentTransaction.commit();
	}
	
	public void openSignupView(String email){
		SignupView signupView = new SignupView();
    	//must pass the callbackContext, otherwise view cannot sendPluginResult
		signupView.setCallbackContext(this.callbackContext);
    	try {
    		signupView.setArgs(this.args);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	Bundle bundle = new Bundle();
    	bundle.putString("email", email);
    	signupView.setArguments(bundle);
    	NativeView nativeView;
    	if(this.getParentView() != null){
    		nativeView = this.getParentView();
    	}else{
    		nativeView = this;
    	}
    	
    	//set parent and child view, so gets closed later with parent
    	signupView.setParentView(nativeView);
    	nativeView.setChildView(signupView);
    	
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		//close this view
		fragmentTransaction.remove(this);
	    fragmentTransaction.add(signupView, "signup");
		fragmentTransaction.commit();
	}
	
	
	/**
	 * The device search result joins the same parent chain and replaces this view.
	 */
	public void openDeviceSearchView(){
		DeviceSearchResultView resultView = new DeviceSearchResultView();
    	//must pass the callbackContext, otherwise view cannot sendPluginResult
		resultView.setCallbackContext(this.callbackContext);
    	try {
    		resultView.setArgs(this.args);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	NativeView nativeView;
    	if(this.getParentView() != null){
    		nativeView = this.getParentView();
    	}else{
    		nativeView = this;
    	}
    	
    	//set parent and child view, so gets closed later with parent
    	resultView.setParentView(nativeView);
    	nativeView.setChildView(resultView);
    	
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		//close this view
		fragmentTransaction.remove(this);
	    fragmentTransaction.add(resultView, "resultView");
		fragmentTransaction.commit();
	}
	
	/**
	 * Unlike the other helpers, the progress view is a child of this view and not of the root, so
	 * this view stays on screen underneath it and closeChildView can remove it. The timeout is
	 * passed through unchanged under the key "timeout".
	 */
	public void openProgressDialog(String title, String message, boolean isCancellable, int timeout){
		ProgressView progressView = new ProgressView();
    	//must pass the callbackContext, otherwise view cannot sendPluginResult
		progressView.setCallbackContext(this.callbackContext);
    	try {
    		progressView.setArgs(this.args);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	Bundle bundle = new Bundle();
    	bundle.putString("title", title);
    	bundle.putString("message", message);
    	bundle.putBoolean("isCancellable", isCancellable);
    	bundle.putInt("timeout", timeout);
    	progressView.setArguments(bundle);
    	//set parent such that progress view gets closed.
    	progressView.setParentView(this);
    	// Registering the progress view replaces any child this view had registered before.
    	this.setChildView(progressView);
    	
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    fragmentTransaction.add(progressView, "progressDialog");
		fragmentTransaction.commit();
	}

	public void openProgressDialogMigration(String title, String message, boolean isCancellable, int timeout){
		MigrationProgressView progressView = new MigrationProgressView();
		//must pass the callbackContext, otherwise view cannot sendPluginResult
		progressView.setCallbackContext(this.callbackContext);
		try {
			progressView.setArgs(this.args);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("message", message);
		bundle.putBoolean("isCancellable", isCancellable);
		bundle.putInt("timeout", timeout);
		// This is the only difference from openProgressDialog besides the class: the migration
		// variant sets isShowPhone to true.
		bundle.putBoolean("isShowPhone", true);
		progressView.setArguments(bundle);
		//set parent such that progress view gets closed.
		progressView.setParentView(this);
		this.setChildView(progressView);

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// This uses the same tag as openProgressDialog, so a lookup by the tag "progressDialog"
		// cannot tell the two apart.
		fragmentTransaction.add(progressView, "progressDialog");
		fragmentTransaction.commit();
	}

	public void openProgressDialog(String title, String message, boolean isCancellable){
		//default timeout of 30
		int timeoutInterval = 30;
		openProgressDialog(title, message, isCancellable, timeoutInterval);
	}
	
	/**
	 * The password and sessionId are placed in the fragment arguments bundle, so they are kept
	 * wherever the fragment state is saved.
	 */
	public void openMigrationView(String email, String password, String sessionId){
		MigrationView migrationView = new MigrationView();
    	//must pass the callbackContext, otherwise view cannot sendPluginResult
		migrationView.setCallbackContext(this.callbackContext);
    	try {
    		migrationView.setArgs(this.args);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	Bundle bundle = new Bundle();
    	bundle.putString("email", email);
    	bundle.putString("password", password);
    	bundle.putString("sessionId", sessionId);
    	migrationView.setArguments(bundle);
    	NativeView nativeView;
    	if(this.getParentView() != null){
    		nativeView = this.getParentView();
    	}else{
    		nativeView = this;
    	}
    	
    	//set parent and child view, so gets closed later with parent
    	migrationView.setParentView(nativeView);
    	nativeView.setChildView(migrationView);
    	
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		//close this view
		fragmentTransaction.remove(this);
	    fragmentTransaction.add(migrationView, "migrationView");
		fragmentTransaction.commit();
	}
}
