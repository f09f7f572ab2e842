/*
 * Shows the version text, records launch statistics on a fresh creation, then after three seconds
 * routes the user either through an EEA consent check or straight to the main screen. When consent
 * is still undetermined and the device is online, it fetches EEA status over the network, and a
 * parse failure or a request error counts as in-EEA-or-unknown. That status is saved to settings.
 * A true value opens the consent screen for a result, and its return leads to the same path as a
 * false value. That path starts a consent sync task when online and, one second later, opens the
 * main screen and finishes this one.
 */
package com.bratevan.diary.activity.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.ad_consent.AdConsent;
import com.bratevan.diary.activity.MainActivity;

import d1.TrackedActivity;

import m1.ConsentSyncTask;
import m1.RequestQueues;

import o1.AppLog;
import o1.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import q1.RequestError;
import q1.JsonRequest;
import q1.RetryPolicy;

import r1.EeaStatusRequest;

public class Splash extends TrackedActivity
{
    /**
     * Set only when the launch intent carries from_notification as true; passed to ConsentSyncTask
     * along with eeaRequested.
     */
    boolean fromNotification = false;

    /**
     * Becomes true once a network EEA lookup has been issued, and is passed to ConsentSyncTask as
     * its third argument.
     */
    private boolean eeaRequested = false;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        AppLog.init();

        setContentView (R.layout.activity_splash);

        String versionInfo =
                getString (R.string.version)
                .replace ("%var1", AppUtils.getVersionName (this));

        TextView tvVersionInfo = findViewById (R.id.version_info);

        tvVersionInfo.setText (versionInfo);

        // Counting and navigation run only on a fresh creation, so a recreated instance does not
        // count the same launch twice.
        if (savedInstanceState == null)
        {
            AppUtils
                    .initialize (this);

            AppUtils
                    .onAppOpened (this);

            // Analytics

            analytics.logEvent ("app_open", new Bundle ());

            settings.setLaunchCount (settings.getLaunchCount () + 1);

            Bundle extras = getIntent().getExtras ();

            if (extras != null && extras.getBoolean ("from_notification"))
            {
                fromNotification = true;

                analytics.logEvent ("app_open_from_notification", new Bundle ());

                int notificationOpenCount =
                        settings.getNotificationOpenCount ();

                settings.setNotificationOpenCount (notificationOpenCount + 1);
            }

            // The daily open counter is bumped only when the device is online.
            if (AppUtils.isOnline(this))
            {

                int dailyOpenCount = settings.getDailyOpenCount();

                settings.setDailyOpenCount(dailyOpenCount + 1);
            }

            // Keeps the splash on screen for three seconds before routing.
            new Handler().postDelayed (this::decideNextScreen, 3000L);
        }
    }

    private void
    decideNextScreen ()
    {
        // True only if all four checks in shouldRequestConsent pass; if any one fails, the user
        // goes straight to the main screen.
        boolean shouldRequestEea = shouldRequestConsent();

        if (shouldRequestEea)
        {
            requestEeaStatus();
        }
        else
        {
            proceedToMain();
        }
    }


    private void
    handleEeaResponse (JSONObject response)
    {
        final String IS_REQUEST_IN_EEA_OR_UNKNOWN = "is_request_in_eea_or_unknown";

        try
        {
            // getBoolean throws JSONException if the key is missing or not a boolean, which the
            // catch below handles.
            boolean isRequestInEeaOrUnknown =
                    response.getBoolean(IS_REQUEST_IN_EEA_OR_UNKNOWN);

            handleEeaStatus(isRequestInEeaOrUnknown);
        }
        catch (JSONException e)
        {
            AppLog.log("Response: error: " + e.getMessage());

            e.printStackTrace();

            // An unreadable response is treated as in-EEA-or-unknown, so the user is sent to the
            // consent screen rather than past it.
            handleEeaStatus(true);
        }
    }

    private void
    handleEeaError (RequestError error)
    {
        AppLog.log("Response: " + error.getMessage());

        logEvent ("eea_fetch_error");

        // A failed request also defaults to true and leads to the consent screen.
        handleEeaStatus(true);
    }

    private void
    requestEeaStatus()
    {
        eeaRequested = true;

        String url = "https://adservice.google.com/getconfig/pubvendors";

        JsonRequest<JSONObject> request = new EeaStatusRequest
        (
                url,
                null,
                this::handleEeaResponse,
                this::handleEeaError
        );

        request.setTag(this);

        request.setRetryPolicy
        (
                new RetryPolicy(1500, 3, 1f)
        );

        RequestQueues
                .getInstance (this)
                .add(request);
    }

    private void
    proceedToMain ()
    {
        // The sync runs only when online, but navigation below happens either way.
        if (AppUtils.isOnline(this))
        {
            new ConsentSyncTask
            (
                    this,
                    fromNotification,
                    eeaRequested
            ).execute();
        }

        // The main screen opens one second after the sync was possibly started.
        new Handler().postDelayed(this::startNoteList, 1000L);
    }

    private void
    handleEeaStatus (boolean isRequestInEeaOrUnknown)
    {
        // For example, a status of true gives the event name
        // "eea_fetch_success|eea_fetch_status_true".
        String event =
                "eea_fetch_success"
                        + "|"
                        + "eea_fetch_status_"
                        + (isRequestInEeaOrUnknown ? "true" : "false");

        logEvent (event);

        settings
                .setEeaStatus(isRequestInEeaOrUnknown);

        if (isRequestInEeaOrUnknown)
        {
            // Uses request code 1, which onActivityResult does not check.
            openForResult (AdConsent.class, 1);
        }
        else
        {
            proceedToMain();
        }
    }

    private boolean
    shouldRequestConsent ()
    {
        return  AppUtils.isOnline (this)

                // check that feature is enabled

                && settings.isEeaCheckEnabled ()

                // check that ads were not accepted

                && !settings.hasAcceptedAds ()

                // check consent status not set

                && settings.getConsentStatus () == null;
    }

    private void startNoteList()
    {
        AppLog.log("startNoteList");

        Intent intent = new Intent (Splash.this, MainActivity.class);

        startActivity (intent);

        // Finishing removes the splash from the back stack, so pressing back from the main screen
        // does not return here.
        finish ();
    }



    @Override
    protected void
    onActivityResult (
            int requestCode,
            int resultCode,
            Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Whatever the consent screen returned, including a cancel, the flow continues to the main
        // screen.
        proceedToMain ();
    }

}
