/*
 * Error screens built on MessageActivity with the error layout, plus a background request that
 * asks the server to mail the verification message again. sendVerificationEmail starts
 * VerificationTask. The task posts the URL-encoded address through postRequest off the main
 * thread, then reports the reply with a toast or the server error screen.
 */
package base;

import android.os.AsyncTask;

import com.bratevan.diary.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/** A full-screen error, in the error layout. */
public abstract class ErrorActivity extends MessageActivity {

    @Override
    protected int getLayout() {
        return R.layout.activity_error;
    }

    /** Asks the server to send the verification mail to the address again. */
    protected void sendVerificationEmail(String email) {
        new VerificationTask(this, email).execute();
    }

    private static class VerificationTask extends AsyncTask<Void, Void, String> {

        /**
         * Held weakly so a pending task does not keep a closed screen alive; each step returns
         * early once the screen is gone.
         */
        private final WeakReference<ErrorActivity> activity;
        private final String email;

        VerificationTask(ErrorActivity activity, String email) {
            this.activity = new WeakReference<>(activity);
            this.email = email;
        }

        @Override
        protected String doInBackground(Void... voids) {
            ErrorActivity act = activity.get();
            if (act == null) return null;
            HashMap<String, String> params = new HashMap<>();
            try {
                params.put("email", java.net.URLEncoder.encode(email, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                return null;
            }
            return act.postRequest("api52/account/verify_email", params);
        }

        @Override
        protected void onPostExecute(String reply) {
            ErrorActivity act = activity.get();
            if (act == null) return;
            // A null reply means postRequest failed; only the text "success", in any letter case,
            // counts as sent.
            if (reply == null) act.showServerError(true);
            else if (reply.equalsIgnoreCase("success")) act.showToast(R.string.verification_email_sent);
            else act.showToast(R.string.an_error_occurred);
        }
    }
}
