/*
 * Shows the diary's note list from DiaryDatabase, filtered by an optional text and year, inside a
 * navigation drawer with a splash, ads, user theming and cloud sync. onCreate binds the views and
 * wires listeners; on a fresh start initApp runs startup services, shows the splash for 3 s, loads
 * ads 2 s in and starts a sync, while every onResume refreshes the UI and tries another sync. The
 * fields searchQuery, searchYear and syncInProgress are shared state: the filter setters and
 * SyncTask change them, reloadNotes and updateSyncProgress read them, and they are saved and
 * restored across recreation. SyncTask uploads local adds, updates and deletes, applies the
 * server's answer to the database, then clears the progress flag and reloads the list on the main
 * thread.
 */
package com.bratevan.diary.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.Analytics;
import com.bratevan.diary.core.AppPreferences;
import com.bratevan.diary.core.BaseActivity2;
import com.bratevan.diary.core.ColorParser;
import com.bratevan.diary.core.Logger;
import com.bratevan.diary.database.DiaryDatabase;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drawer item taps reach onNavigationItemSelected because onCreate registers this activity as the
 * NavigationView listener.
 */
public class MainActivity extends BaseActivity2 implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static, so the time of the last opened interstitial survives activity recreation within the
     * same process; 0 means none opened yet, and showInterstitialIfReady then skips the interval
     * check.
     */
    private static long lastInterstitialTime = 0;

    private View splashView;
    private View premiumCrown;
    private DrawerLayout drawerLayout;
    private AdView bannerAd;
    private ProgressBar progressBar;
    private View searchResultBar;
    private TextView filterLabelView;
    private TextView filterResultView;
    private FloatingActionButton fab;
    private ListView noteList;

    private NoteListAdapter noteAdapter;
    private ImageView decorView;
    private NavigationView navigationView;
    private TextView profileEmail;
    private AlertDialog searchDialog;

    /**
     * Drives progressBar visibility through updateSyncProgress; SyncTask sets it before and clears
     * it after its work, and it is saved under "syncInProgress".
     */
    private boolean syncInProgress = false;
    /**
     * Active filters; null means no filter. The setters turn empty text or a year that is not four
     * digits into null, so null is the only "no filter" value.
     */
    private String searchQuery;
    private String searchYear;
    private InterstitialAd interstitialAd;
    /**
     * Counts consecutive interstitial load failures for the retry rule in the ad listener; a
     * successful load resets it to 0.
     */
    private int interstitialFailures = 0;
    private View shadeView;
    private View navHeaderView;
    private TextView profileCircle;
    private FrameLayout navHeader;

    /**
     * First-launch startup, called from onCreate only when there is no saved state.
     * initPreferences runs before the 3-second splash timer fires, so refreshUi reads preferences
     * after ensureDefaults; ads are requested 2 s later and the sync starts straight away.
     */
    private void initApp() {
        Logger.trace();
        initServices();

        showSplash();

        initPreferences();

        scheduleInterstitial();

        startSync();
    }

    private void initPreferences() {
        prefs.ensureDefaults();
    }

    /**
     * Logs app_open, sets up reporting, refreshes the session, clears this app's notifications and
     * resets the scheduler, then logs the startup event, which also increments the stored startup
     * count.
     */
    private void initServices() {
        Logger.trace();
        logAppOpen();
        initReporting();
        prefs.refreshSession();
        cancelNotifications();
        resetBackgroundWork();
        logStartupEvent();
    }

    /**
     * Hides the drawer layout and shows the splash, with the crown for premium users. The Handler
     * is created on the main thread, so after 3000 ms the runnable fills in the UI and then
     * animates the splash away on that thread.
     */
    private void showSplash() {
        drawerLayout.setVisibility(View.GONE);
        splashView.setVisibility(View.VISIBLE);
        if (isPremium()) {
            premiumCrown.setVisibility(View.VISIBLE);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshUi();
                hideSplash();
            }
        }, 3000);
    }

    /**
     * Re-reads everything shown from the database and preferences. It runs after the splash and on
     * every resume, so changes made in screens launched from here appear on return.
     */
    private void refreshUi() {
        reloadNotes();
        updatePremiumUi();
        updateSyncProgress();
        applyTheme();
        updateProfileHeader();
    }

    /**
     * Starts SyncTask only when an account token exists, a network is available and, if the
     * wifi-only preference is on, wifi is connected; each skip is only logged.
     */
    private void startSync() {
        if (!prefs.hasToken()) {
            Logger.log("Skipped: No active account");
            return;
        } else if (!isNetworkAvailable()) {
            Logger.log("Skipped: Offline");
            return;
        } else if (prefs.isWifiOnly() && !isWifiConnected()) {
            Logger.log("Skipped: Wifi only!");
            return;
        }
        new SyncTask(MainActivity.this).execute();
    }

    /**
     * Uses the per-type NetworkInfo query for wifi; a missing service or wifi entry yields false.
     */
    private boolean isWifiConnected() {
        boolean isWifi = false;
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWifi != null && mWifi.isConnected()) {
                isWifi = true;
            }
        }
        return isWifi;
    }

    /**
     * Makes the drawer layout visible underneath first, then fades the splash out over 500 ms
     * while growing it: scaleXBy adds 0.15 to the current scale, so 1.0 becomes 1.15. Only when
     * the animation ends is the splash removed and the first-run drawer opened.
     */
    private void hideSplash() {
        drawerLayout.setVisibility(View.VISIBLE);
        splashView.findViewById(R.id.splash_progress).setVisibility(View.GONE);
        ViewPropertyAnimator vpa = splashView.animate();
        vpa.setDuration(500);
        vpa.translationY(0);
        vpa.scaleXBy(0.15f);
        vpa.scaleYBy(0.15f);
        vpa.alpha(0f);
        vpa.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                splashView.setVisibility(View.GONE);
                showDrawerOnFirstRun();
            }
        });
    }

    /**
     * Opens the drawer once: the flag is stored before opening, so later launches skip it.
     */
    private void showDrawerOnFirstRun() {
        if (!prefs.hasSeenDrawer()) {
            prefs.markDrawerShown();
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * With a profile and a token, the circle shows the uppercased first character of the email, so
     * an address starting with "k" shows "K"; substring(0, 1) needs a non-empty email. Otherwise a
     * default drawable and empty texts are set.
     */
    private void updateProfileHeader() {
        if (prefs.hasProfile() && prefs.hasToken()) {
            String emailAddress = prefs.getEmail();
            profileCircle.setText(emailAddress.substring(0, 1).toUpperCase());
            profileCircle.setBackgroundResource(R.drawable.nav_profile_circle);
            profileEmail.setText(emailAddress);
        } else {
            profileCircle.setBackgroundResource(R.drawable.profile10);
            profileEmail.setText(R.string.empty);
            profileCircle.setText(R.string.empty);
        }
    }

    /**
     * Delays ad loading by 2000 ms, which falls within the 3000 ms splash.
     */
    private void scheduleInterstitial() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAds();
            }
        }, 2000);
    }

    /**
     * Interstitial and banner are gated separately: each needs no block reason from the base class
     * and its own preference enabled. On recreation onCreate calls this directly instead of
     * initApp.
     */
    private void loadAds() {
        if (getInterstitialBlockReason() == null && prefs.areAdsEnabled()) {
            loadInterstitial();
        } else {
            Logger.log("Interstitials disabled");
        }
        if (getBannerBlockReason() == null && prefs.isBannerEnabled()) {
            loadBannerAd(bannerAd);
        } else {
            Logger.log("Main banner Ad disabled");
        }
    }

    /**
     * Runs after the note editor is opened. The checks go in order: base-class block reason, ads
     * preference, a loaded ad and, once an ad has been opened before, the minimum interval. The
     * first check that fails supplies the logged reason, and the ad is shown only when none fails.
     */
    private void showInterstitialIfReady() {
        Logger.trace();
        int intervalMillis = 0;
        String blockReason = getInterstitialBlockReason();
        if (blockReason == null) {
            if (!prefs.areAdsEnabled()) {
                blockReason = "Disabled by config";
            } else if (interstitialAd == null || !interstitialAd.isLoaded()) {
                blockReason = "Not ready";
            } else if (lastInterstitialTime > 0) {
                // An interval setting of 90 becomes 90000, compared against the elapsed wall-clock
                // millis.
                intervalMillis = prefs.getInterstitialIntervalSeconds() * 1000;
                long elapsedTime = System.currentTimeMillis() - lastInterstitialTime;
                // With an interval of 90 s and the last ad opened 60000 ms ago, 60000 < 90000, so
                // the ad is skipped as "Speeding".
                if (elapsedTime < intervalMillis) {
                    Logger.log("Skipped: Timer " + elapsedTime);
                    blockReason = "Speeding";
                }
            }
        }
        if (blockReason != null) {
            Logger.log("Interstitial skipped: " + blockReason);
        } else {
            interstitialAd.show();
        }
    }

    /**
     * Releases any previous ad, builds a new InterstitialAd with the unit id from resources,
     * attaches the listener and starts the first load. The listener keeps an ad ready by reloading
     * after each close and by retrying failed loads.
     */
    private void loadInterstitial() {
        Logger.trace();
        String blockReason = getInterstitialBlockReason();
        if (blockReason == null) {
            if (!prefs.areAdsEnabled()) {
                blockReason = "All Interstitials Ads Disabled";
            }
        }
        if (blockReason != null) {
            Logger.log(blockReason);
        } else {

            releaseInterstitial();

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.admob_ad_unit_id_interstitial));

            // Create an ad listener.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Logger.log("Interstitial failed to load!");
                    Analytics.logEvent(getApplicationContext(), "admob_interstitial_failed_to_load");
                    // Checked before incrementing: at counts 0 and 1 a new load is requested, at 2
                    // or more none. So the first load plus at most two retries run before loading
                    // stops until a load succeeds.
                    if (interstitialFailures < 2) {
                        interstitialAd.loadAd(createAdRequest());
                    }
                    interstitialFailures++;
                }

                @Override
                public void onAdLoaded() {
                    Logger.log("Interstitial loaded!");

                    Analytics.logEvent(getApplicationContext(), "admob_interstitial_loaded");
                    interstitialFailures = 0; // Reset
                }

                @Override
                public void onAdLeftApplication() {
                    Analytics.logEvent(getApplicationContext(), "admob_interstitial_left_application");
                }

                @Override
                public void onAdOpened() {
                    // Passes 120 to setCooldown and records the time that the interval check in
                    // showInterstitialIfReady measures from.
                    setCooldown(120);
                    lastInterstitialTime = System.currentTimeMillis();
                    Analytics.logEvent(getApplicationContext(), "admob_interstitial_open");
                }

                @Override
                public void onAdClosed() {
                    Analytics.logEvent(getApplicationContext(), "admob_interstitial_closed");
                    // Requests the next ad at once, so one can be loaded by the next editor
                    // opening.
                    interstitialAd.loadAd(createAdRequest());
                }
            });

            // Start loading the ad now
            interstitialAd.loadAd(createAdRequest());
        }
    }

    /**
     * Mirrors syncInProgress. refreshUi calls it too, so a flag restored as true shows the bar
     * after recreation.
     */
    private void updateSyncProgress() {
        if (syncInProgress) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the filter line with the year first: year "2021" and text "trip" give "2021, trip",
     * and text alone gives "trip". The line replaces %var1 in filter_label, and the list's current
     * row count replaces %var1 in filter_result, so this must run after the adapter gets the new
     * cursor, as reloadNotes ensures.
     */
    private void updateFilterLabel() {
        String text = getSearchQuery(); // Text
        String year = getSearchYear(); // Year

        if (year == null && text == null) {
            searchResultBar.setVisibility(View.GONE);
        } else {
            Logger.log("text:" + text + ", year:" + year);
            String lineText = "";
            searchResultBar.setVisibility(View.VISIBLE);
            // Restores full opacity, because the clear button's animation leaves the bar at alpha
            // 0.
            searchResultBar.setAlpha(1.0f);

            if (year != null) {
                lineText += year;
            }
            if (text != null) {
                lineText += year != null ? ", " : "";
                lineText += text;
            }

            String filterLabel = getString(R.string.filter_label);
            filterLabel = filterLabel.replace("%var1", lineText);

            String filterResult = getString(R.string.filter_result);
            filterResult = filterResult.replace("%var1", Integer.toString(noteList.getCount()));

            filterLabelView.setText(filterLabel);
            filterResultView.setText(filterResult);
        }
    }

    /**
     * Acts only for premium users: it hides the premium menu item and the banner and shows the
     * crown; for other users it changes nothing.
     */
    private void updatePremiumUi() {
        if (isPremium()) {
            navigationView.getMenu().findItem(R.id.nav_premium).setVisible(false);
            bannerAd.setVisibility(View.GONE);
            premiumCrown.setVisibility(View.VISIBLE);
        }
    }

    private void dismissSearchDialog() {
        // The reference is cleared only when the dialog was showing.
        if (searchDialog != null && searchDialog.isShowing()) {
            searchDialog.dismiss();
            searchDialog = null;
        }
    }

    /**
     * Builds one pipe-joined event name. A first launch from a notification gives
     * "startup|startup_from_notification|startup_first". The count is then stored incremented, so
     * "startup_first" appears only while the stored count is 0.
     */
    private void logStartupEvent() {
        Logger.trace();

        String eventName = "startup";

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.getBoolean("from_notification")) {
                eventName += "|startup_from_notification";
            }
        }

        int startupCount = prefs.getStartupCount();
        if (startupCount == 0) {
            eventName += "|startup_first";
        }
        if (!isPlayServicesAvailable()) {
            eventName += "|startup_google_play_services_unavailable";
        }
        Analytics.logEvent(this, eventName);
        prefs.setStartupCount(++startupCount);
    }

    private void cancelNotifications() {
        Logger.trace();
        // Cancel all notifications
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null; in that case nothing is cancelled.
        if (manager != null) {
            manager.cancelAll();
        }
    }

    private void resetBackgroundWork() {
        Logger.trace();
        scheduler.reset();
    }

    private String getSearchQuery() {
        return searchQuery;
    }

    /**
     * Opens the shared database instance, runs the query with the given text and year, logs the
     * row count and closes the database before returning. The caller owns the returned cursor.
     */
    private Cursor queryNotes(String searchText, String searchYear) {
        DiaryDatabase dbm = DiaryDatabase.getInstance(this);
        dbm.open();
        Cursor cursor = dbm.query(searchText, searchYear);
        Logger.log("" + cursor.getCount());
        dbm.close();
        return cursor;
    }

    private String getSearchYear() {
        return searchYear;
    }

    /**
     * The adapter's changeCursor closes the previous cursor. Fast scroll turns on only above 20
     * rows: 21 notes enable it, 20 do not. The filter label is updated last because it reads
     * noteList.getCount().
     */
    private void reloadNotes() {
        Cursor cursor = queryNotes(getSearchQuery(), getSearchYear());
        noteAdapter.changeCursor(cursor);
        noteList.setFastScrollEnabled(cursor.getCount() > 20);
        updateFilterLabel();
    }

    private void openNewNote() {
        openNoteEditor(null);
    }

    /**
     * Builds the search dialog: a text field prefilled with the current query and a year spinner
     * whose first entry is the localized "all" label, followed by the years from the database.
     * Both the keyboard search action and the positive button apply the filter. setSearchYear
     * turns the "all" label into null unless it happens to be a four-digit number.
     */
    private void showSearchDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View searchView = View.inflate(this, R.layout.activity_main_dialog_search, null);

        final EditText searchText = (EditText) searchView.findViewById(R.id.search_text);
        final Spinner yearSpinner = (Spinner) searchView.findViewById(R.id.search_year);
        List<String> spinnerArray = new ArrayList<String>();

        spinnerArray.add(getString(R.string.all));

        DiaryDatabase dbm = DiaryDatabase.getInstance(this);
        dbm.open();
        ArrayList<String> years = dbm.getYears();
        dbm.close();

        for (String year : years) {
            spinnerArray.add("" + year);
        }

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(adapter);

        Logger.log("searchQuery: " + searchQuery + ", searchYear: " + searchYear);
        if (searchQuery != null) {
            searchText.setText(searchQuery);
        }
        // Preselects the saved year by comparing text; if nothing matches, the spinner stays on
        // its first entry.
        if (searchYear != null) {
            for (int i = 0; i < spinnerArray.size(); i++) {
                if (spinnerArray.get(i).equalsIgnoreCase(searchYear)) {
                    yearSpinner.setSelection(i);
                    break;
                }
            }
        }

        // The keyboard search action applies the same filter as the positive button, but without
        // the analytics event or the scroll to the top.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    setSearchQuery(searchText.getText().toString().trim());
                    setSearchYear((String) yearSpinner.getSelectedItem());
                    reloadNotes();
                    // searchDialog is assigned before show(), so the field is set whenever this
                    // listener can run.
                    searchDialog.dismiss();
                    handled = true;
                }
                return handled;
            }
        });

        builder.setView(searchView)
                .setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        analytics.logEvent("search", new Bundle());

                        setSearchQuery(searchText.getText().toString().trim());
                        setSearchYear((String) yearSpinner.getSelectedItem());
                        reloadNotes();
                        scrollToTop();

                        searchDialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        searchDialog.dismiss();
                    }
                });

        searchDialog = builder.create();
        searchDialog.show();
        // Moves the cursor to the end of the prefilled text once the dialog is shown.
        searchText.setSelection(searchText.getText().length());
    }

    /**
     * Posts the jump to the first row after the header with a 250 ms delay, after reloadNotes has
     * swapped the cursor.
     */
    private void scrollToTop() {
        noteList.postDelayed(new Runnable() {
            public void run() {
                noteList.setSelectionAfterHeaderView();
            }
        }, 250);
    }

    /**
     * Values "1" to "5" select a bundled decor drawable. Any other non-null value goes to
     * ColorParser with "#DD0099" as the fallback and becomes a plain color drawable. A null value
     * gives no decor, so applyTheme clears the image.
     */
    private Drawable getDecorDrawable() {
        Drawable decorDrawable = null;
        String decorName = prefs.getDecorValue();
        if (decorName != null) {
            switch (decorName) {
                case "1":
                    decorDrawable = getResources().getDrawable(R.drawable.decor1);
                    break;
                case "2":
                    decorDrawable = getResources().getDrawable(R.drawable.decor2);
                    break;
                case "3":
                    decorDrawable = getResources().getDrawable(R.drawable.decor3);
                    break;
                case "4":
                    decorDrawable = getResources().getDrawable(R.drawable.decor4);
                    break;
                case "5":
                    decorDrawable = getResources().getDrawable(R.drawable.decor5);
                    break;
                default:
                    int parsedColor = ColorParser.parseColor(decorName, "#DD0099");
                    decorDrawable = new ColorDrawable(parsedColor);
                    break;
            }
        }
        return decorDrawable;
    }

    /**
     * Unknown or null names keep FIT_END; only the three listed names change the result.
     */
    private ImageView.ScaleType getDecorScaleType() {
        ImageView.ScaleType decorScale = ImageView.ScaleType.FIT_END;

        String decorScaleName = prefs.getDecorScaleName();
        if (decorScaleName != null) {
            switch (decorScaleName) {
                case "centerCrop":
                    decorScale = ImageView.ScaleType.CENTER_CROP;
                    break;
                case "fitEnd":
                    decorScale = ImageView.ScaleType.FIT_END;
                    break;
                case "fitXY":
                    decorScale = ImageView.ScaleType.FIT_XY;
                    break;
            }
        }

        return decorScale;
    }

    /**
     * Applies the background color to the fab tint, the nav header, the splash and the shade, then
     * sets the shade opacity and the decor image with its opacity and scale type, all read from
     * preferences on each call.
     */
    private void applyTheme() {
        int themeColor = prefs.getBackgroundColor();
        float shadeOpacity = prefs.getShadeAlpha();

        Drawable decor = getDecorDrawable();
        float decorOpacity = prefs.getDecorAlpha();
        ImageView.ScaleType decorScale = getDecorScaleType();

        fab.setBackgroundTintList(ColorStateList.valueOf(themeColor));

        navHeader.setBackgroundColor(themeColor);
        splashView.setBackgroundColor(themeColor);
        shadeView.setBackgroundColor(themeColor);
        navHeaderView.setBackgroundColor(themeColor);
        fab.setBackgroundTintList(ColorStateList.valueOf(themeColor));

        shadeView.setAlpha(shadeOpacity);

        decorView.setAlpha(decorOpacity);
        decorView.setScaleType(decorScale);
        decorView.setImageDrawable(decor);
    }

    /**
     * Used by SyncTask so the progress bar changes together with the flag.
     */
    private void setSyncInProgress(boolean syncInProgress) {
        this.syncInProgress = syncInProgress;
        updateSyncProgress();
    }

    private void setSearchQuery(String searchQuery) {
        // An empty string is stored as null, so updateFilterLabel and the query see no text
        // filter.
        this.searchQuery = searchQuery == null || searchQuery.length() == 0 ? null : searchQuery;
    }

    /**
     * Keeps only a four-character string that parses to a non-negative int. "2021" is kept, "All"
     * fails parsing so year stays -1, and "21" fails the length test; both of those become null.
     */
    private void setSearchYear(String searchYear) {
        if (searchYear != null) {
            int year = -1;
            try {
                year = Integer.parseInt(searchYear);
            } catch (Exception e) {
                Logger.trace();
            }

            if (searchYear.length() != 4 || year < 0) {
                searchYear = null;
            }
        }
        this.searchYear = searchYear;
    }

    /**
     * Opens NoteActivity with request code 15 and adds the "id" extra only for an existing note; a
     * null id opens a new note. onActivityResult reloads the list for code 15. The interstitial
     * check runs right after the launch.
     */
    private void openNoteEditor(String noteId) {
        Logger.trace();

        Intent intent = new Intent(this, NoteActivity.class);
        if (noteId != null) {
            intent.putExtra("id", noteId);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 15);

        showInterstitialIfReady();
    }

    /**
     * Splits the text on '-' into year, month and day: "2021-03-07" gives 7 March 2021, with the
     * month reduced by 1 because Calendar months start at 0. The time of day comes from the
     * current moment. A null input, too few parts or an unparsable number makes it return the
     * current date instead.
     */
    private Date parseDate(String dateStr) {
        Date date = new Date();

        try {
            String[] parts = dateStr.split("-");

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, Integer.parseInt(parts[0]));
            calendar.set(Calendar.MONTH, Integer.parseInt(parts[1]) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[2]));
            date = calendar.getTime();

        } catch (Exception e) {
        }

        return date;
    }

    private void logAppOpen() {
        Bundle params = new Bundle();
        analytics.logEvent("app_open", params);
    }

    /**
     * Routes each drawer item to its screen or action. The style screen uses request code 14 and
     * the others use 0, while onActivityResult acts only on 15. Every selection closes the drawer
     * and reports the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Logger.trace();
        int id = item.getItemId();

        if (id == R.id.nav_premium) {
            startActivityForResult(new Intent(this, InAppBillingActivity.class), 0);

        } else if (id == R.id.nav_codelock) {
            startActivityForResult(new Intent(this, CodelockSetupActivity.class), 0);

        } else if (id == R.id.nav_reminder) {
            startActivityForResult(new Intent(this, ReminderActivity.class), 0);

        } else if (id == R.id.nav_style) {
            startActivityForResult(new Intent(this, PersonalizeActivity.class), 14);

        } else if (id == R.id.nav_recommend) {

            Analytics.logEvent(this, "recommend");

            String shareBody = getResources().getString(R.string.share_text);
            String shareSubject = getResources().getString(R.string.share_subject);
            String shareTitle = getResources().getString(R.string.share_using);

            // The chooser lets the user pick which app sends the plain-text message.
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, shareTitle));

            Bundle params = new Bundle();
            analytics.logEvent("share", params);

        } else if (id == R.id.nav_rate) {

            startActivityForResult(new Intent(this, RateAndReviewActivity.class), 0);

        } else if (id == R.id.nav_feedback) {

            startActivityForResult(new Intent(this, FeedbackActivity.class), 0);

        } else if (id == R.id.nav_facebook) {
            String url = "https://www.facebook.com/ExamplePage";

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));

            // resolveActivity checks that some app can view the link before starting it; when none
            // can, a message is shown instead of startActivity throwing ActivityNotFoundException.
            if (i.resolveActivity(getPackageManager()) != null) {
                Analytics.logEvent(this, "facebook");
                startActivity(i);
            } else {
                showMessage("Could not open: " + url);
            }

        } else if (id == R.id.nav_about) {

            startActivityForResult(new Intent(this, AboutActivity.class), 0);
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads the list after the editor returns. When the stored launch count is exactly 3 and
        // the app has not been rated, the rating screen opens; because the match is exact, other
        // counts never prompt from here.
        if (requestCode == 15) { // Note ended
            reloadNotes();

            int launches = prefs.getAppLaunches();

            if (launches == 3 && !prefs.hasRatedApp()) {
                Intent intent = new Intent(this, RateAndReviewActivity.class);
                startActivityForResult(intent, 0);
            }
        }
    }

    /**
     * Back first closes an open drawer; only with the drawer closed does the activity handle back
     * itself.
     */
    @Override
    public void onBackPressed() {
        Logger.trace();

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Binds the views, hides the splash, crown and banner, sets up the toolbar and drawer toggle,
     * and wires the listeners. A null savedInstanceState marks a fresh start, which runs the full
     * initApp; on recreation only the ads are loaded again, and the filter comes back through
     * onRestoreInstanceState.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            Logger.log("*** APP START ***");
            Log.d("DIARY", "BuildConfig.DEBUG=false");
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        splashView = findViewById(R.id.splash);
        premiumCrown = findViewById(R.id.premium_crown);
        drawerLayout = (DrawerLayout) findViewById(R.id.nav_drawer);
        bannerAd = (AdView) findViewById(R.id.banner_ad_top);
        progressBar = (ProgressBar) findViewById(R.id.toolbar_progress_bar);
        searchResultBar = findViewById(R.id.search_result);
        filterLabelView = (TextView) findViewById(R.id.filter_label);
        filterResultView = (TextView) findViewById(R.id.filter_query);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        noteList = (ListView) findViewById(R.id.note_list);
        shadeView = findViewById(R.id.shade);
        // Adapter used by the note ListView
        noteAdapter = new NoteListAdapter(this);
        decorView = (ImageView) findViewById(R.id.decor);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navHeaderView = navigationView.getHeaderView(0);
        navHeader = (FrameLayout) navHeaderView.findViewById(R.id.nav_header);
        profileCircle = (TextView) navHeader.findViewById(R.id.nav_circle);
        profileEmail = (TextView) navHeader.findViewById(R.id.nav_email);
        Button navButton = (Button) navHeader.findViewById(R.id.nav_button);
        ImageButton clear = (ImageButton) findViewById(R.id.clear_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Kept hidden until showSplash, updatePremiumUi or the ad loading changes them.
        splashView.setVisibility(View.GONE);
        premiumCrown.setVisibility(View.GONE);
        bannerAd.setVisibility(View.GONE);

        toolbar.setTitle(R.string.note_list_title);

        setSupportActionBar(toolbar);

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.empty, R.string.empty);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // A new note clears both filters first, so the list shows all notes when the editor
        // returns.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSearchQuery(null);
                setSearchYear(null);
                openNewNote();
            }
        });

        navigationView.setNavigationItemSelectedListener(this);

        // The nav button, the email and the circle all open CloudOptionsActivity when a token
        // exists, and CloudInterimActivity otherwise.
        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.hasToken()) { // User has a cloud account
                    startActivityForResult(new Intent(getApplicationContext(), CloudOptionsActivity.class), 0);
                } else {
                    startActivityForResult(new Intent(getApplicationContext(), CloudInterimActivity.class), 0);
                }
            }
        });
        profileEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.hasToken()) { // User has a cloud account
                    startActivityForResult(new Intent(getApplicationContext(), CloudOptionsActivity.class), 0);
                } else {
                    startActivityForResult(new Intent(getApplicationContext(), CloudInterimActivity.class), 0);
                }
            }
        });
        profileCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.hasToken()) { // User has a cloud account
                    startActivityForResult(new Intent(getApplicationContext(), CloudOptionsActivity.class), 0);
                } else {
                    startActivityForResult(new Intent(getApplicationContext(), CloudInterimActivity.class), 0);
                }
            }
        });

        noteList.setAdapter(noteAdapter);
        // For a CursorAdapter the id is the row's _id column value; it goes to the editor as a
        // string.
        noteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                analytics.logEvent("view_item", new Bundle());

                openNoteEditor(id + "");
            }
        });

        // Tapping the progress bar only shows a toast saying a sync is running.
        progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast(R.string.cloud_sync_in_progress);
            }
        });

        // Clears both filters, reloads and scrolls to the top, then fades the result bar to alpha
        // 0 and hides it when the animation ends; updateFilterLabel restores the alpha the next
        // time a filter is set.
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setSearchQuery(null);
                setSearchYear(null);
                reloadNotes();

                scrollToTop();

                // Animate close and change visibility
                searchResultBar.setVisibility(View.VISIBLE);
                ViewPropertyAnimator vpa = searchResultBar.animate();
                vpa.translationY(0);
                vpa.alpha(0f);
                vpa.setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        searchResultBar.setVisibility(View.GONE);
                    }
                });
            }
        });

        if (savedInstanceState == null) {
            initReporting();
            initApp();
        } else {
            loadAds();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.trace();
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Dismisses the search dialog so it does not outlive the activity; changeCursor(null) closes
     * the adapter's current cursor.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissSearchDialog();
        noteAdapter.changeCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.trace();
        boolean result;

        // Handle item selection
        if (item.getItemId() == R.id.action_search) {
            showSearchDialog();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Restores the values saved in onSaveInstanceState. This runs after onCreate and before
     * onResume, whose refreshUi then applies the restored filter and sync flag.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Logger.trace();
        searchQuery = savedInstanceState.getString("filterText");
        searchYear = savedInstanceState.getString("filterYear");
        syncInProgress = savedInstanceState.getBoolean("syncInProgress");
    }

    /**
     * Every resume re-reads the list and theme and tries another sync, subject to the checks in
     * startSync.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Logger.trace();

        refreshUi();
        startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Logger.trace();
        // These keys must match the ones read in onRestoreInstanceState.
        outState.putString("filterText", searchQuery);
        outState.putString("filterYear", searchYear);
        outState.putBoolean("syncInProgress", syncInProgress);
    }

    /**
     * CursorAdapter that starts with no cursor; reloadNotes supplies and replaces it. newView
     * inflates a row and caches its views in a holder stored as the tag, and bindView fills that
     * holder from the date, title, body and synced columns. The fields hold one row's values only
     * during a bind.
     */
    private class NoteListAdapter extends CursorAdapter {
        private String dayMonthLabel;
        private String weekdayLabel;
        private String yearLabel;
        private Date entryDate = new Date();
        private String dateText;
        private String titleText;
        private String bodyText;
        private String syncedValue;

        private NoteListAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The month of the parsed date picks the indicator drawable and label color; the
            // default branch covers any value outside 1 to 12.
            int indicatorResId = R.drawable.list_item_indicator_jan;
            NoteViewHolder holder = (NoteViewHolder) view.getTag();
            dateText = cursor.getString(cursor.getColumnIndex("date"));
            titleText = cursor.getString(cursor.getColumnIndex("title"));
            bodyText = cursor.getString(cursor.getColumnIndex("body"));
            syncedValue = cursor.getString(cursor.getColumnIndex("synced"));

            try {
                entryDate = parseDate(dateText);
            } catch (Exception e) {
                e.printStackTrace();
            }

            int color;
            // DateFormat "M" gives the month without padding, e.g. "3" for March, which is parsed
            // back to an int for the switch.
            int month = Integer.valueOf("" + DateFormat.format("M", entryDate));

            switch (month) {
                case 1:
                    indicatorResId = R.drawable.list_item_indicator_jan;
                    color = context.getResources().getColor(R.color.jan);
                    break;
                case 2:
                    indicatorResId = R.drawable.list_item_indicator_feb;
                    color = context.getResources().getColor(R.color.feb);
                    break;
                case 3:
                    indicatorResId = R.drawable.list_item_indicator_mar;
                    color = context.getResources().getColor(R.color.mar);
                    break;
                case 4:
                    indicatorResId = R.drawable.list_item_indicator_apr;
                    color = context.getResources().getColor(R.color.apr);
                    break;
                case 5:
                    indicatorResId = R.drawable.list_item_indicator_may;
                    color = context.getResources().getColor(R.color.may);
                    break;
                case 6:
                    indicatorResId = R.drawable.list_item_indicator_jun;
                    color = context.getResources().getColor(R.color.jun);
                    break;
                case 7:
                    indicatorResId = R.drawable.list_item_indicator_jul;
                    color = context.getResources().getColor(R.color.jul);
                    break;
                case 8:
                    indicatorResId = R.drawable.list_item_indicator_aug;
                    color = context.getResources().getColor(R.color.aug);
                    break;
                case 9:
                    indicatorResId = R.drawable.list_item_indicator_sep;
                    color = context.getResources().getColor(R.color.sep);
                    break;
                case 10:
                    indicatorResId = R.drawable.list_item_indicator_oct;
                    color = context.getResources().getColor(R.color.oct);
                    break;
                case 11:
                    indicatorResId = R.drawable.list_item_indicator_nov;
                    color = context.getResources().getColor(R.color.nov);
                    break;
                case 12:
                    indicatorResId = R.drawable.list_item_indicator_dec;
                    color = context.getResources().getColor(R.color.dec);
                    break;
                default:
                    indicatorResId = R.drawable.list_item_indicator_jan;
                    color = context.getResources().getColor(R.color.jan);
            }

            int textColor = prefs.getTextColor();
            Typeface font = loadTypeface(prefs.getFont());
            // For 7 March 2021 the labels are "7 MAR" (uppercased in the default locale), the
            // short weekday name and "2021"; the month and weekday names follow the locale.
            dayMonthLabel = "" + DateFormat.format("d MMM", entryDate);
            dayMonthLabel = dayMonthLabel.toUpperCase(Locale.getDefault());
            weekdayLabel = "" + DateFormat.format("EEE", entryDate);
            yearLabel = "" + DateFormat.format("yyyy", entryDate);

            holder.indicatorView.setBackgroundResource(indicatorResId);
            holder.monthView.setBackgroundColor(color);
            holder.monthView.setText(dayMonthLabel);
            holder.dayView.setText(weekdayLabel);
            holder.yearView.setText(yearLabel);
            holder.titleView.setText(titleText);
            holder.titleView.setTextColor(textColor);
            holder.bodyView.setText(bodyText);
            holder.bodyView.setTextColor(textColor);
            holder.titleView.setTypeface(font);
            holder.bodyView.setTypeface(font);

            // The title and body columns must be non-null here. An empty title hides the title
            // line and gives the body two lines instead of one.
            if (titleText.length() == 0) {
                holder.titleView.setVisibility(View.GONE);
                holder.bodyView.setMaxLines(2);
            } else {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.bodyView.setMaxLines(1);
            }
            // Show error icon for unsynced items
            if (prefs.hasToken() && syncedValue == null) {
                // A null synced value marks a note not yet confirmed by a sync; applySyncResponse
                // sets it to "1".
                holder.syncErrorView.setVisibility(View.VISIBLE);
            } else {
                holder.syncErrorView.setVisibility(View.GONE);
            }
            if (bodyText.length() == 0) {
                holder.bodyView.setVisibility(View.GONE);
            } else {
                holder.bodyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.activity_main_list_item, parent, false);
            view.setTag(new NoteViewHolder(view));
            return view;
        }

        /**
         * Holds the row's views, looked up once per inflated row, so bindView does not call
         * findViewById on every bind.
         */
        private class NoteViewHolder {
            private final TextView bodyView;
            private final TextView dayView;
            private final TextView monthView;
            public final TextView titleView;
            private final TextView yearView;
            private final View syncErrorView;
            private final View indicatorView;

            private NoteViewHolder(View itemView) {
                bodyView = (TextView) itemView.findViewById(R.id.body);
                dayView = (TextView) itemView.findViewById(R.id.day);
                monthView = (TextView) itemView.findViewById(R.id.month);
                titleView = (TextView) itemView.findViewById(R.id.title);
                yearView = (TextView) itemView.findViewById(R.id.year);
                syncErrorView = itemView.findViewById(R.id.sync_error);
                indicatorView = itemView.findViewById(R.id.indicator);
            }
        }
    }

    /**
     * Runs upload and then import on a background thread. It holds the activity through a
     * WeakReference, so a pending task does not keep a finished activity in memory, and each step
     * skips its work when the activity is gone. onPreExecute and onPostExecute run on the main
     * thread and toggle the progress flag.
     */
    private static class SyncTask extends AsyncTask<Void, Void, String> {

        private final WeakReference<MainActivity> activityRef;

        private SyncTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Reads the added, updated and deleted notes, packs them into one JSON object with arrays
         * "added", "updated" and "deleted", and sends it with the token and last sync time to
         * "sync/multiple" through Analytics.request. Title and body are URL-encoded as UTF-8
         * first, so "a b" becomes "a+b". Returns the raw response, or null after a JSON or
         * encoding error.
         */
        private String sendLocalChanges(Context context) {
            Logger.trace();

            String response = null;
            String href = "sync/multiple";
            AppPreferences prefs = new AppPreferences(context);

            HashMap<String, String> params;
            DiaryDatabase dbm = DiaryDatabase.getInstance(context);

            dbm.open();

            ArrayList<HashMap<String, String>> added_cv = dbm.getAddedNotes();
            ArrayList<HashMap<String, String>> updated_cv = dbm.getUpdatedNotes();
            ArrayList<HashMap<String, String>> deleted_cv = dbm.getDeletedNotes();

            // The database is closed before the request, so it is not held open while the request
            // runs.
            dbm.close();

            int numChanges = 0;

            try {
                JSONArray added_array = new JSONArray();
                JSONArray updated_array = new JSONArray();
                JSONArray deleted_array = new JSONArray();

                for (HashMap<String, String> contentValues : added_cv) {
                    JSONObject addedNote = new JSONObject();
                    addedNote.put("id", contentValues.get("id"));
                    addedNote.put("date", contentValues.get("date"));
                    addedNote.put("title", URLEncoder.encode(contentValues.get("title"), "UTF-8"));
                    addedNote.put("body", URLEncoder.encode(contentValues.get("body"), "UTF-8"));
                    added_array.put(addedNote);

                    numChanges++;
                }
                for (HashMap<String, String> contentValues : updated_cv) {
                    JSONObject updatedNote = new JSONObject();
                    updatedNote.put("id", contentValues.get("id"));
                    // Updated and deleted entries carry both the local id and the rid, while added
                    // ones carry only the local id, because applySyncResponse stores the rid
                    // returned for each added note.
                    updatedNote.put("rid", contentValues.get("rid"));
                    updatedNote.put("date", contentValues.get("date"));
                    updatedNote.put("title", URLEncoder.encode(contentValues.get("title"), "UTF-8"));
                    updatedNote.put("body", URLEncoder.encode(contentValues.get("body"), "UTF-8"));
                    updated_array.put(updatedNote);
                    numChanges++;

                }
                for (HashMap<String, String> contentValues : deleted_cv) {
                    JSONObject deletedNote = new JSONObject();
                    deletedNote.put("id", contentValues.get("id"));
                    deletedNote.put("rid", contentValues.get("rid"));
                    deleted_array.put(deletedNote);
                    numChanges++;
                }

                JSONObject jsonData = new JSONObject();
                jsonData.put("added", added_array);
                jsonData.put("updated", updated_array);
                jsonData.put("deleted", deleted_array);

                params = new HashMap<>();
                params.put("token", prefs.getToken());
                params.put("last_sync", prefs.getLastSync());
                params.put("changes", jsonData.toString());

                if (numChanges == 0) {
                    Logger.log("EXPORT numChanges: " + numChanges);
                } else {
                    Logger.log("EXPORT numChanges: " + numChanges);
                }

                response = Analytics.request(context, href, params);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return response;
        }

        /**
         * Skips null and the "No diary" response. Otherwise it applies, in order: added (store the
         * returned rid, mark synced), updated (mark synced), deleted (delete by local id),
         * delete_log (delete by rid) and news (insert or update by rid), then stores "datetime" as
         * the last sync. A missing key throws JSONException, which skips all remaining steps.
         */
        private void applySyncResponse(Context context, String response) {
            Logger.log("importChanges Response: " + response);
            if (response != null && !"No diary".equals(response)) {
                AppPreferences prefs = new AppPreferences(context);
                DiaryDatabase dbm = DiaryDatabase.getInstance(context);

                dbm.open();

                try {
                    JSONObject jsonObj = new JSONObject(response);
                    ContentValues values;
                    int numChanges;
                    JSONArray array;
                    JSONObject item;
                    String localId;
                    String remoteId;

                    values = new ContentValues();

                    array = jsonObj.getJSONArray("added");
                    // numChanges starts as the count of added items and gains each later array's
                    // length; it is used only for the log.
                    numChanges = 0 + array.length();
                    for (int i = 0; i < numChanges; i++) {
                        item = array.getJSONObject(i);

                        localId = item.getString("id");
                        remoteId = item.getString("rid");

                        values.clear();
                        values.put("rid", remoteId);
                        values.put("synced", "1");
                        dbm.updateNote(localId, values);
                    }

                    array = jsonObj.getJSONArray("updated");
                    numChanges += array.length();
                    for (int i = 0; i < array.length(); i++) {
                        // Entries in "updated" are plain local id strings, unlike the objects in
                        // "added".
                        localId = array.getString(i);

                        values.clear();
                        values.put("synced", "1");
                        dbm.updateNote(localId, values);
                    }

                    array = jsonObj.getJSONArray("deleted");
                    numChanges += array.length();
                    for (int i = 0; i < array.length(); i++) {
                        String deleteId = array.getString(i);
                        dbm.deleteNote(deleteId);
                    }

                    array = jsonObj.getJSONArray("delete_log");
                    numChanges += array.length();
                    for (int i = 0; i < array.length(); i++) {
                        String rid = array.getString(i);
                        dbm.deleteByRid(rid);
                    }

                    array = jsonObj.getJSONArray("news");
                    numChanges += array.length();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject note = array.getJSONObject(i);

                        String rid = note.getString("rid");
                        String title = note.getString("title");
                        String date = note.getString("date");
                        String body = note.getString("body");

                        values.clear();
                        values.put("rid", rid);
                        values.put("title", title);
                        values.put("date", date);
                        values.put("body", body);
                        values.put("synced", 1);

                        // A note whose rid is unknown is inserted from title, date and body, then
                        // updated with its rid and synced; if insertNote returns null, the full
                        // values are inserted directly instead. A known rid is updated in place.
                        if (dbm.findByRid(rid) == null) {
                            String idStr = dbm.insertNote(title, date, body);
                            if (idStr != null) {
                                dbm.updateNote(idStr, values);
                            } else {
                                dbm.insertNote(values);
                            }
                        } else {
                            dbm.updateByRid(rid, values);
                        }
                    }

                    if (numChanges == 0) {
                        Logger.log("IMPORT numChanges: " + numChanges);
                    }

                    // Stored only after every array has been applied, so a failure above keeps the
                    // previous last-sync value for the next upload.
                    prefs.setLastSync(jsonObj.getString("datetime"));
                    Logger.log("SYNC COMPLETE!");

                    dbm.close();
                    // Set to null after closing, so the check after the catch closes the database
                    // only when an exception skipped this line.
                    dbm = null;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (dbm != null) {
                    dbm.close();
                }
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String response = null;
            MainActivity activity = activityRef.get();

            if (activity != null) {
                response = sendLocalChanges(activity);
                if (response != null) {
                    applySyncResponse(activity, response);
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // Clears the progress flag and reloads the list so imported notes appear; a "No diary"
            // response also shows the sync_failed toast.
            MainActivity activity = activityRef.get();

            if (activity != null) {
                Logger.trace();
                activity.setSyncInProgress(false);
                activity.reloadNotes();

                if ("No diary".equals(response)) {
                    activity.showToast(R.string.sync_failed);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Sets the flag on the main thread before the background work starts, so the progress
            // bar appears at once.
            super.onPreExecute();

            MainActivity activity = activityRef.get();

            if (activity != null) {
                activity.setSyncInProgress(true);
            }
        }
    }
}
