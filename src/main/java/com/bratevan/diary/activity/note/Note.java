/*
 * Activity for writing or editing one diary note made of a date, a title and a body. On first
 * creation it loads the record named by the "note_id" intent extra from DiaryDatabase, or starts
 * on today's date. The date is held twice: as a zero-padded yyyy-MM-dd string in dateField's tag,
 * used for saving, comparing and the picker, and as localized display text. Save inserts or
 * updates depending on whether that record loads, and closing compares the fields against a fresh
 * database read to decide whether to ask about saving. An emoji panel inserts into whichever field
 * last had focus, and a bottom banner ad can be dismissed through a menu item once a countdown
 * ends.
 */
package com.bratevan.diary.activity.note;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.LinedEditText;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import base.BaseActivity;

import emoji.EmojiData;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import com.bratevan.diary.database.DiaryDatabase;

import util.AppLog;
import util.AppUtils;

@SuppressLint("SimpleDateFormat")
public class Note extends BaseActivity implements DatePickerDialog.OnDateSetListener{
    /**
     * Target of emoji insertion and source of the window token used to hide the keyboard; always
     * the title or the body, switched by their focus listeners.
     */
    private EditText focusedField;
    private EditText dateField;
    private EditText titleField;
    private LinedEditText bodyField;
    private View emojiHelper;
    private TextView statusView;
    /**
     * Set once populateEmojiSheets has filled the buttons, so later openings of the panel skip the
     * refill and the emoji warning check.
     */
    private boolean emojiSheetsLoaded;
    /**
     * Becomes true when the ad stopper countdown ends; until then handleAdStopper refuses to hide
     * the banner.
     */
    private boolean adStopperReady = false;
    private android.app.DatePickerDialog dialog;
    private LinearLayout adBannerLayout;
    private View dummyView;
    /**
     * Fragment tag used both to show the picker and to find it again in onResume after the
     * activity is recreated.
     */
    private final String datePickerTag = "DATE_PICKER_DIALOG";
    /**
     * Controls the ad stopper menu item: true from the start of the countdown until the user stops
     * the banner.
     */
    private boolean adStopperActive = false;

    //region UI Actions
    /**
     * Hides the emoji helper
     */
    private void onEditorClick(View view) {
        //hide emoji helper
        hideEmojiHelper();
    }

    /**
     * Change focus
     */
    private void onTitleFocusChange(View v, boolean hasFocus) {
        // Only gaining focus matters; the field becomes the emoji target and the panel closes so
        // the keyboard can be used.
        if (hasFocus) {
            focusedField = titleField;
            hideEmojiHelper();
        }
    }

    /**
     * Change focus
     */
    private void onBodyFocusChange(View v, boolean hasFocus) {
        if(hasFocus) {
            focusedField = bodyField;
            hideEmojiHelper();
        }
    }

    /**
     * Click on date layout
     */
    private void onDateLayoutClick(View view) {
        showDatePicker();
    }

