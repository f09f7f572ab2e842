/*
 * Runs the sign-up form: it fills in the email, checks the fields in a fixed order and posts the
 * new account to the server on a background task. The email comes from an "email" extra if one was
 * sent; otherwise it is the first device account, the login button is shown, and a picker opens
 * when there are two or more accounts. SignupTask turns known server error strings into field
 * errors or toasts. Any other reply is read as JSON with a token, which is saved to shared
 * preferences together with the email and flags before the note list opens.
 */
package com.bratevan.diary.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bratevan.diary.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends TrackedActivity {
	private EditText email = null;
	private EditText password1 = null;
	private EditText password2 = null;
	private ToggleButton tos = null; 
	private TextView tos_label = null;
	private ToggleButton remember = null;
	private Button signup = null;
	private Button login = null;
	private ImageButton folder = null;
	/**
	 * The picker dialog is held here so onDestroy can close it if it is still showing.
	 */
	private AlertDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);

		// Read once and captured by the picker listener, so the list does not change while this
		// screen is open.
		final CharSequence[] emails = getEmailAccounts();
		
		email = (EditText)findViewById(R.id.mail);
		// An "email" extra means the caller already knows the address, so the login shortcut stays
		// hidden and no account is filled in.
		if(getIntent().hasExtra("email")) {
			email.setText(getIntent().getExtras().getString("email"));
		} else {
			findViewById(R.id.login).setVisibility(View.VISIBLE);			
			if(emails.length > 0) {
				email.setText(emails[0]);
			}
		}
		
		password1 = (EditText)findViewById(R.id.password1);
		password2 = (EditText)findViewById(R.id.password2);
		tos = (ToggleButton)findViewById(R.id.tos);
		tos_label = (TextView)findViewById(R.id.tos_label);
		tos_label.setPaintFlags(tos_label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); 

		remember = (ToggleButton)findViewById(R.id.remember);
		
		signup = (Button)findViewById(R.id.signup);
		signup.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 signup();
			}
		});		
		
		tos_label.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startTouActivity();
			}
		});
		
		
		login = (Button)findViewById(R.id.login);
		login.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoginActivity();
				}
		});	
		
		folder = (ImageButton)findViewById(R.id.folder);
		folder.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log("dialog");
				final AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this);
				builder.setTitle("Pick email");
				builder.setItems(emails, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				       // The picker lists the same array in the same order, so which is a valid
				       // index into it.
				       email.setText(emails[which]);
				    }
				});
				
				SignupActivity.this.dialog = builder.create();
				SignupActivity.this.dialog.show();
				log("dialog2");				
			}
		});
		
		// A single account is already filled in above, so the picker only appears when there is a
		// choice to make.
		if(emails.length >= 2) {
			findViewById(R.id.folder).setVisibility(View.VISIBLE);
		}
				
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            result = true;
	            break;
	        default:
	             result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onBackPressed() {
		// Without an "email" extra this screen was opened directly rather than from another
		// screen, so leaving asks for confirmation through showQuitDialog instead of simply
		// closing.
		if(!getIntent().hasExtra("email")) {
			showQuitDialog();
		} else {
			finish();
		}
	}
	
	private void signup() {
		// Clears the errors from the last attempt first, so only the field that fails now is
		// marked.
		email.setError(null);
		password1.setError(null);
		password2.setError(null);
		tos.setError(null);
		
		// The checks run in order and stop at the first failure, so the user sees one error at a
		// time, starting at the top of the form.
		if(email.length() < 1) {
			email.setError(getErrorText(R.string.field_required));
			email.requestFocus();
		} else if(! Patterns.EMAIL_ADDRESS.matcher(email.getText()).matches() || email.getText().length() < 6) {
			email.setError(getErrorText(R.string.invalid_email));
			email.setSelection(email.getText().length());
			email.requestFocus();			
		} else if(password1.length() < 1) {
			password1.setError(getErrorText(R.string.field_required));
			password1.requestFocus();			
		} else if(password1.length() < 6) {
			password1.setError(getErrorText(R.string.too_short));
			password1.requestFocus();
		} else if(!password1.getText().toString().equals(password2.getText().toString())) {
			password2.setError(getErrorText(R.string.password_must_match));
			password2.requestFocus();
		} else if(!tos.isChecked()) {
			toast(R.string.terms_not_accepted);
			tos.setError(getErrorText(R.string.required_field));
		} else {			
			if(isNetworkAvailable()) {
				hideSoftInput(password1);
				// Reached only when every check passes and the network is available; the keyboard
				// is hidden first so it does not cover the progress dialog.
				new SignupTask().execute();
				
			} else {
				toast(R.string.network_problems);			
			}
		}
		
	}
	
	private class SignupTask extends AsyncTask<Void, Void, String> {
		 
	    protected void onPreExecute() {
	        super.onPreExecute();
	        showProgressDialogNoTitle(R.string.loading);
	        
	    }
	
	    protected String doInBackground(Void... params) {
	    	// Reads the fields on the worker thread; the password sent is the one that matched the
	    	// confirmation field.
	    	String encEmail = email.getText().toString();
	    	String encPassword = password1.getText().toString();
	    	String response = null;
			try {
				// URL-encoding keeps characters such as '&' and '=' from breaking the form body,
				// so a password "a&b" is sent as "a%26b".
				encEmail = URLEncoder.encode(encEmail, "utf-8");
		    	encPassword = URLEncoder.encode(encPassword, "utf-8");
		    	response = postToApi("account/create", "email=" + encEmail + "&password=" + encPassword);
			} catch (UnsupportedEncodingException e) {
				log("Exception: " + e.getMessage());
			}      
	        // A null result covers both a failed encoding and a null from postToApi, and
	        // onPostExecute shows it as a network problem.
	        return response;
	    }
	 
	    protected void onPostExecute(final String response) {
	    	// The response may carry the session token, so only its presence is logged
	    	log("Response : " + (response == null ? "null" : "received"));
	    	dismissProgressDialog();
	    	
	    	// The server's error strings are matched without regard to case; any other reply is
	    	// taken to be the JSON reply that should carry the token.
	    	if(response == null) {
	    		toast(R.string.network_problems);		    		
	    	} else if(response.equalsIgnoreCase("Invalid email")) {
	    		email.setError(getErrorText(R.string.invalid_email));
				email.setSelection(email.getText().length());
				email.requestFocus();
	    	} else if(response.equalsIgnoreCase("Password too short")) {	
	    		password1.setError(getErrorText(R.string.password_min_6));
	    		password1.setSelection(password1.getText().length());
	    		password1.requestFocus();	    		
	    	} else if(response.equalsIgnoreCase("Email already registered")) {
	    		email.setError(getErrorText(R.string.email_already_registered));			
	    		email.requestFocus();
	    		toast(R.string.email_already_registered);
	    	} else if(response.equalsIgnoreCase("Database error")) {
	    		toast(R.string.database_error);
	    	} else {
	    		try {
					// { "token": "..." }			    			
					JSONObject json = new JSONObject(response);
					String token = json.getString("token");
					// A JSON reply with an empty token is treated as a failed login, and nothing
					// is stored.
					if(token.length() == 0) {
						toast(R.string.invalid_login);
					} else {
						log("Token OK");
						SharedPreferences.Editor editor = getSharedPreferences().edit();
						editor.putBoolean("remember", remember.isChecked());
						editor.putString("token", token);
						editor.putString("email", email.getText().toString());
						editor.putBoolean("account_created", true);
						// commit writes the values before returning, so the next screen can
						// already read the new token.
						editor.commit();
						setResult(SUCCESS);
						startNoteListActivity();
					}
						
				} catch (JSONException e) {
					// A reply that is not JSON or has no "token" key ends up here and is shown to
					// the user as a network problem.
					log("Signup failed, invalid json : " + e.getMessage());
					toast(R.string.network_problems);				
				}
	    	 }
	     }
	}
	
	private void startTouActivity() {
		Intent intent = new Intent(this, TosActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A picker still open when the screen is destroyed would outlive its window, so it is
		// dismissed and the reference is dropped.
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}	
}
