/*
 * Lets the user restyle the diary editor and install alternative launcher icons, using a read-only
 * editor as a live preview. Background and text colour come from a colour picker, the font from a
 * list dialog built on first use, the size from a seek bar offset by baseTextSize, and line
 * drawing from a check box. Each of these changes is applied to the preview and written to
 * userInfo at once. Premium or reward-enabled users see the coloured install buttons, and
 * non-premium reward-enabled users also see play buttons for locked colours, which record
 * selectedIcon. A rewarded-video listener unlocks that colour on reward, installs it when the ad
 * closes, and reloads ads while any colour stays locked.
 */
package com.bratevan.diary.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.Analytics;
import com.bratevan.diary.core.BaseActivity2;
import com.bratevan.diary.core.ColorParser;
import com.bratevan.diary.core.LinedEditText;
import com.bratevan.diary.core.Logger;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import yuku.ambilwarna.AmbilWarnaDialog;

public class PersonalizeActivity extends BaseActivity2 {

  private View root;
  private LinedEditText editor;
  /**
   * Holds either "background" or "text". showColorPicker reads it to pick the starting colour, and
   * onOk reads it to decide whether to recolour root or the editor; any value other than "text" is
   * treated as background.
   */
  private String colorTarget = "background";
  private View watchVideoButton;
  private View installBlueButton;
  private View installPurpleButton;
  private View installGreenButton;
  private View installOrangeButton;
  private View playBlueButton;
  private View playPurpleButton;
  private View playGreenButton;
  private View playOrangeButton;
  /**
   * Text size in sp that seek-bar progress 0 stands for: size = 17 + progress, so a saved size of
   * 21 puts the thumb at 4.
   */
  private final int baseTextSize = 17;
  /**
   * Static, so the colour chosen through a play button outlives this instance. It is null until
   * setPendingIcon accepts a choice, and the reward listener reads it to know what to unlock and
   * install.
   */
  private static String selectedIcon = null;
  /**
   * Built by showFontDialog on its first call and reused after that.
   */
  private AlertDialog fontDialog;
  /**
   * Counts consecutive failed reward-ad loads. onRewardedVideoAdLoaded() resets it to 0, and it caps retries.
   */
  private int adFailCount = 0;
  /**
   * Set by onRewarded and consumed by onRewardedVideoAdClosed(), so an icon is installed only once, when it runs after
   * an earned reward.
   */
  private boolean rewardEarned = false;

  /**
   * Runs once, at the end of onCreate. A pending icon from the base class is only logged;
   * otherwise an ad is preloaded when at least one colour is still locked.
   */
  private void handlePendingReward() {
    String pendingIcon = getPendingIcon();
    if (pendingIcon != null) {
      Logger.log(pendingIcon);
    } else if (hasLockedIcons()) {
      loadRewardAd();
    }
  }

  /**
   * Called from onResume and after a reward, so the button states follow the latest unlock flags.
   */
  private void updateIconVisibility() {
    showUnlockedIcons();
    updateLockedIcons();
  }

