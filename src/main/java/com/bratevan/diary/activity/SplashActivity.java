/*
 * Shows the splash screen with the app name and a logo that slides up, then, 3 seconds later,
 * calls a startup endpoint with the install id, app version, user agent, country and language. A
 * reply that carries current_app_version_name opens the update screen; any other valid JSON
 * continues to the next screen. A missing network, a null reply or bad JSON leads to the offline
 * screen. A flag set by back presses makes both the delayed step and the reply handler stop, so
 * nothing opens after the user has left.
 */
package com.bratevan.diary.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.error.OfflineError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends TrackedActivity {
	/**
	 * Non-null only when the activity is being recreated, which tells onStart not to run the
	 * startup again.
	 */
	private Bundle savedInstanceState = null;
	private boolean backPressed = false;
	/**
	 * onStart runs on every return to this screen, so this flag keeps the animation and request to
	 * a single run for this instance.
	 */
	private boolean startupScheduled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		log("onCreate()");
		this.savedInstanceState = savedInstanceState;
		
		TextView text = (TextView) findViewById(R.id.app_name); 
        text.setTypeface(getAppNameTypeFace());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		log("onStart()");
		// Once only: onStart runs again when the user comes back to the screen.
		if(savedInstanceState == null && !startupScheduled) {
			startupScheduled = true;
	          // Load the Animation
	          Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
	          // Find ImageView and start the animation
	          ImageView img = (ImageView)findViewById(R.id.logo);  
	          img.startAnimation(slideUp);
	          startup();
		}		
	}
	
	private void startup() {
		// Run the request after a delay
		final Handler handler = new Handler();
        // The 3000 ms delay lets the logo animation play before anything else happens; backPressed
        // is checked only when the delay ends, because the user may leave during it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	if(!backPressed && !isNetworkAvailable()) {
            		showNetworkProblemActivity();
            	} else if(!backPressed) {
            		new StartupTask().execute();  		
            	} else {
            		// The user left during the delay, so no request is made and the activity is
            		// closed.
            		finish();
            	}
            }
        }, 3000);
	}
	
	/**
	 * Overridden to prevent startup() from loading if the user press "back"
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The flag is read later by the delayed runnable and by onPostExecute, which may still run
		// after the screen has closed.
		backPressed = true;
	}

	private class StartupTask extends AsyncTask<Void, Void, String> {
	    private String installId;
	    private String userAgent;
	    private int appVersion;
	 
	    protected void onPreExecute() {
	        super.onPreExecute();
	        installId = getInstallId();
	        // onPreExecute runs on the main thread, which is where a WebView must be created, so
	        // the user agent is read here rather than in doInBackground.
	        userAgent = new WebView(getApplicationContext()).getSettings().getUserAgentString();
	        appVersion = getAppVersionCode();
	    }
	
	    protected String doInBackground(Void... params) {
	    	try {
				// The user agent holds spaces and other reserved characters; if encoding fails,
				// the raw string is sent instead.
				userAgent = URLEncoder.encode(userAgent, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	    	
	    	String country = Locale.getDefault().getCountry();
			String language = Locale.getDefault().getLanguage();
				
			// Country and language come from the device's default locale, and either may be an
			// empty string.
			String query ="install_id=" + installId + "&app_version="+ appVersion +"&user_agent=" + userAgent + "&country=" + country + "&language=" + language;
			String response = getFromApi("splash/startup?" + query);
	        return response;
	    }
	    
	    protected void onPostExecute(final String response) {
	    	log("Response : " + response);
	    	if(!backPressed) {	    	
		    	if(response == null) {
		    		toast(R.string.network_problems);
		    		showNetworkProblemActivity();		    		
		    	} else {
		    		try {
		    			JSONObject json = new JSONObject(response);
		    			// The server adds current_app_version_name only when an update should be
		    			// offered; if whats_new is then missing, getString throws and the user
		    			// sees the offline screen.
		    			if(json.has("current_app_version_name")) {
		    				String currentAppVersionName = json.getString("current_app_version_name");
		    				String whatsNew = json.getString("whats_new");
		    				startUpdateActivity(currentAppVersionName, whatsNew);
		    			} else {
		    				startPostSplashActivity();
		    			}
		    			
					} catch (JSONException e) {
						log("JSONException: " + e.getMessage());
						toast(R.string.network_problems);
						showNetworkProblemActivity();						
					}
		    		
		    		
		    	}
	    	}
	    }
	}
	
	private void startUpdateActivity(String currentAppVersionName, String whatsNew) {
		Intent intent = new Intent(this, UpdateAppActivity.class);
		intent.putExtra("current_app_version_name", currentAppVersionName);;
		intent.putExtra("whats_new", whatsNew);
		startActivity(intent);
		// Each exit from the splash calls finish so that pressing back on the next screen does not
		// return here.
		finish();
	}
	
	private void showNetworkProblemActivity() {
		Intent intent = new Intent(this, OfflineError.class);
		startActivity(intent);
		finish();
	}
}