    /**
     * The next action sets focus to the body
     */
    private boolean onTitleEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes every editor action from the title, not only NEXT.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            bodyField.requestFocus();
        }
        return true;
    }

    /**
     * Click on date icon
     */
    private void onDateIconClick(View view) {
        showDatePicker();
    }

    /**
     * Click on date field
     */
    private void onDateFieldClick(View view) {
        showDatePicker();
    }

    /**
     * Body editor listener that leaves editor actions unhandled
     */
    private static boolean onBodyEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the body's default action handling in place.
        return false;
    }
    
    //endregion UI Actions

    //region Dialog button actions

    /**
     * Click on yes button :: Delete
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        // For a note that was never saved deleteNote does nothing, so this just shows the status
        // and closes; the delay keeps the status text visible.
        deleteNote();
        showStatus(R.string.deleting);
        finishWithDelay(500);
    }

    /**
     * Click on 'no' button :: Close
     */
    private void onCloseDiscard(DialogInterface dialog, int which) {
        // Leaves without saving and without any delay.
        dialog.dismiss();
        finish();
    }

    /**
     * Click on 'yes' button :: Close
     */
    private void onCloseSave(DialogInterface dialog, int which) {
        AppLog.trace();
        showStatus(R.string.saving);
        saveNote();
        dialog.dismiss();
        finishWithDelay(500);
    }

    /**
     * Click on 'cancel' button :: Close
     */
    private static void onCloseCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * 'Yes' on save empty dialog
     */
    private void onEmptySaveConfirmed(DialogInterface dialog, int which) {
        AppLog.debug("yes click: saving empty dialog...");
        showStatus(R.string.saving);
        saveNote();
        dialog.dismiss();
        finishWithDelay(500);
    }

    /**
     * 'No' on save empty dialog
     */
    private void onEmptySaveDiscard(DialogInterface dialog, int which) {
        // Discarding an empty note shows no status, so a shorter delay is used.
        AppLog.debug("cancel click: closing dialog...");
        dialog.dismiss();
        finishWithDelay(250);
    }

    /**
     * 'Cancel' on save empty dialog
     */
    private static void onEmptySaveCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    //endregion Dialog button actions

    //region Other callbacks

    /**
     * Datepicker callback
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        //with this callback, month goes from 0 to 11
        int adjustedMonth = month + 1; //adjusted month will go from 1 to 12

        // setDate already stores this tag; the tag is built here the same way, e.g. a 0-based
        // month 8 becomes 9 and is padded to "09", and day 4 becomes "04".
        setDate(year, adjustedMonth, day);
        String newTag = year + "-";
        if (adjustedMonth < 10) {
            newTag += "0";
        }
        newTag += (adjustedMonth + "-");

        if (day < 10) {
            newTag += "0";
        }
        newTag += day;
        dateField.setTag(newTag);
    }

    //endregion Other callbacks

    //region Overrides

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug("requestCode:" + requestCode + ", resultCode:" + resultCode);
    }

    /**
     * Back first closes an open emoji panel; only a second press goes through closeNote and its
     * unsaved-changes check.
     */
    @Override
    public void onBackPressed() {
        AppLog.trace();
        //hide emoji helper (if open)
        if (emojiHelper.getVisibility() == View.VISIBLE) {
            emojiHelper.setVisibility(View.GONE);
        } else {
            closeNote();
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);

        setToolbarTitle(R.string.write_note);

        dateField = (EditText)findViewById(R.id.date);
        titleField = (EditText)findViewById(R.id.title);
        bodyField = (LinedEditText)findViewById(R.id.body);
        adBannerLayout = (LinearLayout)findViewById(R.id.ad_banner_bottom);
        emojiHelper = findViewById(R.id.nav_emoji_helper);
        dummyView = findViewById(R.id.dummy);
        View dateLayout = (LinearLayout)findViewById(R.id.date_layout);
        View dateIcon = findViewById(R.id.date_icon);
        statusView = (TextView)findViewById(R.id.status);
        ScrollView scrollView = (ScrollView)findViewById(R.id.scrollview);

        scrollView.setScrollbarFadingEnabled(false);
        emojiHelper.setVisibility(View.GONE);
        statusView.setVisibility(View.GONE);
        adBannerLayout.setVisibility(View.GONE);

        // The banner background is only changed when a non-empty color hex is stored; the color
        // itself comes from getAdBannerColor.
        String hex = prefs.getAdBannerColorHex();
        if (hex != null && !"".equals(hex)) {
            adBannerLayout.setBackgroundColor(prefs.getAdBannerColor());
        }

        // Emoji go into the title until the user focuses the body.
        focusedField = titleField;

        //setup dimens
        int textSize = prefs.getTextSize();
        int textColor = prefs.getTextColor();
        Resources r = getResources();
        // The length limit is applied only to the body; the title gets no filter here.
        InputFilter maxLengthInputFilter = new InputFilter.LengthFilter(r.getInteger(R.integer.max_length_body_text));

        //set font
        Typeface typeface = AppUtils.getTypeface(this, prefs.getTextFont());

        //set text
        titleField.setTextColor(textColor);
        titleField.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // Typing in the title clears any error set on it.
        titleField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                titleField.setError(null);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        dateField.setTextColor(textColor);
        dateField.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        bodyField.setTextColor(textColor);
        bodyField.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        // Tapping into either text field closes the emoji panel.
        View.OnClickListener editorClick = this::onEditorClick;

        //set listeners
        titleField.setOnFocusChangeListener(this::onTitleFocusChange);
        bodyField.setOnFocusChangeListener(this::onBodyFocusChange);
        bodyField.setOnClickListener(editorClick);
        bodyField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                bodyField.setError(null);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        titleField.setOnClickListener(editorClick);

        dateLayout.setOnClickListener(this::onDateLayoutClick);

        titleField.setOnEditorActionListener(this::onTitleEditorAction);
        dateIcon.setOnClickListener(this::onDateIconClick);
        dateField.setOnClickListener(this::onDateFieldClick);

        //limit body length
        bodyField.setFilters(new InputFilter[]{maxLengthInputFilter});

        dateField.setTypeface(typeface);
        titleField.setTypeface(typeface);
        bodyField.setTypeface(typeface);
        bodyField.setOnEditorActionListener(Note::onBodyEditorAction);

        //set line color
        if (!prefs.hasTextLines()) {
            bodyField.setLineColor(Color.parseColor("#FFFFFF"));
        }

        //check to see if we are viewing an existing record
        if(savedInstanceState == null) {
            logEvent("note_activity");

            Map<String, String> data = loadExistingNote();
            if (data != null) {
                // The display gets the localized long date, while the tag keeps the stored
                // yyyy-MM-dd string for saving and comparison.
                dateField.setText(formatDate(data.get("date")));
                dateField.setTag(data.get("date"));
                titleField.setText(data.get("title"));
                bodyField.setText(data.get("body"));
                prefs.incrementNotesOpened();
                logEvent("notes_opened");
            } else {
                String calendarDate = getTodayDate();
                dateField.setText(formatDate(calendarDate));
                dateField.setTag(calendarDate);
            }
        }
        else {
            //copy over saved state
            String savedDateTag = savedInstanceState.getString("date");
            dateField.setTag(savedDateTag);
        }
        // Moves focus away from both editors so the screen opens without the keyboard.
        focusDummyView();

        // ads
        initAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_note_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        AppLog.trace();
        switch(id) {
            case android.R.id.home:
                // Home goes through closeNote, so unsaved changes still prompt before leaving.
                closeNote();
                return false;
            case R.id.nav_ad_stopper:
                handleAdStopper();
                break;
            case R.id.nav_save:
                // A title and body that are blank after trimming need confirmation; otherwise the
                // note is saved and the activity closes after 500 ms.
                if (isNoteEmpty()) showSaveEmptyDialog();
                else {
                    focusDummyView();
                    saveNote();
                    showStatus(R.string.saving);
                    finishWithDelay(500);
                }
                break;
            case R.id.nav_share:
                shareNote();
                break;
            case R.id.nav_delete:
                focusDummyView();
                showDeleteDialog();
                break;
            case R.id.nav_emoji_helper:
                if (emojiHelper.getVisibility() == View.GONE) {
                    showEmojiHelper();
                } else {
                    hideEmojiHelper();
                }
                break;
            case R.id.nav_emoji_switch:
                if (prefs.isEmojiHelperEnabled()) {
                    prefs.setEmojiHelperEnabled(false);
                    // The user property mirrors the setting as "0" or "1"; invalidateOptionsMenu
                    // below reruns onPrepareOptionsMenu so the panel icon follows the new value.
                    setUserProperty("pref_emoji_helper", "0");
                    hideEmojiHelper();
                } else {
                    prefs.setEmojiHelperEnabled(true);
                    setUserProperty("pref_emoji_helper", "1");
                }

                invalidateOptionsMenu();
                break;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // With emoji disabled both emoji items are hidden; with emoji enabled but the helper off,
        // only the panel icon is hidden so the switch can turn it back on.
        if (!prefs.isEmojiEnabled()) {
            MenuItem emojiIcon = menu.findItem(R.id.nav_emoji_helper);
            emojiIcon.setVisible(false);
            MenuItem emojiText = menu.findItem(R.id.nav_emoji_switch);
            emojiText.setVisible(false);
        } else {
            if (!prefs.isEmojiHelperEnabled()) {
                MenuItem item = menu.findItem(R.id.nav_emoji_helper);
                item.setVisible(false);
            }
        }

        MenuItem item = menu.findItem(R.id.nav_ad_stopper);
        // The ad stopper item shows only while the countdown is running or finished but not yet
        // used.
        item.setVisible(adStopperActive);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        //re-attach fragment if it exists
        DatePickerDialog dialogFragment = (DatePickerDialog) getFragmentManager().findFragmentByTag(datePickerTag);
        if (dialogFragment != null){
            dialogFragment.setOnDateSetListener(this);
        }
        // Banner visibility is recomputed on every resume from the ad error, the banner position
        // and the stopper flags.
        updateAdVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the date tag is saved explicitly; onCreate reads it back under the same "date" key.
        outState.putString("date", dateField.getTag().toString());
    }

    @Override
    public void onStop() {
        super.onStop();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
    //endregion Overrides

    //region New methods
    private boolean hasUnsavedChanges(){
        // Compares trimmed current values with the record read freshly from the database. A new
        // note's baseline is today's date with an empty title and body, so a new note left on
        // today's date with blank fields counts as unchanged.
        String currentDate = dateField.getTag().toString();
        String currentTitle = titleField.getText().toString().trim();
        String currentBody = "";
        if (bodyField.getText() != null) {
            currentBody = bodyField.getText().toString().trim();
        }
        Map<String,String> data = loadExistingNote();
        String storedDate = getTodayDate();
        String storedTitle = "";
        String storedBody = "";
        if (data != null) {
            storedDate = data.get("date");
            storedTitle = data.get("title");
            storedBody = data.get("body");
        }

        return !currentDate.equals(storedDate) || !currentTitle.equals(storedTitle) || !currentBody.equals(storedBody);
    }

    /**
     * Whitespace-only content counts as empty because both parts are trimmed before joining.
     */
    private boolean isNoteEmpty(){
        //check if note is empty...
        String title = titleField.getText().toString().trim();
        String body = "";
        if (bodyField.getText() != null) {
            body = bodyField.getText().toString().trim();
        }
        String noteContent = title + body;

        return "".equals(noteContent);
    }

    private void showCloseDialog(){
        AppLog.debug("showing close dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage(R.string.save_changes_q);
        // Yes saves and closes, No (neutral) closes without saving, and Cancel only dismisses and
        // stays in the editor.
        builder.setPositiveButton(R.string.yes, (d,n) -> onCloseSave(d,n));
        builder.setNegativeButton(R.string.cancel, Note::onCloseCancel);
        builder.setNeutralButton(R.string.no, (d,n) -> onCloseDiscard(d,n));
        activeDialog = builder.create();
        activeDialog.show();
    }

    private void showSaveEmptyDialog(){
        AppLog.debug("showing save empty dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage(R.string.save_empty_note_q);
        // Yes saves the empty note, No closes without saving, and Cancel (neutral) returns to
        // editing.
        builder.setPositiveButton(R.string.yes, (d,n) -> onEmptySaveConfirmed(d,n));
        builder.setNegativeButton(R.string.no, (d,n) -> onEmptySaveDiscard(d,n));
        builder.setNeutralButton(R.string.cancel, Note::onEmptySaveCancel);
        activeDialog = builder.create();
        activeDialog.show();
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.delete_note_q);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.yes, (d,n) -> onDeleteConfirmed(d,n) );
        // A null listener still dismisses the dialog, so Cancel simply keeps the note.
        builder.setNegativeButton(R.string.cancel, null);
        activeDialog = builder.show();
    }

    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1; //Calendar.Month returns 0 to 11
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The picker opens on today unless the tag holds a date; a tag month of 7 is passed as 6
        // because the picker counts months from 0.
        String dateTag = (String) dateField.getTag(); //yyyy-MM-dd format
        if (dateTag != null) {
            String[] parts = dateTag.split("-");
            year = Integer.parseInt(parts[0], 10);
            month = Integer.parseInt(parts[1], 10);
            day = Integer.parseInt(parts[2], 10);
        }
        DatePickerDialog picker = DatePickerDialog.newInstance(this, year, month - 1, day);
        picker.vibrate(true);
        picker.setThemeDark(false);
        picker.setTitle(null);
        picker.setVersion(DatePickerDialog.Version.VERSION_2);
        picker.setAccentColor(prefs.getThemeColorInt());
        picker.show(getFragmentManager(), datePickerTag);
    }

    private void showStatus(int msgId) {
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(msgId);
    }

    @SuppressWarnings("ConstantConditions")
    private void setDate(int year, int month, int day){
        // The month arrives as 1–12; the tag is zero-padded, while the display text gets the
        // unpadded form, which formatDate parses with Integer.parseInt just as well.
        String calendarDate = year + "-";
        if (month < 10) {
            calendarDate += "0";
        }
        calendarDate += (month + "-");

        if (day < 10) {
            calendarDate += "0";
        }
        calendarDate += day;
        dateField.setError(null);
        dateField.setText(formatDate(year + "-" + month + "-" + day));
        dateField.setTag(calendarDate);
    }

    private void finishWithDelay(int millis) {
        // The keyboard and emoji panel are closed first; finish then runs on this thread's looper
        // after the delay, so the status text is shown meanwhile.
        focusDummyView();
        hideEmojiHelper();
        new Handler().postDelayed(this::finish, millis);
    }

    private void focusDummyView() {
        // The keyboard is hidden while focusedField still holds the window token, before focus
        // moves to the dummy view.
        hideKeyboard();
        dummyView.requestFocus();
    }

    private String getTodayDate() {
        // Produces zero-padded yyyy-MM-dd for the current date in the default time zone; e.g. a
        // MONTH value of 0 becomes month 1 and is written "01".
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH) + 1; //Calendar.Month returns 0 to 11
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        String calendarDate = currentYear + "-";
        if (currentMonth < 10) {
            calendarDate += ("0" + currentMonth);
        } else {
            calendarDate += currentMonth;
        }
        calendarDate += "-";

        if (currentDay < 10) {
            calendarDate += ("0" + currentDay);
        } else {
            calendarDate += currentDay;
        }
        AppLog.debug("calendar: " + calendarDate);
        return calendarDate;
    }

    @SuppressWarnings("ConstantConditions")
    private String formatDate(String calendarDate) {
        // If the input is null or does not split into three parts, the display falls back to the
        // current time from Date.toString().
        String dateString = new Date().toString();
        Calendar cal = Calendar.getInstance();
        if (calendarDate != null) {
            String[] parts = calendarDate.split("-");
            if (parts.length == 3) {
                int year = Integer.parseInt(parts[0]);
                int month = Integer.parseInt(parts[1]);
                int day = Integer.parseInt(parts[2]);

                // The current calendar is reused, so only year, month and day change; the month is
                // converted back to 0-based.
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month - 1);
                cal.set(Calendar.DAY_OF_MONTH, day);

                Date date = cal.getTime();
                // DAY_OF_WEEK gives 1–7, which matches the indexing of
                // DateFormatSymbols.getWeekdays, so the name is prefixed to the locale's long date
                // format.
                int weekday=cal.get(Calendar.DAY_OF_WEEK);

                DateFormatSymbols symbols = new DateFormatSymbols();
                String [] weekDays = symbols.getWeekdays();
                String dayName = weekDays[weekday];

                java.text.DateFormat formatter = DateFormat.getLongDateFormat(this);
                dateString = dayName + ", " + formatter.format(date);
            }

        }
        //capitalize first character
        return dateString.substring(0, 1).toUpperCase(Locale.getDefault()) + dateString.substring(1);
    }

    private boolean isBannerAdFailed(){
        // Any non-null reason, whether a load error or the note banner being disabled, counts as
        // failure.
        return getBannerAdError() != null;
    }

    private String getBannerAdError(){
        // Returns the base load error if there is one, otherwise a fixed message when note banners
        // are disabled in prefs, otherwise null.
        String error = getAdLoadError();
        if (error == null) {
            AppLog.debug("BannerAd error: null");
            if (!prefs.isNoteBannerEnabled()) {
                AppLog.debug("isNoteBannerEnabled == false");
                error = "Note banner ads disabled";
            }
        } else {
            AppLog.debug("BannerAd error: " + error);
        }

        return error;
    }

    private void startAdStopperTimer() {
        // The menu item appears at once; readiness only comes when the countdown finishes.
        adStopperActive = true;
        invalidateOptionsMenu();
        // Seconds are converted to milliseconds, e.g. 30 becomes 30000; since the tick interval
        // equals the length, only onFinish does anything.
        int timerLength = prefs.getAdStopperSeconds() * 1000;
        AppLog.debug("BannerStopper started: timer= " + timerLength);
        new CountDownTimer(timerLength,timerLength) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                AppLog.debug("startAdStopperTimer()");
                adStopperReady = true;
            }
        }.start();
    }

    private void hideKeyboard(){
        // Nothing is done when no view in the activity has focus.
        if(this.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focusedField.getWindowToken(), 0);
            }
        }
    }

    private void hideEmojiHelper() {
        emojiHelper.setVisibility(View.GONE);
    }

    private boolean isNougatOrNewer(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    private void populateEmojiSheets() {
        // Ten sheets are mapped by child index onto the emoji_sheets layout, each as 3 rows of 7
        // buttons, so the layout must have at least that many children at every level and the data
        // at least that many entries.
        String[][][] emojis = EmojiData.sheets;
        ArrayList<String[][]> sheets = new ArrayList<>();
        sheets.add(emojis[0]);
        sheets.add(emojis[1]);
        sheets.add(emojis[2]);
        sheets.add(emojis[3]);
        sheets.add(emojis[4]);
        sheets.add(emojis[5]);
        sheets.add(emojis[6]);
        sheets.add(emojis[7]);
        sheets.add(emojis[8]);
        sheets.add(emojis[9]);

        int rowCount = 3;
        int colCount = 7;

        LinearLayout emojiSheetsLayout = (LinearLayout)findViewById(R.id.emoji_sheets);
        for (int i = 0; i < sheets.size(); i++) {
            String[][] emojiSheet = sheets.get(i);
            LinearLayout sheetLayout = (LinearLayout)emojiSheetsLayout.getChildAt(i);
            // Every sheet is made visible here; showEmojiHelper hides those the prefs do not
            // allow.
            sheetLayout.setVisibility(View.VISIBLE);

            for (int j = 0; j < rowCount; j++) {
                LinearLayout rowLayout = (LinearLayout)sheetLayout.getChildAt(j);
                String[] rowEmojis = emojiSheet[j];

                for (int k = 0; k < colCount; k++) {
                    TextView emojiBtn = (TextView)rowLayout.getChildAt(k);
                    String emoji = rowEmojis[k];
                    emojiBtn.setText(emoji);
                    emojiBtn.setOnClickListener(this::useEmoji);
                }
            }
        }
        emojiSheetsLoaded = true;
    }

    private void showEmojiHelper() {
        // The first opening fills the panel and, below Nougat when the warning has not been shown
        // yet, opens EmojiSupportWarning with request code 37; onActivityResult only logs the
        // result.
        if (!emojiSheetsLoaded) {
            populateEmojiSheets();

            if (!isNougatOrNewer() && !prefs.isEmojiWarningShown()) {
                startForResult(EmojiSupportWarning.class, 37);
            }
        }
        LinearLayout emojiSheets = (LinearLayout)findViewById(R.id.emoji_sheets);
        // Sheets 0–2 are always available, sheets 3–4 need either the "more" or the "all" setting,
        // and sheets 5–9 need "all".
        if (!prefs.areMoreEmojiSheetsEnabled() && !prefs.areAllEmojiSheetsEnabled()) {
            emojiSheets.getChildAt(3).setVisibility(View.GONE);
            emojiSheets.getChildAt(4).setVisibility(View.GONE);
        }
        if (!prefs.areAllEmojiSheetsEnabled()) {
            emojiSheets.getChildAt(5).setVisibility(View.GONE);
            emojiSheets.getChildAt(6).setVisibility(View.GONE);
            emojiSheets.getChildAt(7).setVisibility(View.GONE);
            emojiSheets.getChildAt(8).setVisibility(View.GONE);
            emojiSheets.getChildAt(9).setVisibility(View.GONE);
        }

        emojiHelper.setVisibility(View.VISIBLE);
        hideKeyboard();
    }

    public void useEmoji(View emoji) {
        TextView currentEmoji = (TextView)emoji;
        AppLog.debug(currentEmoji.getText().toString());

        //get focused field
        Editable editableField = focusedField.getText();
        // The emoji goes in at the selection start of the field that last had focus, before any
        // selected text rather than replacing it.
        int cursorPosition = focusedField.getSelectionStart();
        editableField.insert(cursorPosition, currentEmoji.getText());
    }

    private void initBannerAd() {
        AppLog.debug("initBannerAd()");

        // For the "top" position nothing is loaded in this activity; any other value shows and
        // loads the bottom banner.
        if ("top".equals(prefs.getBannerPosition())) {
            AppLog.debug("fetch bannerAd top");
        } else {
            AppLog.debug("fetch bannerAd bottom");
            adBannerLayout.setVisibility(View.VISIBLE);
            loadBannerAd(adBannerLayout, R.string.admob_ad_unit_id_note_banner_bottom);
        }

        // The stopper countdown starts whenever it is enabled, whatever the banner position.
        if (prefs.isAdStopperEnabled()) startAdStopperTimer();
        else AppLog.debug("BannerStopper disabled");
    }

    private void initAds() {
        AppLog.debug("initAds()");

        //show banner ad
        if (!isBannerAdFailed()) {
            initBannerAd();
        }
    }

    private void updateAdVisibility(){
        // Also hidden for the top position, which loads nothing here, and once the stopper (ready,
        // no longer active) has stopped the banner.
        if (isBannerAdFailed() || "top".equals(prefs.getBannerPosition()) || (adStopperReady && !adStopperActive)) {
            adBannerLayout.setVisibility(View.GONE);
        } else {
            adBannerLayout.setVisibility(View.VISIBLE);
        }
    }

    private void handleAdStopper() {
        // Before the countdown ends the request is refused with a toast; afterwards the banner
        // hides and active is cleared, and with ready already set updateAdVisibility keeps it
        // hidden on later resumes.
        if (!adStopperReady) {
            showToast(R.string.please_try_again_later);
            logEvent("ad_stop_ignored");
        } else {
            adBannerLayout.setVisibility(View.GONE);
            adStopperActive = false;
            logEvent("ad_stop");
            invalidateOptionsMenu(); // removes ad stopper button
        }
    }

    private void saveNote() {
        AppLog.trace();
        String date = (String)dateField.getTag(); //yyyy-MM-dd format
        String title = titleField.getText().toString().trim();
        // The tag is used only when it has the 10 characters of yyyy-MM-dd; otherwise today's date
        // is saved.
        if (date == null || date.length() != 10) date = getTodayDate();
        String body = "";
        if (bodyField.getText() != null) {
            body = bodyField.getText().toString().trim();
        }
        //if existing note, get id
        Map<String,String> data = loadExistingNote();
        // Whether the database holds the record for "note_id" decides between inserting a new note
        // and updating that record.
        if (data == null) {
            insertNote(date, title, body);
            logEvent("notes_created");
        } else {
            logEvent("note_updated");
            String recordId = data.get("id");
            updateNote(recordId, date, title, body);
        }
        setResult(Activity.RESULT_OK);
    }

    private void shareNote() {
        String title = titleField.getText().toString().trim();
        String body = "";
        if (bodyField.getText() != null) {
            body = bodyField.getText().toString().trim();
        }
        int noteLength = title.length() + body.length();
        // The emptiness check uses trimmed text, but the shared title and body are sent untrimmed.
        if (noteLength < 1) {
            showWarning(R.string.entry_is_empty);
        } else {
            shareEntry(dateField.getTag().toString(), titleField.getText().toString(), bodyField.getText().toString());
        }
    }

    private void deleteNote() {
        Map<String,String> data = loadExistingNote();
        if (data != null) {
            // Uses the "id" and "rid" of the stored record; a note that was never saved has
            // nothing to delete and sets no result.
            deleteEntry(data.get("id"), data.get("rid"));
            setResult(Activity.RESULT_OK);
        }
    }

    private void closeNote(){
        AppLog.debug("closing...");
        // A close dialog is shown only when hasUnsavedChanges finds a difference from the stored
        // record.
        if (hasUnsavedChanges()) {
            showCloseDialog();
        }  else {
            finish();
        }
    }

    private void updateNote(String recordId, String date, String title, String body) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("title", title);
        values.put("body", body);
        // The synced column is cleared along with each content update.
        values.putNull("synced");
        DiaryDatabase db = DiaryDatabase.getInstance(this);
        db.open();
        db.updateNote(recordId, values);
        db.close();

        //set ok
        setResult(Activity.RESULT_OK);
    }

    private void insertNote(String date, String title, String body) {
        ContentValues values = new ContentValues();
        // Values are trimmed again here, and each insert increments the notes-created counter in
        // prefs.
        values.put("date", date.trim());
        values.put("title", title.trim());
        values.put("body", body.trim());
        DiaryDatabase db = DiaryDatabase.getInstance(this);
        db.open();
        db.insert(values);
        db.close();
        int notesCreated = prefs.getNotesCreated();
        prefs.setNotesCreated(notesCreated + 1);

        //set ok
        setResult(Activity.RESULT_OK);
    }

    private Map<String,String> loadExistingNote(){
        // The database is only queried when a "note_id" extra exists; each call opens and closes
        // it again, so callers get a fresh read.
        String noteId = getIntent().getStringExtra("note_id");
        Map<String, String> data = null;
        if (noteId != null) {
            DiaryDatabase db = DiaryDatabase.getInstance(this);
            db.open();
            data = db.getNote(noteId);
            db.close();
        }
        return data;
    }
    //endregion New methods
}