  /**
   * Only ever makes install buttons visible. onCreate hides them first, so users who are neither
   * premium nor reward-enabled keep them hidden.
   */
  private void showUnlockedIcons() {
    if (isPremium() || userInfo.isIconRewardEnabled()) {
      installBlueButton.setVisibility(View.VISIBLE);
      installPurpleButton.setVisibility(View.VISIBLE);
      installGreenButton.setVisibility(View.VISIBLE);
      installOrangeButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Premium users skip this whole block, so their play and watch-video buttons stay hidden as
   * onCreate left them. For reward-enabled users, each colour shows its play button while locked
   * and hides it once unlocked.
   */
  private void updateLockedIcons() {
    if (!isPremium() && userInfo.isIconRewardEnabled()) {
      if (userInfo.isBlueUnlocked()) {
        playBlueButton.setVisibility(View.GONE);
      } else {
        playBlueButton.setVisibility(View.VISIBLE);
      }

      if (userInfo.isPurpleUnlocked()) {
        playPurpleButton.setVisibility(View.GONE);
      } else {
        playPurpleButton.setVisibility(View.VISIBLE);
      }

      if (userInfo.isGreenUnlocked()) {
        playGreenButton.setVisibility(View.GONE);
      } else {
        playGreenButton.setVisibility(View.VISIBLE);
      }

      if (userInfo.isOrangeUnlocked()) {
        playOrangeButton.setVisibility(View.GONE);
      } else {
        playOrangeButton.setVisibility(View.VISIBLE);
      }

      // Stays visible while any colour is locked; for example, with blue and green unlocked but
      // purple locked it remains shown.
      if (hasLockedIcons()) {
        watchVideoButton.setVisibility(View.VISIBLE);
      } else {
        watchVideoButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True when any one of the four colours is locked. Premium status is not consulted here.
   */
  private boolean hasLockedIcons() {
    return !userInfo.isBlueUnlocked()
        || !userInfo.isPurpleUnlocked()
        || !userInfo.isGreenUnlocked()
        || !userInfo.isOrangeUnlocked();
  }

  /**
   * Hands the icon-reward ad unit and a new listener to requestRewardAd. Each call creates its own
   * listener, but adFailCount and rewardEarned belong to the activity and are shared by all of
   * them.
   */
  private void loadRewardAd() {
    requestRewardAd(getString(R.string.admob_ad_unit_id_iconreward), createRewardListener());
  }

  private RewardedVideoAdListener createRewardListener() {
    return new RewardedVideoAdListener() {
      @Override
      public void onRewardedVideoAdLoaded() {
        Logger.log("Ad loaded.");
        // A successful load clears the failure streak, so a later failure gets its retries again.
        adFailCount = 0;
      }

      @Override
      public void onRewardedVideoAdFailedToLoad(final int errorCode) {
        Logger.log("Ad failed to load.");

        // Retries only while fewer than two failures are counted and something is still locked.
        // Failures one and two retry, and the third stops until onRewardedVideoAdLoaded() resets the count.
        if (adFailCount < 2 && hasLockedIcons()) {
          retryRewardLoad();
        }

        adFailCount++;
      }

      @Override
      public void onRewarded(final RewardItem rewardItem) {
        Logger.log(String.format("Ad triggered reward : %s", selectedIcon));
        Analytics.logEvent(getApplicationContext(), "rewarded|rewarded_icon_" + selectedIcon);
        // A null or unrecognised selectedIcon unlocks nothing. rewardEarned is still set, so onRewardedVideoAdClosed()
        // then installs the default launcher icon.
        if ("blue".equals(selectedIcon)) {
          userInfo.unlockBlue();
        } else if ("purple".equals(selectedIcon)) {
          userInfo.unlockPurple();
        } else if ("green".equals(selectedIcon)) {
          userInfo.unlockGreen();
        } else if ("orange".equals(selectedIcon)) {
          userInfo.unlockOrange();
        }

        // Refreshes the buttons so the play button of the colour just unlocked disappears at once.
        updateIconVisibility();
        rewardEarned = true;

        if (hasLockedIcons()) {
          retryRewardLoad();
        }
      }

      @Override
      public void onRewardedVideoAdOpened() {
        Logger.log("Ad opened.");
        extendSessionTimeout(120);
        Analytics.logEvent(
            getApplicationContext(), "reward_video_opened_icon_" + selectedIcon);
      }

      @Override
      public void onRewardedVideoStarted() {
        Logger.log("Ad started.");
        Analytics.logEvent(
            getApplicationContext(), "rewarded_video_started_icon_" + selectedIcon);
      }

      @Override
      public void onRewardedVideoAdClosed() {
        Logger.log("Ad closed.");

        // onRewardedVideoAdClosed() preloads as well, so one viewing can call retryRewardLoad twice, here and in
        // onRewarded.
        if (hasLockedIcons()) {
          retryRewardLoad();
        }

        // The icon is installed in the close callback rather than in onRewarded, so the shortcut
        // request comes after the ad is dismissed.
        if (rewardEarned) {
          installIcon(selectedIcon);
        }

        // Cleared on every close, so a later ad that is closed without a reward installs nothing.
        rewardEarned = false;
      }

      @Override
      public void onRewardedVideoAdLeftApplication() {
        Logger.log("Ad left application.");
        Analytics.logEvent(
            getApplicationContext(),
            "rewarded_video_ad_left_application|rewarded_video_ad_left_application_icon_"
                + selectedIcon);
      }
    };
  }

  /**
   * The picker opens on the stored colour for the current colorTarget, so colorTarget must be set
   * before this call, as the two button listeners in onCreate do.
   */
  private void showColorPicker() {
    int defaultColor =
        "text".equals(colorTarget) ? userInfo.getTextColor() : userInfo.getBackgroundColor();

    AmbilWarnaDialog ambilWarnaDialog =
        new AmbilWarnaDialog(
            PersonalizeActivity.this,
            defaultColor,
            new AmbilWarnaDialog.OnAmbilWarnaListener() {
              @Override
              public void onCancel(AmbilWarnaDialog dialog) {}

              @Override
              public void onOk(AmbilWarnaDialog dialog, int color) {
                // The int colour updates the preview right away, while its hex string form is what
                // userInfo stores.
                String hexColor = ColorParser.toHex(color);

                if ("text".equals(colorTarget)) {
                  editor.setTextColor(color);
                  userInfo.setTextColor(hexColor);
                } else {
                  root.setBackgroundColor(color);
                  userInfo.setBackgroundColor(hexColor);
                }
              }
            });

    ambilWarnaDialog.show();
  }

  private void showFontDialog() {
    // The dialog, its list and its adapter are built only on the first call; later calls show the
    // same dialog again.
    if (fontDialog == null) {
      View customDialogView = View.inflate(this, R.layout.activity_personalize_dialog_fonts, null);
      fontDialog = new AlertDialog.Builder(this).create();
      fontDialog.setView(customDialogView);

      ListView list = (ListView) customDialogView.findViewById(R.id.list);
      list.setAdapter(new FontAdapter(this));
      list.setOnItemClickListener(
          new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              // Rows map one-to-one onto fontNames, so position indexes the same array that
              // FontAdapter draws from.
              applyFont(fontNames[position]);
              fontDialog.dismiss();
            }
          });
    }

    fontDialog.show();
  }

  private void setPendingIcon(final String icon) {
    // The choice is recorded only when canWatchReward() allows it. Otherwise selectedIcon keeps
    // its previous value and the video_not_ready toast is shown.
    if (canWatchReward()) {
      selectedIcon = icon;
    } else {
      showToast(R.string.video_not_ready);
    }
  }

  private void installIcon(final String icon) {
    // On Android 8.0 (API 26) and later a shortcut is pinned through ShortcutManager; older
    // versions fall back to the launcher install broadcast.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      requestPinShortcut(icon);
    } else {
      installIconLegacy(icon);
    }
  }

  @SuppressWarnings("deprecation")
  private void installIconLegacy(final String icon) {
    final int iconResource = iconResourceFor(icon);
    // The shortcut opens MainActivity with ACTION_MAIN, labelled with the app name and showing the
    // chosen colour's icon.
    final Intent shortcutIntent =
        new Intent(PersonalizeActivity.this, com.bratevan.diary.activity.MainActivity.class);
    shortcutIntent.setAction(Intent.ACTION_MAIN);

    final Intent addIntent = new Intent();
    addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
    addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
    addIntent.putExtra(
        Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
        Intent.ShortcutIconResource.fromContext(PersonalizeActivity.this, iconResource));
    addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
    // A broadcast returns no result, so the message appears whether or not the launcher accepted
    // the shortcut.
    sendBroadcast(addIntent);
    showMessage(R.string.icon_installed);
  }

  @TargetApi(Build.VERSION_CODES.O)
  private void requestPinShortcut(final String icon) {
    final ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

    if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported()) {
      final int iconResource = iconResourceFor(icon);
      // The id joins the app name, an underscore and the colour, for example "_blue" at the end.
      // Each colour is therefore a separate shortcut, and pinning the same colour again reuses its
      // id.
      final ShortcutInfo pinShortcutInfo =
          new ShortcutInfo.Builder(this, getString(R.string.app_name) + "_" + icon)
              .setShortLabel(getString(R.string.app_name))
              .setLongLabel(getString(R.string.app_name))
              .setIcon(Icon.createWithResource(PersonalizeActivity.this, iconResource))
              .setIntent(
                  new Intent(PersonalizeActivity.this, MainActivity.class)
                      .setAction(Intent.ACTION_CREATE_SHORTCUT))
              .build();

      // No callback is passed, so this code never learns whether the user confirmed the pin.
      shortcutManager.requestPinShortcut(pinShortcutInfo, null);
    } else {
      // Reached when the service is missing or the launcher cannot pin shortcuts.
      showToast(R.string.operation_not_supported);
    }
  }

  /**
   * Maps the four colour names to their drawables. Anything else, including "pink" and null, keeps
   * the default R.mipmap.ic_launcher.
   */
  private int iconResourceFor(final String icon) {
    int iconResource = R.mipmap.ic_launcher;
    if ("blue".equals(icon)) {
      iconResource = R.drawable.ic_launcher_blue;
    } else if ("purple".equals(icon)) {
      iconResource = R.drawable.ic_launcher_purple;
    } else if ("green".equals(icon)) {
      iconResource = R.drawable.ic_launcher_green;
    } else if ("orange".equals(icon)) {
      iconResource = R.drawable.ic_launcher_orange;
    }
    return iconResource;
  }

  /**
   * Saves the name first, then loads the typeface from what userInfo returns, so the preview shows
   * the stored font.
   */
  private void applyFont(String fontName) {
    userInfo.setFont(fontName);

    Typeface tp = loadTypeface(userInfo.getFont());
    editor.setTypeface(tp);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_personalize);

    root = findViewById(R.id.root);
    editor = (LinedEditText) findViewById(R.id.editText);

    watchVideoButton = findViewById(R.id.watch_video);

    installBlueButton = findViewById(R.id.icon_install_blue);
    installPurpleButton = findViewById(R.id.icon_install_purple);
    installGreenButton = findViewById(R.id.icon_install_green);
    installOrangeButton = findViewById(R.id.icon_install_orange);

    playBlueButton = findViewById(R.id.icon_play_blue);
    playPurpleButton = findViewById(R.id.icon_play_purple);
    playGreenButton = findViewById(R.id.icon_play_green);
    playOrangeButton = findViewById(R.id.icon_play_orange);

    // The pink install button is never hidden or gated. It installs the default launcher icon,
    // because iconResourceFor does not know "pink".
    View installPinkButton = findViewById(R.id.icon_install_pink);

    TextView toolbarTitle = (TextView) findViewById(R.id.tb_title);
    View toolbarBackButton = findViewById(R.id.tb_back);
    View changeBackgroundButton = findViewById(R.id.change_bg);
    View changeTextButton = findViewById(R.id.change_text);
    View selectFontButton = findViewById(R.id.select_font);
    SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar);
    CheckBox editorLines = (CheckBox) findViewById(R.id.editor_lines);

