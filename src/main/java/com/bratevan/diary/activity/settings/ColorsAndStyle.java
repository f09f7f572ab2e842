/*
 * Personalisation screen for the theme and text colors, editor font, text size, editor lines,
 * list-entry style and launcher icon. Each control writes its preference as soon as it changes and
 * updates the read-only preview editor or highlight to match. onCreate stores a joined string of
 * all these settings as configHash, or restores it after recreation. Leaving by back or up
 * compares that string with a fresh one and reports the change once through trackSetting. Icons
 * are changed either by enabling one launcher alias through PackageManager or by installing a
 * home-screen shortcut, pinned on newer systems and sent by broadcast on older ones.
 */
package com.bratevan.diary.activity.settings;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bratevan.diary.R;
import com.bratevan.diary.activity.splash.Splash;
import com.bratevan.diary.core.LinedEditText;

import base.BaseActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import util.AppLog;
import util.AppUtils;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ColorsAndStyle extends BaseActivity {
    /**
     * Offset between seek bar position and text size in sp: size = progress + 17, so position 3
     * gives 20 sp and position 0 gives 17 sp.
     */
    private final int baseTextSize = 17;
    /**
     * The settings as they were on entry. It is kept across recreation so changes made before a
     * rotation still count as changes when leaving.
     */
    private String configHash;
    private View rootView;
    private LinedEditText editor;
    /**
     * Maps a color name to a launcher alias class name. Keys must match the tag strings on the
     * icon views that setCustomIcon reads.
     */
    private final HashMap<String, String> componentByColor = new HashMap<>();
    /**
     * Either "text" or "background". It decides which preference pickColor's result goes to, and
     * any value other than "text" acts as background.
     */
    private String targetMode = "background";
    /**
     * Built on first use by showFontDialog and reused afterwards.
     */
    private AlertDialog fontDialog;
    private View blueIconInstall;
    private View purpleIconInstall;
    private View greenIconInstall;
    private View orangeIconInstall;
    private View listStyle1;
    private View listStyle2;
    private View listStyle3;
    private View listStyle4;

    /**
     * Shared exit path for back and up. For example, raising the size from 17 to 20 changes only
     * the fourth part of the string, which is enough to report the whole new string under
     * configKey().
     */
    private void trackConfigChangeAndFinish() {

        if (!currentConfigHash().equals(configHash)) {
            AppLog.debug("config changed! " + configHash);
            trackSetting(configKey(), currentConfigHash());
        } else {
            AppLog.debug("config unchanged! " + configHash);
        }
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Names of the settings that make up the config hash, in the same order.
     */
    private String configKey() {
        return "pref_theme_color|pref_text_color|pref_text_font|pref_text_size|pref_text_lines|pref_list_style|pref_shortcut_color";
    }

    /**
     * This must follow the order of the parts in configKey()
     */
    private String currentConfigHash() {
        // Lines are written as "1" or "0". Any new setting must be added here and in configKey()
        // at the same position, or the reported names and values fall out of step.
        return prefs.getThemeColor()
                + "|" + prefs.getTextColor()
                + "|" + prefs.getTextFont()
                + "|" + prefs.getTextSize()
                + "|" + (prefs.hasTextLines() ? "1" : "0")
                + "|" + prefs.getListStyle()
                + "|" + prefs.getShortcutColor();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug("requestCode:" + requestCode + ", resultCode:" + resultCode);
    }

    @Override
    public void onBackPressed() {
        trackConfigChangeAndFinish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personalize);
        setToolbarTitle(R.string.colors_and_style);
        rootView = findViewById(R.id.root);
        editor = (LinedEditText) findViewById(R.id.editText);
        blueIconInstall = findViewById(R.id.icon_install_blue);
        purpleIconInstall = findViewById(R.id.icon_install_purple);
        greenIconInstall = findViewById(R.id.icon_install_green);
        orangeIconInstall = findViewById(R.id.icon_install_orange);
        LinearLayout colorButtons = (LinearLayout) findViewById(R.id.color_buttons);
        // Each child of color_buttons is cast to Button and is expected to carry a color string
        // tag that testBackground parses.
        for (int i = 0; i < colorButtons.getChildCount(); i++) {
            ((Button) colorButtons.getChildAt(i))
                    .setOnClickListener(
                            this::testBackground
                    );
        }
        View changeBackground = findViewById(R.id.change_bg);
        View changeText = findViewById(R.id.change_text);
        View selectFont = findViewById(R.id.select_font);

        SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar);
        CheckBox editorLines = (CheckBox) findViewById(R.id.editor_lines);
        View listStylesLayout = findViewById(R.id.list_styles);
        listStyle1 = findViewById(R.id.list_style_1);
        listStyle2 = findViewById(R.id.list_style_2);
        listStyle3 = findViewById(R.id.list_style_3);
        listStyle4 = findViewById(R.id.list_style_4);
        listStylesLayout.setVisibility(View.GONE);
        findViewById(R.id.list_styles_hr).setVisibility(View.GONE);
        listStylesLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.list_styles_hr).setVisibility(View.VISIBLE);

        // Highlights the stored list style. Values other than 1 to 4 leave all four unhighlighted.
        switch (prefs.getListStyle()) {
            case 1:
                listStyle1.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent_white_55));
                break;
            case 2:
                listStyle2.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent_white_55));
                break;
            case 3:
                listStyle3.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent_white_55));
                break;
            case 4:
                listStyle4.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent_white_55));
                break;
        }
        // Today's date, formatted in the device locale with dots removed and month and day names
        // upper-cased, fills each style preview in that style's own order of fields.
        Date today = new Date();
        String shortMonthName = DateFormat.format("MMM", today).toString().replace(".", "").toUpperCase(Locale.getDefault());
        String dayOfMonth = DateFormat.format("dd", today).toString();
        String shortDayName = DateFormat.format("EEE", today).toString().replace(".", "").toUpperCase(Locale.getDefault());
        String year = DateFormat.format("yyyy", today).toString();
        ((TextView) listStyle1.findViewById(R.id.month)).setText(shortMonthName);
        ((TextView) listStyle1.findViewById(R.id.day)).setText(dayOfMonth);
        ((TextView) listStyle1.findViewById(R.id.year)).setText(year);

        ((TextView) listStyle2.findViewById(R.id.month)).setText(shortMonthName);
        ((TextView) listStyle2.findViewById(R.id.day)).setText(dayOfMonth);
        ((TextView) listStyle2.findViewById(R.id.year)).setText(shortDayName);

        ((TextView) listStyle3.findViewById(R.id.month)).setText(dayOfMonth);
        ((TextView) listStyle3.findViewById(R.id.day)).setText(shortDayName);
        ((TextView) listStyle3.findViewById(R.id.year)).setText(shortMonthName);

        ((TextView) listStyle4.findViewById(R.id.month)).setText(shortDayName);
        ((TextView) listStyle4.findViewById(R.id.day)).setText(dayOfMonth);
        ((TextView) listStyle4.findViewById(R.id.year)).setText("%M/%Y".replace("%M", shortMonthName).replace("%Y", year));

        listStyle1.setOnClickListener(this::onListStyle1Click);
        listStyle2.setOnClickListener(this::onListStyle2Click);
        listStyle3.setOnClickListener(this::onListStyle3Click);
        listStyle4.setOnClickListener(this::onListStyle4Click);

        // Size, font and color are read once here for the preview; later changes update the editor
        // directly.
        int textSize = prefs.getTextSize();
        Typeface font = AppUtils.getTypeface(this, prefs.getTextFont());
        int textColor = prefs.getTextColor();

        // Three install views start hidden, but onResume shows all four again through
        // restoreIconInstallButtons.
        purpleIconInstall.setVisibility(View.GONE);
        greenIconInstall.setVisibility(View.GONE);
        orangeIconInstall.setVisibility(View.GONE);

        changeBackground.setOnClickListener(this::onBackgroundClick);
        changeText.setOnClickListener(this::onTextClick);
        selectFont.setOnClickListener(this::onFontClick);
        editor.setOnClickListener(this::onEditorClick);

        // With no key listener the editor cannot be typed into, so it works as a preview, and a
        // tap opens the font dialog.
        editor.setKeyListener(null);

        editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        editor.setTextColor(textColor);
        editor.setTypeface(font);

        // A non-null editor text gets a prefix added in front of it.
        String previewText = "\uD83D\uDE00 " + (editor.getText() != null ? editor.getText().toString() : "");
        editor.setText(previewText);

        // Inverse of the size formula: a stored size of 20 puts the bar at 3.
        seekBar.setProgress(textSize - baseTextSize);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Writes the preference on every move, not only on release, so the config string
                // picks up the last position.
                int size = progress + baseTextSize;
                editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                prefs.setTextSize(size);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        blueIconInstall.setOnClickListener(this::installBlueIcon);
        purpleIconInstall.setOnClickListener(this::installPurpleIcon);
        greenIconInstall.setOnClickListener(this::installGreenIcon);
        orangeIconInstall.setOnClickListener(this::installOrangeIcon);
        // Launcher activity aliases by icon color
        componentByColor.put("pink", "com.bratevan.diary.Main");
        componentByColor.put("purple", "com.bratevan.diary.MainPurple");
        componentByColor.put("blue", "com.bratevan.diary.MainBlue");
        componentByColor.put("green", "com.bratevan.diary.MainGreen");
        componentByColor.put("orange", "com.bratevan.diary.MainOrange");

        findViewById(R.id.icon_install_pink).setOnClickListener(this::setCustomIcon);
        findViewById(R.id.icon_install_purple).setOnClickListener(this::setCustomIcon);
        findViewById(R.id.icon_install_blue).setOnClickListener(this::setCustomIcon);
        findViewById(R.id.icon_install_green).setOnClickListener(this::setCustomIcon);
        findViewById(R.id.icon_install_orange).setOnClickListener(this::setCustomIcon);

        editorLines.setChecked(prefs.hasTextLines());

        editorLines.setOnCheckedChangeListener(this::onLinesToggled);

        if (!prefs.hasTextLines()) {
            // With lines off, the line color is set to white.
            editor.setLineColor(getApplicationContext().getResources().getColor(R.color.white));
        }
        // A fresh start takes the current settings as the baseline. After recreation the saved
        // baseline is used instead, so settings already changed are still compared with the entry
        // state.
        configHash = (savedInstanceState != null) ? savedInstanceState.getString("config_hash") : currentConfigHash();
    }

    private void onEditorClick(View view) {
        showFontDialog();
    }

    private void onFontClick(final View view) {
        showFontDialog();
    }

    private void onTextClick(View view) {
        targetMode = "text";
        pickColor();
    }

    private void onBackgroundClick(View view) {
        targetMode = "background";
        pickColor();
    }

    private void onLinesToggled(CompoundButton compoundButton, boolean linesEnabled) {
        // The preview is redrawn right away with the line color; the preference is stored after.
        editor.setLineColor(getApplicationContext().getResources().getColor(linesEnabled ? R.color.textEditLineColor : R.color.white));
        editor.invalidate();
        prefs.setTextLines(linesEnabled);
    }

    private void onListStyle1Click(View view) {
        applyListStyle(1);
    }

    private void onListStyle2Click(View view) {
        applyListStyle(2);
    }

    private void onListStyle3Click(View view) {
        applyListStyle(3);
    }

    private void onListStyle4Click(View view) {
        applyListStyle(4);
    }

    private void applyListStyle(int style) {
        // Choosing the style already stored does nothing, which also leaves the highlights as they
        // are.
        if (prefs.getListStyle() == style) {
            return;
        }
        prefs.setListStyle(style);
        // Clears all four highlights so that only the chosen one stays marked.
        listStyle1.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        listStyle2.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        listStyle3.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        listStyle4.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        View selected;
        switch (style) {
            case 1:
                selected = listStyle1;
                break;
            case 2:
                selected = listStyle2;
                break;
            case 3:
                selected = listStyle3;
                break;
            case 4:
                selected = listStyle4;
                break;
            // Only 1 to 4 are known styles; any other value leaves all four cleared.
            default:
                return;
        }
        selected.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent_white_55));
    }

    /**
     * Stores the font name, then shows it in the preview through the same AppUtils.getTypeface
     * lookup that onCreate uses.
     */
    private void applyFont(String font) {
        prefs.setTextFont(font);
        Typeface typeface = AppUtils.getTypeface(this, font);
        editor.setTypeface(typeface);
    }

    private void pickColor() {
        // The dialog opens on the color the current mode will change: the text color for "text",
        // otherwise the theme color.
        int initialColor = "text".equals(targetMode) ? prefs.getTextColor() : prefs.getThemeColorInt();
        new AmbilWarnaDialog(this, initialColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                // Preferences keep the color as a hex string made by AppUtils.colorToHex, while
                // the views take the int.
                String hex = AppUtils.colorToHex(color);
                // The background mode also updates the theme color; the text color is always set
                if (!"text".equals(targetMode)) {
                    // Only the background mode touches the root view and the theme color.
                    rootView.setBackgroundColor(color);
                    prefs.setThemeColor(hex);
                }
                editor.setTextColor(color);
                prefs.setTextColor(hex);
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }
        }).show();
    }

    /**
     * The list and its click handler are set once; later calls only show the same dialog again.
     */
    private void showFontDialog() {
        if (fontDialog == null) {
            View content = View.inflate(this, R.layout.activity_personalize_dialog_fonts, null);
            fontDialog = new AlertDialog.Builder(this).create();
            fontDialog.setView(content);
            ListView list = (ListView) content.findViewById(R.id.list);
            list.setAdapter(new FontAdapter(this));
            list.setOnItemClickListener(this::onFontSelected);
        }
        fontDialog.show();
    }

    private void onFontSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same fonts array that FontAdapter lists, so the row tapped and
        // the font applied match.
        applyFont(fonts[position]);
        fontDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is routed through the same tracking as back. The method returns true for any
            // item, so no other item goes further.
            trackConfigChangeAndFinish();
        }
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        restoreIconInstallButtons();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the entry baseline, not the current settings. The log line prints the current
        // string only for comparison.
        outState.putString("config_hash", configHash);
        AppLog.debug("configHash saved:" + currentConfigHash());
    }

    /*
    Enables the launcher alias whose color matches the view's tag and disables all others.
    */
    public void setCustomIcon(View v){

        // The view's tag must hold a color name. Each alias in componentByColor is set to enabled
        // when its key equals that name and to disabled otherwise.
        String color = v.getTag().toString();
        PackageManager pm = getPackageManager();

        for (Map.Entry<String, String> entry : componentByColor.entrySet()) {
            String key = entry.getKey();
            String componentName = entry.getValue();
            AppLog.debug(color+": key = " + key + ", componentName = " + componentName);
            // DONT_KILL_APP asks the system not to stop the app while the alias state changes.
            pm.setComponentEnabledSetting(
                    new ComponentName("com.bratevan.diary", componentName),
                    (key.equals(color)) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
        Toast.makeText(this, "Icon updated", Toast.LENGTH_LONG).show();
    }


    public void testBackground(View v){

        // The tag must be a color string that Color.parseColor accepts, such as "#RRGGBB"; any
        // other value makes it throw IllegalArgumentException.
        String color = (String) v.getTag();
        AppLog.debug(color);
        int colorAsInt = Color.parseColor(color);

        // One tap sets the background and the text to the same color in both the views and the
        // preferences.
        rootView.setBackgroundColor(colorAsInt);
        editor.setTextColor(colorAsInt);
        prefs.setThemeColor(color);
        prefs.setTextColor(color);

    }

    /**
     * Lists the font names and shows each row in its own typeface.
     */
    private class FontAdapter extends BaseAdapter {
        private final Context context;

        FontAdapter(Context context) {
            this.context = context;
        }

        @Override
		/*
		Returns name of font.
		 */
        public String getItem(int i) {
            return fonts[i];
        }

        public long getItemId(int i) {
            // Every row reports id 0. The click handler uses only the position.
            return 0;
        }

        public int getCount() {
            return fonts.length;
        }

        @Override
        @SuppressLint({"ViewHolder"})
        public View getView(int i, View view, ViewGroup viewGroup) {
            String font = getItem(i);
            // A new row is inflated on every call and the passed view is never reused, which is
            // what the ViewHolder lint suppression covers.
            view = View.inflate(this.context, R.layout.activity_personalize_list_item_font, null);
            Typeface typeface = AppUtils.getTypeface(this.context, font);
            ((TextView) view.findViewById(R.id.font)).setTypeface(typeface);
            return view;
        }
    }

    /**
     * Pinned-shortcut path for Android O and later.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void installPinnedShortcut(String color) {
        int drawableResId = R.mipmap.ic_launcher;
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        // With no ShortcutManager or no pin support, the error screen opens under request code 52
        // and no shortcut is requested.
        if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported()) {
            startForResult(IconInstallError.class, 52);
        } else {
            // Picks the icon for the color. An unknown color keeps the default launcher icon.
            switch (color) {
                case "blue":
                    drawableResId = R.drawable.ic_launcher_blue;
                    break;
                case "orange":
                    drawableResId = R.drawable.ic_launcher_orange;
                    break;
                case "purple":
                    drawableResId = R.drawable.ic_launcher_purple;
                    break;
                case "green":
                    drawableResId = R.drawable.ic_launcher_green;
                    break;
            }

            // The id joins the app name and the color, so each color gets its own shortcut id.
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(this, getString(R.string.diary) + "_" + color);
            builder.setShortLabel(getString(R.string.diary));
            builder.setLongLabel(getString(R.string.diary));
            builder.setIcon(Icon.createWithResource(this, drawableResId));
            Intent intent = new Intent(this, Splash.class);
            intent.setAction(Intent.ACTION_CREATE_SHORTCUT);
            builder.setIntent(intent);
            // The null callback means no confirmation comes back when the user accepts the pin.
            shortcutManager.requestPinShortcut(builder.build(), null);
        }
    }

    @SuppressWarnings("deprecation")
    private void installLegacyShortcut(String color) {
        // Same color-to-icon choice as the pinned path, with the same default.
        int drawableResId = R.mipmap.ic_launcher;
        switch (color) {
            case "blue":
                drawableResId = R.drawable.ic_launcher_blue;
                break;
            case "orange":
                drawableResId = R.drawable.ic_launcher_orange;
                break;
            case "purple":
                drawableResId = R.drawable.ic_launcher_purple;
                break;
            case "green":
                drawableResId = R.drawable.ic_launcher_green;
                break;
        }

        Intent shortcutIntent = new Intent(this, Splash.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        Intent shortcutIntentCreator = new Intent();
        shortcutIntentCreator.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        shortcutIntentCreator.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.diary));
        shortcutIntentCreator.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, drawableResId));
        // Asks the launcher through the install-shortcut broadcast action. A message is shown
        // right after sending; the broadcast itself returns nothing to check.
        shortcutIntentCreator.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(shortcutIntentCreator);
        showWarning(R.string.the_icon_was_installed);
    }

    private void installShortcut(String color) {
        // The event name holds both the color and the method. For example, blue on a newer system
        // logs "install_shortcut_color_blue|install_shortcut_method_pinned".
        String eventName = "install_shortcut_color_" + color;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            installPinnedShortcut(color);
            eventName += "|" + "install_shortcut_method_pinned";
        } else {
            installLegacyShortcut(color);
            eventName += "|" + "install_shortcut_method_deprecated";
        }
        logEvent(eventName);
        // The color is stored on both paths and becomes the last part of the config string.
        prefs.setShortcutColor(color);
    }

    private void installBlueIcon(View v) {
        installShortcut("blue");
    }

    private void installPurpleIcon(View v) {
        installShortcut("purple");
    }

    private void installGreenIcon(View v) {
        installShortcut("green");
    }

    private void installOrangeIcon(View v) {
        installShortcut("orange");
    }

    /**
     * Runs on every resume and shows all four install views again.
     */
    private void restoreIconInstallButtons() {
        showIconInstallButtons();
    }

    private void showIconInstallButtons() {
        blueIconInstall.setVisibility(View.VISIBLE);
        purpleIconInstall.setVisibility(View.VISIBLE);
        greenIconInstall.setVisibility(View.VISIBLE);
        orangeIconInstall.setVisibility(View.VISIBLE);
    }
}
