/*
 * Serves as the base activity for the app's screens. onCreate picks the API endpoint from the
 * environment string resource and, once per process, installs a crash handler that reports to that
 * API. onStart and onStop feed analytics only in production. Subclasses share helpers for one
 * private preference file (token, email, pincode and flags), network checks, dialogs, toasts and
 * navigation. startPostSplashActivity reads those flags to choose the next screen. Each start*
 * helper finishes the current activity.
 */
package com.bratevan.diary.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.bratevan.diary.R;
import com.bratevan.diary.net.Api;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class TrackedActivity extends Activity {
	/**
	 * Assigned only in onCreate, so getFromApi and postToApi throw NullPointerException if called
	 * before it.
	 */
	private Api api;
	
	protected static final int SUCCESS = 1;
	/**
	 * For all activities. Sets up the API and crash reporting
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate()");
		
		log("prod = " + isProdMode());
		
		// Any environment value other than "production", including an unexpected one, falls back
		// to the development URL; in that unexpected case isDevMode is also false, so logging
		// stays silent too.
		if (isProdMode()) {
		    api = new Api(getString(R.string.api_url_prod));
		}
		else {
		    api = new Api(getString(R.string.api_url_dev));
		}
		
		// The first activity wraps the default handler; the others find it in place.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler)) {
		    // The new handler captures whatever default existed at construction and delegates to
		    // it after reporting, so the platform handler still runs.
		    Thread.setDefaultUncaughtExceptionHandler (new MyUncaughtExceptionHandler(
		        api.getBaseUrl() + "crashreport/create", getInstallId()
		    ));
		}
	}
	
	
	/**
	 * Whether the current mode is development
	 */
	protected boolean isDevMode() {
	    return getString(R.string.environment).equals("development");
	}
	
	/**
	 * Whether the current mode is production
	 */
	protected boolean isProdMode() {
        return getString(R.string.environment).equals("production");
    }
	
	
	
	/**
	 * Start GA tracker
	 */
	@Override
	public void onStart() {
		super.onStart();
		log("TrackedActivity onStart()");
		if (isProdMode()) {
		    EasyTracker.getInstance().activityStart(this);
		    // Runs on every onStart, so an activity recreated by rotation sends a fresh
		    // orientation event.
		    trackOrientation();
		}
	}
	
	
	/**
	 * Stop GA tracker
	 */
	@Override
	public void onStop() {
		super.onStop();
		log("TrackedActivity onStop()");
		if (isProdMode()) {
		    EasyTracker.getInstance().activityStop(this);
		}
	}
	
	
	
	
	/**
	 * Read preference
	 */
	protected SharedPreferences getSharedPreferences() {
	    // Every subclass reads and writes this one file named by the literal "PREF_NAME", so flags
	    // set on one screen are seen by all others.
	    return getSharedPreferences(
	        "PREF_NAME",
	        MODE_PRIVATE
	    );
	}
	
	/**
	 * Get auth token from preference
     *
     * @return String
	 */
	protected String getToken() {
	    // Null when no token was stored; startPostSplashActivity treats null as not logged in.
	    return getSharedPreferences().getString("token", null);
	}
	
	
	/**
	 * Check whether network is available
	 */
	protected boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		
		// A connection still being set up also counts, so true does not guarantee that a request
		// will succeed; false also shows a toast as a side effect.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		    return true;
		}
		else {
		    toast(R.string.network_unavailable);
		}
		return false;
	}
	
	
	/**
	 * Log message to console
	 */
	protected void log(String msg) {
	    // The tag is the subclass's simple name, e.g. "LoginActivity", so output can be filtered
	    // per screen.
	    if (isDevMode()) {
	        Log.d(getClass().getSimpleName(), "[DIARY] " + msg);
	    }
	}
	
	/**
	 * Add event to Google analytics to track user's action
	 */
	protected void sendEvent(String category, String action) {
	    sendEvent(category, action, null);
	}
	
	
	/**
	 * Add event to Google analytics with label to track user's action
	 */
	protected void sendEvent(String category, String action, String label) {
	    if (isProdMode()) {
	        // The label may be null, as the two-argument overload passes; the value argument is
	        // always null here.
	        EasyTracker.getTracker().sendEvent(category, action, label, null);
	    }
	}
	
	
	/**
	 * Track current orientation
	 */
	private void trackOrientation() {
	    String orientation = "unknown";
	    
	    // Any other configuration value, such as square or undefined, leaves the label "unknown".
	    switch (getResources().getConfiguration().orientation) {
	        case Configuration.ORIENTATION_PORTRAIT:
	            orientation = "portrait";
	            break;
	            
	        case Configuration.ORIENTATION_LANDSCAPE:
	            orientation = "landscape";
	            break;
	    }
	    
	    log("trackOrientation: " + orientation);
	    
	    // Example: NoteListActivity held upright sends category "Orientation", action
	    // "NoteListActivity", label "portrait".
	    sendEvent("Orientation", this.getClass().getSimpleName(), orientation);
	}
	
	
	
	/**
	 * Generate styled error text, which will be displayed in popup
	 * @return Spanned
	 */
	protected Spanned getErrorText(int resId) {
	    // getText's result is joined into a String, so any styling in the resource is dropped and
	    // only its plain text ends up inside the font tag.
	    return Html.fromHtml("<font color='black'>" + getText(resId) + "</font>");
	}
	
	protected String getFromApi(String query) {
	    return api.get(query);
	}
	
	/** POSTs the encoded form, so that a password stays out of the URL */
	protected String postToApi(String path, String form) {
	    // The form must already be encoded by the caller; it is passed through unchanged.
	    return api.post(path, form);
	}
	
	
	
	
	/**
	 * Progress dialog
	 */
	private ProgressDialog progressDialog;
	
	protected void dismissProgressDialog() {
	    if (progressDialog != null) {
	        // Any exception from dismiss is swallowed; the field is cleared only when dismiss
	        // returns normally.
	        try {
	            progressDialog.dismiss();
	            progressDialog = null;
	        } catch (Exception e) {}
	    }
	}
	
	protected void showProgressDialogNoTitle(int msgResId) {
	    // Uses the R.string.empty resource as the title, giving a dialog with only a message.
	    showProgressDialog(R.string.empty, msgResId);
    }
	
	protected void showProgressDialog(int titleResId, int msgResId) {
        // Dismissing first keeps at most one dialog tracked; otherwise the earlier one would lose
        // its only reference and stay on screen.
        dismissProgressDialog();
        
        progressDialog = ProgressDialog.show(
            this,
            getString(titleResId),
            getText(msgResId)
        );
    }
	
	protected void toast(int resId) {
        Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show();
    }
	
	protected void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
	
	
	
	/**
	 * Hide virtual keyboard
	 * @param view EditText
	 */
	protected void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager)getSystemService(
            INPUT_METHOD_SERVICE
        );
        // The view must be attached to a window to supply a token; flag 0 requests no special hide
        // behaviour.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
	
	
	/**
	 * Dismiss progress popup when exit
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Ensures a dialog still showing when the activity is destroyed is closed rather than left
		// attached to a dead window.
		dismissProgressDialog();
	}
	
	
	/**
	 * Ask user whether he wants to quit
	 */
	protected void showQuitDialog() {
        // setCancelable(false) means Back cannot close the dialog, so the user must choose; "no"
        // only closes it.
        new AlertDialog.Builder(this)
            .setMessage(R.string.quit)
            .setCancelable(false)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            })
            .show();
    }
	
	/**
	 * Listen to Back button
	 */
	@Override
	public void onBackPressed() {
		// The default implementation finishes the activity, so the log line runs after finishing
		// has begun.
		super.onBackPressed();
		log("onBackedPressed()");
	}
	
	
	/**
	 * Returns the app version code
	 */
	protected int getAppVersionCode() {
	    // Stays 0 if the package lookup fails.
	    int version = 0;
	    try {
            version = getPackageManager()
                .getPackageInfo(getPackageName(), 0)
                .versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
	    
	    return version;
	}
	
	
	/**
	 * Returns the app version name
	 */
	protected String getAppVersionName() {
	    // Stays an empty string if the package lookup fails.
	    String name = "";
        try {
            name = getPackageManager()
                .getPackageInfo(getPackageName(), 0)
                .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
	    
	    return name;
	}
	
	
	
	protected void startPostSplashActivity()  {
	    SharedPreferences pref = getSharedPreferences();
	    
	    log("account_created:" + pref.getBoolean("account_created", false));
	    
        // Decision order: first launch with a stored token upgrades to remembered and goes to
        // notes, or goes to signup without one. Otherwise a stored pincode wins over everything.
        // Then token plus remember goes to notes. Anything else goes to login.
        if (!pref
            .getBoolean("account_created", false)) {
            
            if (pref.getString("token", null) != null) {
                // Both flags are committed before navigating, so the next launch skips this branch
                // and goes through the later checks.
                pref.edit().putBoolean(
                    "remember",
                    true
                ).commit();
                
                pref.edit().putBoolean(
                    "account_created",
                    true
                ).commit();
                startNoteListActivity();
            }
            else {
                startSignupActivity();
            }
        }
        else if (pref.getString("pincode", null) != null) {
            startPincodeActivity();
        }
        else if (getToken() != null
            && pref.getBoolean(
                "remember",
                false)
        ) {
            startNoteListActivity();
        }
        else {
            startLoginActivity();
        }
	}
	
	
	/**
	 * Start NoteListActivity
	 */
	protected void startNoteListActivity() {
	    // Each start* helper finishes the current activity, so Back from the new screen does not
	    // return here.
	    Intent intent = new Intent(this, NoteListActivity.class);
        startActivity(intent);
        finish();
	}
	
	/**
	 * Shortcut to start LoginActivity
	 */
	protected void startLoginActivity() {
	    Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
	}
	
	/**
	 * Shortcut to start SignupActivity
	 */
	protected void startSignupActivity() {
	    Intent intent = new Intent(this, SignupActivity.class);
        startActivity(intent);
        finish();
	}
	
	
	/**
	 * Shortcut to start PincodeActivity
	 */
	protected void startPincodeActivity() {
	    Intent intent = new Intent(this, PincodeActivity.class);
        startActivity(intent);
        finish();
	}
	
	

	
	
	
	/**
	 * Calculate md5
	 */
	private String md5(String s) {
        String md5 = "";
        
        try {
            //Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest depends on it for
            // non-ASCII input.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            
            //Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
            	// Masking with 0xFF turns the signed byte into 0–255; e.g. byte 10 gives "a",
            	// padded to "0a", so 16 bytes always become 32 hex characters.
            	String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            
            md5 = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable the method returns the empty string.
            e.printStackTrace();
        }
        return md5;
    }
	
	/**
	 * Retrieve unique install id
	 */
	protected final String getInstallId() {
	    String installId = "";
	    
	    String androidId = Settings.Secure.getString(
            getContentResolver(), Settings.Secure.ANDROID_ID
        );
	    // With no ANDROID_ID the install id stays empty. Otherwise it is the hex digest of the id
	    // joined with a fixed suffix, never the raw id.
	    if (androidId != null) {
	        installId = md5(
                androidId + ":" + "bratevan_install_id"
            );
	    }
	    
	    
	    return installId;
	}
	
	
	protected String getEmail() {
	    // Null when no email was stored.
	    return getSharedPreferences().getString(
            "email",
            null
        );
	}

	protected CharSequence[] getEmailAccounts() {
		Account[] accounts = AccountManager.get(this).getAccounts();
	    
	    List<String>lst = new Vector<String>();
	    
	    for (int i=0; i<accounts.length; i++) {
	        // Keeps only account names shaped like email addresses and skips repeats, preserving
	        // first-seen order.
	        if (Patterns.EMAIL_ADDRESS.matcher(accounts[i].name).matches()
	            && !lst.contains(accounts[i].name)) {
	            
	            lst.add(accounts[i].name);
	        }
	    }
	    
	    // Copies into an array; the result is empty when no account name matched.
	    CharSequence[] ar = new CharSequence[lst.size()];
	    int i = 0;
	    for (String email : lst) {
	        ar[i++] = email;
	    }
	    return ar;
	}
	
	
	
	protected Typeface getAppNameTypeFace() {
	    // Loads a new Typeface from the asset on each call; callers that need it often should keep
	    // the result.
	    return Typeface.createFromAsset(getAssets(), "Adelyne.ttf");
	}
	
	
	
	
	
	
	
	
	private static class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	    String baseUrl;
	    String installId;

	    /**
	     * Whatever was the process default when this handler was built; crashes are passed on to
	     * it after reporting.
	     */
	    private Thread.UncaughtExceptionHandler defaultUEH;

	    public MyUncaughtExceptionHandler(String baseUrl, String installId) {
	        this.baseUrl = baseUrl;
	        this.installId = installId;
	        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	    }
	    
	    
	    @Override
	    public void uncaughtException(Thread t, final Throwable e) {
	        // The report runs on its own thread so the network call does not happen on the
	        // crashing thread, which may be the UI thread.
	        Thread report = new Thread() {
	            public void run() {
	                try {
	                    // The trace is encoded once, here; lastStacktrace stores this encoded form
	                    // and the URL reuses it.
	                    String stackTrace = URLEncoder.encode(
                            Log.getStackTraceString(e), "utf-8"
                        );
	                    
	                    // lastStacktrace is static, so all handler instances share it. An
	                    // identical trace is reported only once.
	                    if (lastStacktrace != null && stackTrace.equals(lastStacktrace)) {
	                        Log.i("MyUncaughtExceptionHandler", "MultiReportStopper");
	                    }
	                    else {
    	                    lastStacktrace = stackTrace;
    	                    
    	                    // A throwable without a message sends an empty message parameter.
    	                    String message = e.getMessage() != null ? e.getMessage() : "";
    	                    String url = baseUrl;
    	                    // installId needs no encoding, since it is either hex digits or empty.
    	                    url += "?install_id=" + installId;
    	                    // Joins manufacturer, model and SDK level, e.g. "maker / model / 17",
    	                    // encoded with spaces as '+'.
    	                    url += "&build=" + URLEncoder.encode(
                                Build.MANUFACTURER + " / " +
                                Build.MODEL + " / " +
                                Build.VERSION.SDK_INT, "utf-8"
                            );
    	                    url += "&message=" + URLEncoder.encode(message, "utf-8");
    	                    url += "&stacktrace=" + stackTrace;
    	                    get(url + "&r=" + System.currentTimeMillis());
	                    }
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
	            }
	            
	        };
	        report.start();
	        
	        // Control then passes to the handler that was default at construction, which ends the
	        // process, once the report is sent or a few seconds have passed.
	        try {
	            // Waits at most 5000 ms; an interrupt ends the wait early and is ignored.
	            report.join(5000);
	        } catch (InterruptedException e1) {
	        }
	        defaultUEH.uncaughtException(t, e);
	    }
	    
	    
	    
	    
	    
	    private static String lastStacktrace;
	    /**
	     * Returns the body on HTTP 200 and null otherwise. A non-200 status closes the content and
	     * throws an IOException, which is caught below, so every failure ends logged and null.
	     */
	    static String get(String url) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = null;
            try {
                response = httpclient.execute(new HttpGet(url));
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    // toString decodes the body with the platform default charset.
                    responseString = out.toString();
                } else{
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
                Log.e("", "ClientProtocolException (Attempt): " + e.getMessage());
            } catch (IOException e) {
                Log.e("", "IOException (Attempt): " + e.getMessage());
            }
            
            return responseString;
        }
	}
}