    int defaultFontSize = userInfo.getTextSize();
    Typeface tp = loadTypeface(userInfo.getFont());
    int textColor = userInfo.getTextColor();

    // Every icon button starts hidden; updateIconVisibility in onResume then shows the ones the
    // user's status allows.
    installBlueButton.setVisibility(View.GONE);
    installPurpleButton.setVisibility(View.GONE);
    installGreenButton.setVisibility(View.GONE);
    installOrangeButton.setVisibility(View.GONE);
    playBlueButton.setVisibility(View.GONE);
    playPurpleButton.setVisibility(View.GONE);
    playGreenButton.setVisibility(View.GONE);
    playOrangeButton.setVisibility(View.GONE);
    watchVideoButton.setVisibility(View.GONE);

    toolbarTitle.setText(R.string.colors_and_style);
    toolbarBackButton.setOnClickListener(
        new android.view.View.OnClickListener() {
          public void onClick(View v) {
            finish();
          }
        });

    changeBackgroundButton.setOnClickListener(
        new android.view.View.OnClickListener() {
          public void onClick(View v) {
            colorTarget = "background";
            showColorPicker();
          }
        });

    changeTextButton.setOnClickListener(
        new android.view.View.OnClickListener() {
          public void onClick(View v) {
            colorTarget = "text";
            showColorPicker();
          }
        });

    selectFontButton.setOnClickListener(
        new android.view.View.OnClickListener() {
          public void onClick(View v) {
            showFontDialog();
          }
        });

    editor.setOnClickListener(
        new android.view.View.OnClickListener() {
          public void onClick(View v) {
            showFontDialog();
          }
        });

    // With no key listener the preview cannot be typed into, while clicks on it still open the
    // font dialog.
    editor.setKeyListener(null);
    editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, defaultFontSize);
    editor.setTextColor(textColor);
    editor.setTypeface(tp);
    // Puts a fixed character and a space in front of the layout's sample text.
    CharSequence previewText = "\uD83D\uDE00 " + editor.getText().toString();
    editor.setText(previewText);
    // Set before the listener is attached, so restoring the saved size does not trigger a save. A
    // saved size of 17 puts the thumb at 0.
    seekBar.setProgress(defaultFontSize - baseTextSize);
    seekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Each step of progress is one sp above baseTextSize, and every change during a drag
            // is saved, not only the final one.
            int fontSize = baseTextSize + progress;
            editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

            userInfo.setTextSize(fontSize);
          }

          public void onStartTrackingTouch(SeekBar seekBar) {}

          public void onStopTrackingTouch(SeekBar seekBar) {}
        });

    installPinkButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            installIcon("pink");
          }
        });

    installBlueButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            installIcon("blue");
          }
        });

    installPurpleButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            installIcon("purple");
          }
        });

    installGreenButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            installIcon("green");
          }
        });

    installOrangeButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            installIcon("orange");
          }
        });

    playBlueButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            setPendingIcon("blue");
          }
        });

    playPurpleButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            setPendingIcon("purple");
          }
        });

    playGreenButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            setPendingIcon("green");
          }
        });

    playOrangeButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            setPendingIcon("orange");
          }
        });

    // Restored before the listener is attached, so the initial state is not written back.
    editorLines.setChecked(userInfo.isLinesEnabled());
    editorLines.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
              editor.setLineColor(
                  getApplicationContext().getResources().getColor(R.color.textEditLineColor));
            } else {
              // Turning lines off draws them in white instead of removing them.
              editor.setLineColor(Color.parseColor("#FFFFFF"));
            }

            // Forces a redraw so the new line colour shows at once.
            editor.invalidate();

            userInfo.setLinesEnabled(isChecked);
          }
        });

    // if lines aren't enabled, draw them in white.
    if (!userInfo.isLinesEnabled()) {
      editor.setLineColor(Color.parseColor("#FFFFFF"));
    }

    // Runs last, after every button field is assigned, because a listener it creates calls
    // updateIconVisibility on those fields.
    handlePendingReward();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Checked again on every resume, so unlock changes made while the activity was in the
    // background show up.
    updateIconVisibility();
  }

  /**
   * Reads the colour string from the clicked view's tag. The tag must be a String that
   * Color.parseColor accepts, or a ClassCastException or IllegalArgumentException is thrown. The
   * raw tag string is stored, not a converted hex value.
   */
  public void testBackground(View v) {
    String color = (String) v.getTag();
    Logger.log(color);

    root.setBackgroundColor(Color.parseColor(color));

    userInfo.setBackgroundColor(color);
  }

  /**
   * Lists fontNames and draws each row in its own typeface.
   */
  private class FontAdapter extends BaseAdapter {
    private final Context context;

    FontAdapter(Context context) {
      this.context = context;
    }

    public String getFontName(int pos) {
      return fontNames[pos];
    }

    @Override
    public int getCount() {
      return fontNames.length;
    }

    @Override
    public Object getItem(int i) {
      return getFontName(i);
    }

    @Override
    public long getItemId(int i) {
      // Every row reports id 0; the click listener uses position instead.
      return 0;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
      // a new row is inflated every time; the convert view is not reused
      String fontName = getFontName(i);

      view = View.inflate(context, R.layout.activity_personalize_list_item_font, null);
      Typeface tp = loadTypeface(fontName);
      TextView fontTextView = (TextView) view.findViewById(R.id.font);
      fontTextView.setTypeface(tp);
      return view;
    }
  }
}
