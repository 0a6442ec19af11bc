/*
 * Lets the user configure one calendar-list home-screen widget, picked by the app-widget id in the
 * launching intent. It also shows a live preview: header and body images, today's labels, and an
 * event list. onCreate reads the extras and preferences, binds views, loads every
 * "appwidget<id>_..." preference into initialSettings, clones that into settings, and starts the
 * nested WidgetEventsProvider. That provider queries calendar instances through a CursorLoader and
 * feeds WidgetEventsAdapter. Listeners change settings and redraw through applyTheme. saveSettings
 * writes the keys back, broadcasts a widget update and finishes. Premium state gates themes 5 and
 * 6 and most view types, and blur themes need storage permission plus the measured preview size.
 */
package com.android.calendar.widget;

import afzkl.development.colorpickerview.view.ColorPanelView;

import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.Loader.OnLoadCompleteListener;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.android.calendar.CalendarUtils;
import com.android.calendar.TypefaceUtils;
import com.android.calendar.selectcalendars.CalendarSelectorFragment;
import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;
import com.jalvivex.calendar.common.WidgetBackgroundTask;
import com.jalvivex.vera.calendarplus.UpgradeHelper;
import com.jalvivex.vera.calendarplus.billing.PremiumHelper;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.calendarplus.model.WidgetState;
import com.jalvivex.vera.utils.DisplayUtils;

import upgrade.UpgradeDialogHelper;

import app.theme.AppUtils;
import app.theme.SdkVersion;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Besides hosting the screen, the activity receives three kinds of callback: header colors chosen
 * in the swatch dialog (onColorSelected), finished or cancelled background blurs (onBlurComplete,
 * onBlurCancelled), and purchase state changes (onPremiumStatusChanged, onPremiumResult).
 */
public class CalendarListWidgetSettingsActivity extends AppCompatActivity implements
    ColorPickerSwatch.OnColorSelectedListener, WidgetBackgroundTask.Listener, PremiumHelper.Listener {
  protected AppCompatSpinner themeSpinner;
  protected LinearLayout blurContainer;
  protected LinearLayout headerColorGroup;
  protected ColorPanelView headerColorPanel;
  protected LinearLayout headerGroup;
  protected LinearLayout typeGroup;
  protected AppCompatSpinner typeSpinner;
  protected AppCompatSpinner headerSpinner;
  protected AppCompatButton calendarsButton;
  protected AppCompatSpinner viewSpinner;
  protected AppCompatSeekBar alphaSeekBar;
  protected TextView blurValue;
  protected TextView alphaValue;
  protected TextView dateLabel;
  protected MinimumSeekBar blurSeekBar;
  protected MinimumSeekBar dateSeekBar;
  protected TextView dateSizeValue;
  protected MinimumSeekBar titleSeekBar;
  protected ColorPanelView dayOfWeekColorPanel;
  protected ColorPanelView dateColorPanel;
  protected ColorPanelView eventTitleColorPanel;
  protected ColorPanelView eventTimeColorPanel;
  protected ColorPanelView eventLocationColorPanel;
  protected TextView titleSizeValue;
  protected TextView titleLabel;
  protected SwitchCompat adjustColorCheckbox;
  protected SwitchCompat roundRectCheckbox;
  protected ImageButton okButton;
  protected ImageButton cancelButton;
  protected AppCompatButton upgradeButton;
  /**
   * Resolved from the widget id in readIntentExtras; a class name containing "Week" marks a week
   * widget, which hides the type controls and keeps saveSettings from writing the type key.
   */
  private ComponentName widgetComponent;
  /**
   * Each of these five flags turns true when a stored color was found in loadSettingsFromPrefs or
   * when the user confirms a color in showColorPicker. saveSettings writes Integer.MIN_VALUE for
   * any flag still false, and applyTheme only overrides text colors whose flag is false or whose
   * panel holds -1.
   */
  private boolean dayOfWeekColorSet = false;
  private boolean dateColorSet = false;
  private boolean eventTitleColorSet = false;
  private boolean eventTimeColorSet = false;
  private boolean eventLocationColorSet = false;
  /**
   * Preview-side state: theme, header resource and the three event text colors that
   * createEventsProvider copies into the provider; getEventWhereClause also reads its hideDeclined
   * flag.
   */
  private final WidgetState widgetColors = new WidgetState();
  /**
   * Set only when the calendar permission is granted during this session; lets saveSettings still
   * broadcast a widget update when no setting changed.
   */
  private boolean calendarPermissionGranted = false;
  /**
   * Starts at -1 and is overwritten from the intent in readIntentExtras and again in bindViews;
   * every preference key in this class is formatted with it.
   */
  protected int appWidgetId = -1;
  /**
   * Filled by the one-shot global layout listener in bindViews; blurRunnable does nothing until
   * both this and widgetHeight are positive, and both are handed to WidgetBackgroundTask as the
   * bitmap size.
   */
  private int widgetWidth;

  private int widgetHeight = 0;
  private RelativeLayout rootLayout = null;
  private TextView dateView = null;
  private TextView dayOfWeekView = null;
  private ImageView settingsIcon = null;
  private ImageView bodyImage = null;
  private ImageView backgroundImage = null;
  private ImageView headerImage = null;
  private ListView eventsList = null;
  private WidgetEventsProvider eventsProvider = null;
  private WidgetEventsAdapter eventsAdapter = null;
  /**
   * Read from the "launchedFromWidget" extra; decides whether onPause deletes an unconfigured
   * widget id or marks it configured, and whether hasUnsavedChanges compares settings at all.
   */
  private boolean launchedFromWidget = false;
  /**
   * Built lazily and cached; trackThemeChange indexes it by settings.theme, so setupThemeSpinner
   * must have run first.
   */
  private String[] themeNames = null;
  private String[] themeColorNames = null;
  private String[] viewTypeNames = null;

  // Preferences state.
  private SharedPreferences prefs = null;

  // Device capability/config and saved settings.
  protected boolean tablet = false;
  /**
   * initialSettings is the snapshot read from preferences; settings starts as its clone and is
   * what the listeners edit, so isSameAs between the two decides whether saveSettings writes
   * anything.
   */
  private WidgetSettings initialSettings = null;
  private WidgetSettings settings = null;
  /**
   * Nine labels built by loadDayCountLabels: slots 0 to 5 hold day counts 2 to 7, and slots 6 to 8
   * hold week counts 2 to 4.
   */
  private String[] dayCountLabels = null;
  private String[] buttonLabels = null;
  private String defaultVisibilityLabel;
  /**
   * Requested with code 100; onRequestPermissionsResult matches that code to reload events, and
   * code 200 belongs to the storage request below.
   */
  final String[] calendarPermissions = new String[] {
      android.Manifest.permission.READ_CALENDAR,
      android.Manifest.permission.WRITE_CALENDAR
  };
  final String[] storagePermissions = new String[] {
      android.Manifest.permission.READ_EXTERNAL_STORAGE
  };

  private PremiumHelper premiumHelper = null;
  private boolean isWeekWidget = false;
  private String[] weekLabels = null;
  /**
   * Created on the first header color tap and reused afterwards with refreshed colors.
   */
  private ColorPickerDialog colorPickerDialog;
  private CalendarSelectorFragment visibleCalendarFragment = null;
  /**
   * True between onPause and onResume; onBlurComplete drops results that arrive while it is set.
   */
  private boolean paused = false;
  /**
   * -1 means no theme is waiting; onPremiumUpgraded copies any other value into settings.theme.
   */
  private int pendingTheme = -1;
  boolean premiumPurchased = false;
  /**
   * Cached result of the last finished blur task; getBlurBitmap returns it and only starts a new
   * task while it is still null.
   */
  private Bitmap blurBitmap = null;
  private WidgetBackgroundTask blurTask = null;

  /**
   * Created while the activity is constructed, so posted runnables run on the main thread.
   */
  final Handler handler = new Handler();
  /**
   * Posted with a 500 ms delay by the blur seek bar listener, so only the last of a burst of
   * changes starts a task; it waits for the layout to be measured because the blur bitmap needs a
   * size.
   */
  Runnable blurRunnable = new Runnable() {
    @Override
    public void run() {
      if (widgetWidth <= 0 || widgetHeight <= 0) return;
      startBlurTask();
    }
  };

  /**
   * Builds the SQL selection for the instances query. Example: visibleOnly true, ids "3,7", API 15
   * or later gives "calendar_id in (3,7) and selfAttendeeStatus !=2", because
   * ATTENDEE_STATUS_DECLINED is 2. A null id list falls back to every calendar flagged visible,
   * and the declined filter is only added when visibleOnly is true.
   */
  private static String buildCalendarWhereClause(boolean visibleOnly, String calendarIds) {
    StringBuilder where = new StringBuilder();
    if (visibleOnly) {
      // From API 15 the visibility column is named "visible"; older builds use "selected" and
      // compare against the literal 2, which matches the declined status constant.
      if (isIcsMr1OrLater()) {
        if (calendarIds == null) {
          where.append("visible = 1 and ");
        } else {
          where.append("calendar_id in (" + calendarIds + ") and ");
        }
        where.append("selfAttendeeStatus");
        where.append(" !=");
        where.append(Attendees.ATTENDEE_STATUS_DECLINED);
      } else {
        if (calendarIds == null) {
          where.append("selected = 1 and ");
        } else {
          where.append("calendar_id in (" + calendarIds + ") and ");
        }
        where.append("selfAttendeeStatus");
        where.append(" !=");
        where.append("2");
      }
    } else {
      // Without the declined filter the clause is just the calendar filter, with no trailing
      // "and".
      if (isIcsMr1OrLater()) {
        if (calendarIds == null) {
          where.append("visible = 1");
        } else {
          where.append("calendar_id in (" + calendarIds + ")");
        }
      } else {
        if (calendarIds == null) {
          where.append("selected = 1");
        } else {
          where.append("calendar_id in (" + calendarIds + ")");
        }
      }
    }
    return where.toString();
  }

  /**
   * Enables the quick-add widget component and clears the stored disabled flag, but only when
   * CalendarUtils reports premium; DONT_KILL_APP keeps the running process alive while the
   * component state changes.
   */
  private void enablePremiumWidgets() {
    if (CalendarUtils.isPremium(this)) {
      getPackageManager().setComponentEnabledSetting(
          new ComponentName(this, QuickAddWidgetProvider.class),
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
          PackageManager.DONT_KILL_APP);

      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("premiumWidgetsDisabled", false);
      // commit writes synchronously, so the flag is on disk before anything reacts to the
      // broadcast sent right after in onPremiumUpgraded.
      editor.commit();
    }
  }

  /**
   * Redraws the whole preview for a theme index 0 to 6 and an opacity of 0 to 255. The opacity
   * goes to the header, body and background images, and callers pass 255 minus the stored
   * transparency. It also refreshes today's labels in the app time zone, tints the settings icon,
   * pushes default text colors into the provider and swaps the header and body drawables. It ends
   * by calling the onThemeApplied hook.
   */
  private void applyTheme(int theme, int widgetAlpha) {
    Time now = new Time(CalendarUtils.getTimeZone(this, null));
    now.setToNow();
    long nowMillis = now.toMillis(true);
    // Time.weekDay counts Sunday as 0 while DateUtils.getDayOfWeekString expects Calendar
    // constants with Sunday as 1, hence the +1.
    String dayOfWeekLabel = DateUtils.getDayOfWeekString((now.weekDay + 1), DateUtils.LENGTH_MEDIUM);
    String dateLabel = CalendarUtils
        .formatDateRange(this, nowMillis, nowMillis, DateUtils.FORMAT_NO_YEAR |
            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    dayOfWeekView.setText(dayOfWeekLabel);
    dateView.setText(dateLabel);

    // Themes 3, 4 and 5 get dark text and a dark gray icon tint; 0, 1, 2 and 6 keep the untinted
    // icon.
    boolean darkText = (theme == 0 || theme == 2 || theme == 1 || theme == 6) ? false : true;

    if (darkText) {
      settingsIcon.setColorFilter(0xff333333);
    } else {
      settingsIcon.setColorFilter(null);
    }

    // Only the two blur themes, 5 and 6, show the full background image; every other theme hides
    // it.
    if (theme == 5 || theme == 6) {
      backgroundImage.setVisibility(View.VISIBLE);
    } else {
      backgroundImage.setVisibility(View.GONE);
    }

    headerImage.setAlpha(widgetAlpha);
    bodyImage.setAlpha(widgetAlpha);
    backgroundImage.setAlpha(widgetAlpha);

    if (eventsProvider != null) {
      // The provider reads themeIndex when it builds rows, where themes 1, 2 and 6 count as dark.
      eventsProvider.themeIndex = theme;
    }

    // Only the first event text color still at its default is reset.
    if (theme == 3 || theme == 4 || theme == 5) {
      // A panel color of -1 is opaque white (0xffffffff) and is treated like an unset color, so a
      // chosen white is replaced by dark gray on themes 3 to 5.
      if (!dayOfWeekColorSet || (dayOfWeekColorSet && dayOfWeekColorPanel.getColor() == -1)) {
        dayOfWeekView.setTextColor(0xff333333);
      }
      if (!dateColorSet || (dateColorSet && dateColorPanel.getColor() == -1)) {
        dateView.setTextColor(0xff333333);
      }

      if (!eventTitleColorSet || (eventTitleColorSet && eventTitleColorPanel.getColor() == -1)) {
        if (eventsProvider != null) {
          eventsProvider.titleColor = 0xff333333;
        }
      } else if (!eventTimeColorSet || (eventTimeColorSet && eventTimeColorPanel.getColor() == -1)) {
        if (eventsProvider != null) {
          eventsProvider.timeColor = 0xff333333;
        }
      } else if (!eventLocationColorSet || (eventLocationColorSet &&
          eventLocationColorPanel.getColor() == -1)) {
        if (eventsProvider != null) {
          eventsProvider.locationColor = 0xff333333;
        }
      }
    } else {
      if (!dayOfWeekColorSet || (dayOfWeekColorSet && dayOfWeekColorPanel.getColor() == -1)) {
        dayOfWeekView.setTextColor(0xffffffff);
      }
      if (!dateColorSet || (dateColorSet && dateColorPanel.getColor() == -1)) {
        dateView.setTextColor(0xffffffff);
      }

      if (!eventTitleColorSet || (eventTitleColorSet && eventTitleColorPanel.getColor() == -1)) {
        if (eventsProvider != null) {
          eventsProvider.titleColor = 0xffffffff;
        }
      } else if (!eventTimeColorSet || (eventTimeColorSet && eventTimeColorPanel.getColor() == -1)) {
        if (eventsProvider != null) {
          eventsProvider.timeColor = 0xffffffff;
        }
      } else if (!eventLocationColorSet || (eventLocationColorSet &&
          eventLocationColorPanel.getColor() == -1)) {
        if (eventsProvider != null) {
          eventsProvider.locationColor = 0xffffffff;
        }
      }
    }

    // Rows are rebuilt on notify, so the colors just written to the provider show up at once.
    if (eventsAdapter != null) {
      eventsAdapter.notifyDataSetChanged();
    }

    // Only theme 0 tints the header image, with the color held in the header color panel.
    if (theme == 0) {
      int color = headerColorPanel.getColor();
      headerImage.setColorFilter(color);
    } else {
      headerImage.setColorFilter(null);
    }

    if (theme == 0) {
      headerImage.setImageResource(R.drawable.widget_header_default_radius_zero);
      bodyImage.setImageResource(R.drawable.white);
    } else if (theme == 1) {
      // The spinner position is mapped through headerResourceFor and the body follows the header:
      // position 1 gives green, 2 gives pink, anything else blue.
      widgetColors.headerResource = headerResourceFor(
          headerSpinner.getSelectedItemPosition(), settings.theme);
      headerImage.setImageResource(widgetColors.headerResource);
      if (widgetColors.headerResource == R.drawable.list_colorboard_green_header) {
        bodyImage.setImageResource(R.drawable.list_colorboard_green_body);
      } else if (widgetColors.headerResource == R.drawable.list_colorboard_pink_header) {
        bodyImage.setImageResource(R.drawable.list_colorboard_pink_body);
      } else {
        bodyImage.setImageResource(R.drawable.list_colorboard_blue_body);
      }
    } else if (theme == 2) {
      headerImage.setImageResource(R.drawable.list_darkness_header);
      bodyImage.setImageResource(R.drawable.list_darkness_body);
    } else if (theme == 3) {
      headerImage.setImageResource(R.drawable.list_brightness_header);
      bodyImage.setImageResource(R.drawable.white);
    } else if (theme == 4) {
      headerImage.setImageResource(R.drawable.list_modern_header);
      bodyImage.setImageResource(R.drawable.white);
    } else if (theme == 5) {
      headerImage.setImageResource(R.drawable.list_blur_light_header);
      bodyImage.setImageResource(R.drawable.list_blur_light_body);
      // getBlurBitmap returns null until a blur task has finished, which clears the image;
      // onBlurComplete sets it later.
      backgroundImage.setImageBitmap(getBlurBitmap());

      // Blur needs storage permission, so selecting a blur theme without it asks for it; a grant
      // arrives in onRequestPermissionsResult with code 200.
      if (!isBlurEnabled()) {
        requestStoragePermission();
      }
    } else if (theme == 6) {
      headerImage.setImageResource(R.drawable.list_blur_darkness_header);
      bodyImage.setImageResource(R.drawable.list_blur_darkness_body);
      backgroundImage.setImageBitmap(getBlurBitmap());

      if (!isBlurEnabled()) {
        requestStoragePermission();
      }
    }

    onThemeApplied(theme);
  }

  private void onThemeApplied(int theme) {
  }

  /**
   * The blur radius controls appear only for theme indexes 5 and above.
   */
  private void updateBlurVisibility(int theme) {
    if (theme >= 5) {
      blurContainer.setVisibility(View.VISIBLE);
      blurSeekBar.setVisibility(View.VISIBLE);
    } else {
      blurContainer.setVisibility(View.GONE);
      blurSeekBar.setVisibility(View.GONE);
    }
  }

  private void showUpgradePrompt() {
    UpgradeHelper.openUpgradeScreen(this);
  }

  private boolean isPremiumTheme(int theme) {
    return theme >= 5;
  }

  /**
   * Both conditions must hold: the upgrade gate reported by TypefaceUtils and a theme of 5 or
   * more; saveSettings refuses to save in that case unless premium is owned.
   */
  private boolean isRestrictedThemeSelected() {
    return TypefaceUtils.isWidgetUpgradeEnabled(this) && isPremiumTheme(settings.theme);
  }

  /**
   * The query window runs from one day before now to (spinner position + 1) weeks plus one day
   * after now. Example: position 3 (the stored default) gives an end of now + 29 days. The 1000L
   * literal makes the week product a long before it can overflow int. The result is
   * Instances.CONTENT_URI with "begin/end" millis appended.
   */
  private Uri buildInstancesUri() {
    long now = System.currentTimeMillis();
    long begin = now - 24 * 60 * 60 * 1000;
    long end = now + (typeSpinner.getSelectedItemPosition() + 1) * 7 * 24 * 60 * 60 * 1000L
        + 24 * 60 * 60 * 1000L;

    return Uri.withAppendedPath(Instances.CONTENT_URI,
        Long.toString(begin) + "/" + Long.toString(end));
  }

  private boolean isPremiumPurchased() {
    return CalendarUtils.isPremium(this);
  }

  /**
   * Runs again only when CalendarUtils confirms premium. It enables the extra widgets, broadcasts
   * the purchase action, shows a toast and hides the upgrade button, then redraws the
   * theme-specific controls so the now-unlocked choices apply.
   */
  private void onPremiumUpgraded() {
    if (CalendarUtils.isPremium(this)) {
      premiumPurchased = true;

      // Enable premium widgets.
      enablePremiumWidgets();

      Intent intent = new Intent();
      intent.setAction("com.android.calendar.PREMIUM_VERSION_PURCHASED");
      sendBroadcast(intent);

      Toast.makeText(this, R.string.upgrade_message, Toast.LENGTH_LONG).show();

      updateUpgradeVisibility();

      if (pendingTheme != -1) {
        settings.theme = pendingTheme;
      }

      applyThemeSpecificViews(settings.theme);

      if (upgradeButton != null) {
        upgradeButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Takes either a drawable id or a spinner position, since both callers exist. For theme 1 it
   * returns the matching colorboard header, and for theme 2 a whiteframe drawable. For theme 0 it
   * looks the value up through colorIndexFor in HEADER_COLORS, and other themes get the default
   * header. Example: theme 1 with position 2, or with the pink colorboard id, gives the pink
   * header.
   */
  private static int headerResourceFor(int colorOrIndex, int theme) {
    switch (theme) {
      case 1:
        if (colorOrIndex == R.drawable.colorboard_green || colorOrIndex == 1) {
          return R.drawable.list_colorboard_green_header;
        } else if (colorOrIndex == R.drawable.colorboard_pink || colorOrIndex == 2) {
          return R.drawable.list_colorboard_pink_header;
        } else {
          return R.drawable.list_colorboard_blue_header;
        }

      case 2:
        if (colorOrIndex == R.drawable.whiteframe_green || colorOrIndex == 1) {
          return R.drawable.whiteframe_green;
        } else if (colorOrIndex == R.drawable.whiteframe_pink || colorOrIndex == 2) {
          return R.drawable.whiteframe_pink;
        } else {
          return R.drawable.whiteframe_blue;
        }

      case 0:
        int index = TypefaceUtils.colorIndexFor(colorOrIndex);
        return CalendarUtils.HEADER_COLORS[index];
    }
    return R.drawable.widget_header_default;
  }

  /**
   * Returns the cached bitmap if present; otherwise it starts a blur task and returns null, and
   * the result comes back through onBlurComplete.
   */
  private Bitmap getBlurBitmap() {
    if (blurBitmap != null) {
      return blurBitmap;
    }

    startBlurTask();
    return null;
  }

  /**
   * Only one task runs at a time: a running one is cancelled before the new one starts. The radius
   * is the seek bar progress plus the bar's minimum, raised to at least 5. Example: progress 2
   * with minimum 0 gives a radius of 5, and progress 20 gives 20.
   */
  private void startBlurTask() {
    if (!isBlurEnabled()) {
      return;
    }

    if (blurTask != null) {
      blurTask.cancel(true);
    }

    blurTask = new WidgetBackgroundTask(this, backgroundImage, this, widgetWidth, widgetHeight);
    int blurSeekBarValue = blurSeekBar.getProgress() + blurSeekBar.getMinimum();
    if (blurSeekBarValue < 5) {
      blurSeekBarValue = 5;
    }
    blurTask.setRadius(blurSeekBarValue);
    blurTask.execute();
  }

  /**
   * Blur depends only on storage permission; without it no task starts and the blur themes show no
   * background bitmap.
   */
  private boolean isBlurEnabled() {
    return CalendarUtils.hasStoragePermission(this);
  }

  /**
   * Fills the nine labels once, formatting every slot with the quantity-2 plural template. The
   * loop gives i 0 → 2 days through i 5 → 7 days, then i 6 → 2 weeks through i 8 → 4 weeks.
   * buttonLabels is also loaded here if no earlier caller did it.
   */
  private void loadDayCountLabels() {
    if (dayCountLabels == null) {
      dayCountLabels = new String[9];

      Resources r = getResources();
      String dayLabelTemplate = r.getQuantityString(R.plurals.Ndays, 2);
      String weekLabelTemplate = r.getQuantityString(R.plurals.Nweeks, 2);
      if (buttonLabels == null) {
        buttonLabels = getResources().getStringArray(R.array.buttons_list);
      }

      for (int i = 0, day = 2, week = 2; i < 9; i++) {
        if (i <= 5) {
          dayCountLabels[i] = String.format(dayLabelTemplate, day++);
        } else {
          dayCountLabels[i] = String.format(weekLabelTemplate, week++);
        }
      }
    }
  }

  private void initCommonState() {
    onSettingsReady();
  }

  private void onSettingsReady() {
  }

  /**
   * Logs the chosen theme's spinner label, indexed by settings.theme.
   */
  private void trackThemeChange() {
    HashMap<String, String> params = CalendarUtils.newEventParams();
    params.put("theme", themeNames[settings.theme]);
    CalendarUtils.logEvent("theme_changed", params);
  }

  private static boolean isIcsMr1OrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
  }

  /**
   * Stores the purchase flag in the shared preferences before onPremiumUpgraded, which checks
   * CalendarUtils.isPremium again before unlocking anything.
   */
  private void onPremiumUnlocked() {
    premiumPurchased = true;
    SharedPreferences prefs = CalendarUtils.getSharedPreferences(this);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("add_free_item_purchased", premiumPurchased);
    editor.commit();

    onPremiumUpgraded();
    TypefaceUtils.logSimpleEvent("premium_upgrade_complete");
  }

  private String emptyDateText() {
    String emptyDate = "";

    return emptyDate;
  }

  /**
   * Copies the loaded snapshot into widgetColors and draws it. The stored alpha is a transparency
   * value, so opacity is 255 minus it: a stored 64 draws at 191.
   */
  private void previewCurrentSettings() {
    String alphaKey = String.format("appwidget%d_alpha", appWidgetId);
    int bgAlpha = 255 - prefs.getInt(alphaKey, 0);
    widgetColors.theme = initialSettings.theme;
    widgetColors.typeIndex = initialSettings.typeIndex;
    widgetColors.calendarIds = initialSettings.calendarIds;
    widgetColors.alpha = initialSettings.alpha;
    widgetColors.blur = initialSettings.blur;
    applyTheme(widgetColors.theme, bgAlpha);
  }

  /**
   * Does nothing before the provider exists, for example while loadInitialState runs; otherwise it
   * queues an asynchronous reload.
   */
  private void refreshEvents() {
    if (eventsProvider == null) {
      return;
    }

    eventsProvider.scheduleReload();
  }

  /**
   * Returns true when a request was just started, so callers such as showCalendarSelector stop and
   * wait for onRequestPermissionsResult instead of using the calendar right away.
   */
  @TargetApi(23)
  private boolean requestCalendarPermissionIfNeeded() {
    boolean granted = CalendarUtils.hasCalendarPermission(this);
    if (!granted) {
      ActivityCompat.requestPermissions(this,
          calendarPermissions,
          100);
      return true;
    }
    return false;
  }

  private void requestStoragePermission() {
    ActivityCompat.requestPermissions(this, storagePermissions, 200);
  }

  /**
   * Chooses the header controls for the theme. Theme 1 gets the color-name spinner, and theme 0
   * gets the color panel seeded from the stored header value. Other themes hide both header
   * groups. Blur controls are updated in every case.
   */
  private void applyThemeSpecificViews(int theme) {
    if (theme == 1) {
      setupHeaderColorSpinner();
      updateHeaderSection(theme, true);
    } else if (theme == 0) {
      int headerIndex = TypefaceUtils.headerIndexFor(settings.headerResource);
      int headerColor = CalendarUtils.getHeaderColor(headerIndex);
      widgetColors.headerResource = headerResourceFor(headerColor, settings.theme);
      headerColorPanel.setColor(headerColor);
      headerGroup.setVisibility(View.GONE);
      headerColorGroup.setVisibility(View.VISIBLE);
    } else {
      updateHeaderSection(theme, false);
      headerColorGroup.setVisibility(View.GONE);
    }

    updateBlurVisibility(theme);
  }

  /**
   * Copies the theme names while skipping source entries 2 and 6, so spinner positions match the
   * theme numbers used throughout the class. With nine source entries, entries 0, 1, 3, 4, 5, 7
   * and 8 become positions 0 to 6.
   */
  protected void setupThemeSpinner() {
    String[] themesList = getResources().getStringArray(R.array.themes);
    themeNames = new String[7];

    for (int i = 0, j = 0; i < themesList.length; i++) {
      if (i != 2 && i != 6) {
        themeNames[j++] = themesList[i];
      }
    }

    ArrayAdapter<String> a = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_item, themeNames);
    a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    themeSpinner.setAdapter(a);
  }

  /**
   * Uses RestrictedColorAdapter, so for users without premium the collapsed spinner shows a
   * permitted label in place of a locked color.
   */
  protected void setupHeaderColorSpinner() {
    if (themeColorNames == null) {
      themeColorNames = getResources().getStringArray(R.array.theme_colors);
    }
    ArrayAdapter<String> a = new RestrictedColorAdapter<String>(
        this, android.R.layout.simple_spinner_item, themeColorNames);
    a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    headerSpinner.setAdapter(a);
  }

  /**
   * Builds ten labels, 1 week through 10 weeks, using the singular plural form only for the first;
   * buildInstancesUri treats position p as p + 1 weeks.
   */
  protected void setupDayCountSpinner() {
    Resources r = this.getResources();
    String wsingle = r.getQuantityString(R.plurals.Nweeks, 1);
    String wplural = r.getQuantityString(R.plurals.Nweeks, 2);
    if (buttonLabels == null) {
      buttonLabels = getResources().getStringArray(R.array.buttons_list);
    }

    if (weekLabels == null) {
      weekLabels = new String[10];

      for (int i = 0; i < weekLabels.length; i++) {
        if (i == 0) {
          weekLabels[i] = String.format(wsingle, i + 1);
        } else {
          weekLabels[i] = String.format(wplural, i + 1);
        }
      }
    }

    ArrayAdapter<String> a = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_item, weekLabels);
    a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    typeSpinner.setAdapter(a);
  }

  /**
   * Looks up every preview and control view. It must run after setContentView and before
   * loadInitialState, which writes into these fields. It also reads the widget id from the intent
   * again, with -1 as the fallback.
   */
  protected void bindViews() {
    rootLayout = (RelativeLayout) findViewById(R.id.root);
    dateView = (TextView) findViewById(R.id.date);
    dayOfWeekView = (TextView) findViewById(R.id.day_of_week);
    settingsIcon = (ImageView) findViewById(R.id.settings);
    backgroundImage = (ImageView) findViewById(R.id.bg);
    headerImage = (ImageView) findViewById(R.id.headerBg);
    bodyImage = (ImageView) findViewById(R.id.body);
    appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

    // Captures the measured preview size once and then removes itself; the size is what the blur
    // task uses. Before API 16 the removal method has its older deprecated name.
    ViewTreeObserver vto = rootLayout.getViewTreeObserver();
    vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
      public void onGlobalLayout() {
        widgetWidth = rootLayout.getWidth();
        widgetHeight = rootLayout.getHeight();

        int width = widgetWidth;
        int height = widgetHeight;

        DisplayUtils.refreshLayout(CalendarListWidgetSettingsActivity.this, 32);
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
          //noinspection deprecation
          rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
          rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      }
    });

    headerImage.setVisibility(View.VISIBLE);
    bodyImage.setVisibility(View.VISIBLE);
    dateView.setVisibility(View.VISIBLE);
    dayOfWeekView.setVisibility(View.VISIBLE);
    settingsIcon.setVisibility(View.VISIBLE);

    dateView.setText(emptyDateText());

    eventsList = (ListView) findViewById(R.id.events_list);
    blurContainer = (LinearLayout) findViewById(R.id.blurContainer);
    themeSpinner = (AppCompatSpinner) findViewById(R.id.theme_spinner);
    calendarsButton = (AppCompatButton) findViewById(R.id.calendars_to_display_button);
    headerColorGroup = (LinearLayout) findViewById(R.id.headerColorGroup);
    headerColorPanel = (ColorPanelView) findViewById(R.id.header_color_panel);
    headerGroup = (LinearLayout) findViewById(R.id.headerGroup);
    typeGroup = (LinearLayout) findViewById(R.id.typeGroup);
    typeSpinner = (AppCompatSpinner) findViewById(R.id.type_spinner);
    headerSpinner = (AppCompatSpinner) findViewById(R.id.header_spinner);
    viewSpinner = (AppCompatSpinner) findViewById(R.id.view_spinner);
    alphaSeekBar = (AppCompatSeekBar) findViewById(R.id.alphaSeekBar);
    alphaValue = (TextView) findViewById(R.id.alphaValue);
    blurValue = (TextView) findViewById(R.id.blurValue);
    blurSeekBar = (MinimumSeekBar) findViewById(R.id.blurSeekBar);
    dateSeekBar = (MinimumSeekBar) findViewById(R.id.dateSeekBar);
    dateLabel = (TextView) findViewById(R.id.dateLabel);
    dateSizeValue = (TextView) findViewById(R.id.dateSizeValue);
    titleSeekBar = (MinimumSeekBar) findViewById(R.id.titleSeekBar);
    titleSizeValue = (TextView) findViewById(R.id.titleSizeValue);
    titleLabel = (TextView) findViewById(R.id.titleLabel);
    dayOfWeekColorPanel = (ColorPanelView) findViewById(R.id.day_of_week_color_panel);
    dateColorPanel = (ColorPanelView) findViewById(R.id.date_color_panel);
    eventTitleColorPanel = (ColorPanelView) findViewById(R.id.event_title_color_panel);
    eventTimeColorPanel = (ColorPanelView) findViewById(R.id.event_time_color_panel);
    eventLocationColorPanel = (ColorPanelView) findViewById(R.id.event_location_color_panel);
    adjustColorCheckbox = (SwitchCompat) findViewById(R.id.adjust_color_checkbox);
    roundRectCheckbox = (SwitchCompat) findViewById(R.id.draw_round_rect_checkbox);
    upgradeButton = (AppCompatButton) findViewById(R.id.upgrade);
    okButton = (ImageButton) findViewById(R.id.ok);
    cancelButton = (ImageButton) findViewById(R.id.cancel);

    // Only users without premium go through updateUpgradeVisibility here, which shows the upgrade
    // button and resets the size labels.
    if (!premiumPurchased) {
      updateUpgradeVisibility();
    }

    if (widgetComponent != null && widgetComponent.getClassName().contains("Week")) {
      isWeekWidget = true;
      typeGroup.setVisibility(View.GONE);
    }
  }

  /**
   * Builds six labels once. Slot 0 is the first "visibility" entry and the button labels fill the
   * slots from 1. Slot 4 is then replaced by the custom day-count label chosen by
   * "preference_customViewTypeIndex"; the default 6 gives dayCountLabels[6], the 2-weeks label.
   */
  protected void loadViewTypeSpinner() {
    if (viewTypeNames == null) {
      viewTypeNames = new String[6];

      String[] visibleEntries = getResources().getStringArray(R.array.visibility);

      viewTypeNames[0] = visibleEntries[0];
      if (buttonLabels == null) {
        buttonLabels = getResources().getStringArray(R.array.buttons_list);
      }
      for (int i = 0; i < buttonLabels.length; i++) {
        viewTypeNames[i + 1] = buttonLabels[i];
      }

      loadDayCountLabels();
      int index = CalendarUtils.getIntPreference(prefs,
          "preference_customViewTypeIndex", 6);
      viewTypeNames[4] = dayCountLabels[index];
    }

    ArrayAdapter<String> a = new PremiumLockAdapter<String>(
        this, android.R.layout.simple_spinner_item, viewTypeNames);
    a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    viewSpinner.setAdapter(a);
    viewSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Without premium only position 0 may stay selected: any other pick is reset to 0 and the
        // upgrade dialog opens. The spinner tag records the last accepted position.
        if (premiumPurchased || position <= 0) {
          AppCompatSpinner spinner = (AppCompatSpinner) parent;
          spinner.setTag(position);
        } else {
          AppCompatSpinner spinner = (AppCompatSpinner) parent;
          spinner.setSelection(0);
          UpgradeDialogHelper.show(CalendarListWidgetSettingsActivity.this,
              true, R.string.want_to_upgrade);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  // Extension point; empty here.
  protected void afterViewTypeSpinnerLoaded() {
  }

  protected void updateAlphaLabel() {
    alphaValue.setText(Integer.toString(alphaSeekBar.getProgress()) + "%");
  }

  /**
   * Opens a color picker seeded with the panel's color. Confirming writes the color to the panel,
   * marks it as chosen and applies it to the preview. The two header labels change their TextView,
   * and the event colors go to the provider and refresh the list. Cancel leaves everything as it
   * was.
   */
  protected void showColorPicker(ColorPanelView view) {
    if (defaultVisibilityLabel == null) {
      defaultVisibilityLabel = getResources().getStringArray(R.array.visibility)[0];
    }

    int color = view.getColor();
    final afzkl.development.colorpickerview.dialog.ColorPickerDialog dialog =
        new afzkl.development.colorpickerview.dialog.ColorPickerDialog(this, color);

    dialog.setTitle(R.string.select_color_label);

    dialog.setButton(DialogInterface.BUTTON_POSITIVE,
        getString(android.R.string.ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            int newColor = dialog.getColor();
            view.setColor(newColor);

            if (view == dayOfWeekColorPanel) {
              dayOfWeekColorSet = true;

              // On themes 3, 4 and 5 a chosen -1 (opaque white) is shown as dark gray so the label
              // stays readable; any other color is used as chosen.
              boolean solidTheme = (settings.theme == 3 || settings.theme == 4 ||
                  settings.theme == 5);
              if (!solidTheme) {
                dayOfWeekView.setTextColor(newColor);
              } else {
                if (dayOfWeekColorSet && dayOfWeekColorPanel.getColor() == -1) {
                  dayOfWeekView.setTextColor(0xff333333);
                } else {
                  dayOfWeekView.setTextColor(newColor);
                }
              }

            } else if (view == dateColorPanel) {
              dateColorSet = true;

              boolean solidTheme = (settings.theme == 3 || settings.theme == 4 ||
                  settings.theme == 5);
              if (!solidTheme) {
                dateView.setTextColor(newColor);
              } else {
                if (dateColorSet && dateColorPanel.getColor() == -1) {
                  dateView.setTextColor(0xff333333);
                } else {
                  dateView.setTextColor(newColor);
                }
              }

            } else {
              if (view == eventTitleColorPanel) {
                eventTitleColorSet = true;
                if (eventsProvider != null) {
                  eventsProvider.titleColor = newColor;
                }
              } else if (view == eventTimeColorPanel) {
                eventTimeColorSet = true;
                if (eventsProvider != null) {
                  eventsProvider.timeColor = newColor;
                }
              } else if (view == eventLocationColorPanel) {
                eventLocationColorSet = true;
                if (eventsProvider != null) {
                  eventsProvider.locationColor = newColor;
                }
              }

              // Only event colors need a list refresh, because rows are built by the provider with
              // its current colors.
              if (eventsAdapter != null) {
                eventsAdapter.notifyDataSetChanged();
              }
            }
          }
        });

    dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
        getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    dialog.show();
  }

  /**
   * Opens the header swatch dialog with CalendarUtils.HEADER_COLORS, preselecting the color
   * derived from the stored header value. The dialog is created once with 4 and a device-dependent
   * value (1 on tablets, 2 otherwise), and later calls only refresh its colors.
   * executePendingTransactions makes isAdded reflect an earlier show, so a quick second tap does
   * not add the fragment twice.
   */
  protected void showHeaderColorDialog() {
    int headerIndex = TypefaceUtils.headerIndexFor(settings.headerResource);
    int headerColor = CalendarUtils.getHeaderColor(headerIndex);
    int columns = tablet ? 1 : 2;

    if (colorPickerDialog == null) {
      colorPickerDialog = ColorPickerDialog.newInstance(R.string.widget_header_style,
          CalendarUtils.HEADER_COLORS, headerColor, 4, columns);
      colorPickerDialog.setOnColorSelectedListener(this);
    } else {
      colorPickerDialog.setColors(CalendarUtils.HEADER_COLORS, headerColor);
    }

    FragmentManager fm = getSupportFragmentManager();
    fm.executePendingTransactions();

    if (!colorPickerDialog.isAdded()) {
      colorPickerDialog.show(fm, "ColorPickerDialog");
    }
  }

  /**
   * If a permission request starts, the selector is not shown; the user has to tap again after
   * granting. An existing fragment with the tag is reused and is given the current calendar id
   * string before it is shown.
   */
  public void showCalendarSelector() {
    if (requestCalendarPermissionIfNeeded()) {
      return;
    }
    if (CalendarUtils.hasCalendarPermission(this)) {
      visibleCalendarFragment =
          (CalendarSelectorFragment) getSupportFragmentManager().findFragmentByTag("visibleCalendarFragment");

      if (visibleCalendarFragment == null) {
        visibleCalendarFragment = new CalendarSelectorFragment(R.layout.select_calendar_adapter_layout, true);
      }
      visibleCalendarFragment.setSelectedCalendars(settings.calendarIds);
      visibleCalendarFragment.show(getSupportFragmentManager(), "visibleCalendarFragment");
    }
  }

  /**
   * Always resets both size labels; the upgrade button is visible exactly when premiumPurchased is
   * false.
   */
  public void updateUpgradeVisibility() {
    dateLabel.setText(R.string.widget_date_size);
    titleLabel.setText(R.string.widget_title_size);

    if (premiumPurchased) {
      upgradeButton.setVisibility(View.GONE);
    } else {
      upgradeButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Reloads the stored header value into settings and selects its spinner position when a
   * colorboard header applies; otherwise it just hides the spinner group.
   */
  protected void updateHeaderSection(int theme, boolean isColorboard) {
    if (isColorboard && theme != 0) {
      headerColorGroup.setVisibility(View.GONE);
      headerGroup.setVisibility(View.VISIBLE);
      String headerKey = String.format("appwidget%d_header_resource", appWidgetId);
      settings.headerResource = prefs.getInt(headerKey, R.drawable.widget_header_default);
      headerSpinner.setSelection(headerSpinnerPosition(theme, settings.headerResource));
    } else {
      headerGroup.setVisibility(View.GONE);
    }
  }

  /**
   * Reverse of headerResourceForSelection for theme 1: blue → 0, green → 1, pink → 2. Any other
   * theme or value gives 0.
   */
  protected int headerSpinnerPosition(int theme, int headerResource) {
    if (theme == 1) {
      if (headerResource == R.drawable.list_colorboard_blue_header) {
        return 0;
      } else if (headerResource == R.drawable.list_colorboard_green_header) {
        return 1;
      } else if (headerResource == R.drawable.list_colorboard_pink_header) {
        return 2;
      }
    }
    return 0;
  }

  /**
   * For theme 0 this returns a raw color value, not a drawable id. settings.headerResource
   * therefore holds a color for theme 0 and a drawable id otherwise, which onColorSelected and
   * loadSettingsFromPrefs also follow.
   */
  protected int headerResourceForSelection(int theme) {
    if (theme == 0) {
      return headerColorPanel.getColor();
    }

    int selection = headerSpinner.getSelectedItemPosition();
    if (theme == 1) {
      if (selection == 0) {
        return R.drawable.list_colorboard_blue_header;
      } else if (selection == 1) {
        return R.drawable.list_colorboard_green_header;
      } else if (selection == 2) {
        return R.drawable.list_colorboard_pink_header;
      }
    }
    return R.drawable.widget_header_default;
  }

  /**
   * Returns early when the intent has no extras. Otherwise it puts the id back into the intent
   * because WidgetEventsProvider reads EXTRA_APPWIDGET_ID from getIntent().
   */
  protected void readIntentExtras() {
    Intent intent = getIntent();
    if (intent == null || intent.getExtras() == null) {
      return;
    }

    appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    launchedFromWidget = intent.getBooleanExtra("launchedFromWidget", false);
    widgetComponent = TypefaceUtils.getWidgetComponent(this, appWidgetId);
  }

  /**
   * Runs before loadSettingsFromPrefs sets progress values, so stored sizes are measured against
   * these maxima: 32 on tablets and 22 otherwise for both text bars, and 50 for blur.
   */
  protected void setSeekBarMaxima() {
    if (tablet) {
      dateSeekBar.setMax(32);
      titleSeekBar.setMax(32);
    } else {
      dateSeekBar.setMax(22);
      titleSeekBar.setMax(22);
    }
    blurSeekBar.setMax(50);
  }

  /**
   * The order matters: the spinners need adapters before setSelection, and the maxima must be set
   * before progress is restored. initialSettings must exist before loadSettingsFromPrefs fills it.
   */
  protected void loadInitialState() {
    setupThemeSpinner();
    setupDayCountSpinner();
    setSeekBarMaxima();
    String themeKey = String.format("appwidget%d_theme", appWidgetId);

    initialSettings = new WidgetSettings();
    initialSettings.theme = prefs.getInt(themeKey, 0);
    loadSettingsFromPrefs();
    applyThemeSpecificViews(initialSettings.theme);
    updateAlphaLabel();
  }

  protected void loadSettingsFromPrefs() {
    String themeKey = String.format("appwidget%d_theme", appWidgetId);
    initialSettings.theme = prefs.getInt(themeKey, 0);
    // The spinner position is the stored theme number because setupThemeSpinner lines positions up
    // with theme indexes.
    themeSpinner.setSelection(initialSettings.theme);
    loadViewTypeSpinner();
    afterViewTypeSpinnerLoaded();

    String headerKey = String.format("appwidget%d_header_resource", appWidgetId);
    initialSettings.headerResource = prefs.getInt(headerKey, R.drawable.widget_header_default);
    int headerPosition = headerSpinnerPosition(initialSettings.theme, initialSettings.headerResource);
    headerSpinner.setSelection(headerPosition);
    headerSpinner.setTag(headerPosition);
    // Theme 0 keeps a color in the header key, which headerIndexFor and getHeaderColor turn back
    // into the panel color.
    if (initialSettings.theme == 0) {
      int headerIndex = TypefaceUtils.headerIndexFor(initialSettings.headerResource);
      headerColorPanel.setColor(CalendarUtils.getHeaderColor(headerIndex));
    }

    String typeKey = String.format("appwidget%d_type", appWidgetId);
    // The default type 3 selects 4 weeks in the day-count spinner.
    initialSettings.typeIndex = prefs.getInt(typeKey, 3);
    typeSpinner.setSelection(initialSettings.typeIndex);

    String alphaKey = String.format("appwidget%d_alpha", appWidgetId);
    initialSettings.alpha = prefs.getInt(alphaKey, 0);
    double alpha = initialSettings.alpha;
    // Stored alpha runs from 0 to 255 and the seek bar shows a percentage rounded up. Example: a
    // stored 64 gives 6400 / 255 = 25.1, shown as 26%.
    int alphaPercent = (int) Math.ceil(alpha * 100.0 / 255.0);
    alphaSeekBar.setProgress(alphaPercent);
    alphaValue.setText(Integer.toString(alphaPercent) + "%");

    String blurKey = String.format("appwidget%d_blur", appWidgetId);
    // The blur radius defaults to 10 when never saved.
    int blur = prefs.getInt(blurKey, 10);
    initialSettings.blur = blur;
    blurValue.setText(Integer.toString(blur));

    String dateSizeKey = String.format("appwidget%d_date_size", appWidgetId);
    if (tablet) {
      // Date text size defaults to 18 on tablets and 13 otherwise; title size below defaults to 16
      // and 11.
      initialSettings.dateSize = prefs.getInt(dateSizeKey, 18);
    } else {
      initialSettings.dateSize = prefs.getInt(dateSizeKey, 13);
    }
    // MinimumSeekBar progress is stored as value minus minimum, so startBlurTask adds getMinimum
    // back when reading it.
    blurSeekBar.setProgress(initialSettings.blur - blurSeekBar.getMinimum());
    dateSeekBar.setProgress(initialSettings.dateSize - dateSeekBar.getMinimum());
    dateSizeValue.setText(Integer.toString(initialSettings.dateSize));

    String titleSizeKey = String.format("appwidget%d_title_size", appWidgetId);
    if (tablet) {
      initialSettings.titleSize = prefs.getInt(titleSizeKey, 16);
    } else {
      initialSettings.titleSize = prefs.getInt(titleSizeKey, 11);
    }
    titleSeekBar.setProgress(initialSettings.titleSize - titleSeekBar.getMinimum());
    titleSizeValue.setText(Integer.toString(initialSettings.titleSize));
    updateBlurVisibility(initialSettings.theme);

    String startViewKey = String.format("appwidget%d_start_view", appWidgetId);
    int startView = prefs.getInt(startViewKey, 0);
    initialSettings.startView = startView;
    viewSpinner.setTag(startView);
    viewSpinner.setSelection(startView);

    // Integer.MIN_VALUE marks a color that was never chosen.
    String dayOfWeekColorKey = String.format("appwidget%d_day_of_week_color", appWidgetId);
    initialSettings.dayOfWeekColor = prefs.getInt(dayOfWeekColorKey, Integer.MIN_VALUE);
    // An unset color is shown as -1 (opaque white) and its flag stays false, so applyTheme may
    // still replace it with the theme default.
    if (initialSettings.dayOfWeekColor == Integer.MIN_VALUE) {
      initialSettings.dayOfWeekColor = -1;
    } else {
      dayOfWeekColorSet = true;
    }
    dayOfWeekColorPanel.setColor(initialSettings.dayOfWeekColor);
    dayOfWeekView.setTextColor(initialSettings.dayOfWeekColor);

    String dateColorKey = String.format("appwidget%d_date_color", appWidgetId);
    initialSettings.dateColor = prefs.getInt(dateColorKey, Integer.MIN_VALUE);
    if (initialSettings.dateColor == Integer.MIN_VALUE) {
      initialSettings.dateColor = -1;
    } else {
      dateColorSet = true;
    }
    dateColorPanel.setColor(initialSettings.dateColor);
    dateView.setTextColor(initialSettings.dateColor);

    String eventTitleColorKey = String.format("appwidget%d_event_title_color", appWidgetId);
    initialSettings.eventTitleColor = prefs.getInt(eventTitleColorKey, Integer.MIN_VALUE);
    if (initialSettings.eventTitleColor == Integer.MIN_VALUE) {
      initialSettings.eventTitleColor = -1;
    } else {
      eventTitleColorSet = true;
    }
    eventTitleColorPanel.setColor(initialSettings.eventTitleColor);
    // Event colors have no preview TextView here; they go into widgetColors so
    // createEventsProvider can seed the provider.
    widgetColors.titleColor = initialSettings.eventTitleColor;

    String eventTimeColorKey = String.format("appwidget%d_event_time_color", appWidgetId);
    initialSettings.eventTimeColor = prefs.getInt(eventTimeColorKey, Integer.MIN_VALUE);
    if (initialSettings.eventTimeColor == Integer.MIN_VALUE) {
      initialSettings.eventTimeColor = -1;
    } else {
      eventTimeColorSet = true;
    }
    eventTimeColorPanel.setColor(initialSettings.eventTimeColor);
    widgetColors.timeColor = initialSettings.eventTimeColor;

    String eventLocationColorKey = String.format("appwidget%d_event_location_color",
        appWidgetId);
    initialSettings.eventLocationColor = prefs.getInt(eventLocationColorKey, Integer.MIN_VALUE);
    if (initialSettings.eventLocationColor == Integer.MIN_VALUE) {
      initialSettings.eventLocationColor = -1;
    } else {
      eventLocationColorSet = true;
    }
    eventLocationColorPanel.setColor(initialSettings.eventLocationColor);
    widgetColors.locationColor = initialSettings.eventLocationColor;

    String calendarsKey = String.format("appwidget%d_calendars_to_display", appWidgetId);
    // A null id list means the query falls back to calendars flagged visible, as described in
    // buildCalendarWhereClause.
    initialSettings.calendarIds = prefs.getString(calendarsKey, null);

    String adjustColorKey = String.format("appwidget%d_adjust_color_and_brightness",
        appWidgetId);
    initialSettings.adjustColor = prefs.getBoolean(adjustColorKey, true);
    adjustColorCheckbox.setChecked(initialSettings.adjustColor);

    String roundRectsKey = String.format("appwidget%d_draw_with_rounded_rects", appWidgetId);
    initialSettings.roundRects = prefs.getBoolean(roundRectsKey, true);
    roundRectCheckbox.setChecked(initialSettings.roundRects);

    // settings must be a separate copy: listeners edit it, and hasUnsavedChanges compares it
    // against the untouched snapshot.
    settings = initialSettings.clone();
    previewCurrentSettings();
  }

  /**
   * Called by the provider after every finished load, so each load replaces the list's adapter
   * with a new one.
   */
  public void setupEventsAdapter() {
    eventsAdapter = new WidgetEventsAdapter(this, android.R.layout.simple_list_item_1);
    eventsList.setAdapter(eventsAdapter);
  }

  /**
   * The declined filter follows widgetColors.hideDeclined, and the calendar filter follows the
   * user's current selection in settings.
   */
  public String getEventWhereClause() {
    return buildCalendarWhereClause(widgetColors == null ? false : widgetColors.hideDeclined,
        settings.calendarIds);
  }

  /**
   * The provider's constructor already starts a load, which calls back into buildInstancesUri and
   * getEventWhereClause, so views and settings must be ready first. The colors copied afterwards
   * only affect rows built after this point.
   */
  public void createEventsProvider() {
    eventsProvider = new WidgetEventsProvider(this, getIntent());
    eventsProvider.themeIndex = initialSettings.theme;
    eventsProvider.titleColor = widgetColors.titleColor;
    eventsProvider.timeColor = widgetColors.timeColor;
    eventsProvider.locationColor = widgetColors.locationColor;
  }

  /**
   * The purchase helper sees every result first; request 419 is the only code matched here.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    premiumHelper.handleActivityResult(requestCode, resultCode, data);

    super.onActivityResult(requestCode, resultCode, data);

    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case 419:
          data.getIntExtra("theme", 0);
          break;
      }
    }
  }

  /**
   * The order matters: the palette theme is applied before setContentView, and preferences and
   * intent extras are read before views are bound. bindViews and loadInitialState fill the
   * controls before createEventsProvider starts querying. Listeners are attached last, and billing
   * is initialized at the end.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (SdkVersion.supportsStatusBarColor()) {
      getWindow().setStatusBarColor(Color.BLACK);
    }
    premiumHelper = new PremiumHelper(this, this);
    AppUtils.applyPaletteTheme(CalendarListWidgetSettingsActivity.this);
    initCommonState();
    TypefaceUtils.applyWindowSettings(this);

    // Starting as cancelled means that leaving without pressing OK reports a failed configuration
    // to the widget host.
    setResult(Activity.RESULT_CANCELED);

    setTitle(R.string.widget_settings_title);
    setContentView(R.layout.list_widget_settings_activity_layout);

    premiumPurchased = CalendarUtils.isPremium(this);
    tablet = AppUtils.getBooleanResource(this, R.bool.tablet_config);
    readIntentExtras();
    initPrefs();

    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      finish();
    }

    requestCalendarPermissionIfNeeded();

    bindViews();
    loadInitialState();
    createEventsProvider();
    setupListeners();

    UpgradeHelper.initBilling(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    premiumHelper.release();
  }

  /**
   * Drops any pending blur start. When the activity is finishing, a widget added from the host
   * picker that was never configured has its id deleted. A widget opened from itself is instead
   * marked configured, so the next visit counts as an edit.
   */
  @Override
  public void onPause() {
    super.onPause();
    paused = true;
    if (handler != null) {
      try {
        handler.removeCallbacks(blurRunnable);
      } catch (Exception e) {
      }
    }
    if (isFinishing()) {
      String configuredKey = String.format("appwidget%d_configured", appWidgetId);
      boolean configured = prefs.getBoolean(configuredKey, false);
      if (!configured && !launchedFromWidget) {
        AppWidgetHost appWidgetHost = new AppWidgetHost(this, 1);
        appWidgetHost.deleteAppWidgetId(appWidgetId);
      } else if (launchedFromWidget && !configured) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(configuredKey, true);
        editor.commit();
      }
    }
  }

  /**
   * Code 100 with a grant reloads the event list and lets saveSettings broadcast an update. Code
   * 200 with a grant asks for the blur bitmap, which starts a task when none is cached.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    if (requestCode == 100 && grantResults != null &&
        grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      calendarPermissionGranted = true;
      refreshEvents();
    } else if (requestCode == 200 && grantResults != null &&
        grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      backgroundImage.setImageBitmap(getBlurBitmap());
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The purchase helper resumes before purchases are refreshed, and the paused flag is cleared
    // so blur results are accepted again.
    premiumHelper.resume();
    paused = false;
    UpgradeHelper.refreshPurchases(this);
  }

  @Override
  protected void onStart() {
    // Starts a timed "activity_session" analytics event that onStop ends.
    super.onStart();
    CalendarUtils.onActivityStarted(this);
    HashMap<String, String> params = CalendarUtils.newEventParams();
    params.put("type", "widget_settings_activity");
    TypefaceUtils.logTimedEvent("activity_session", params, true);
  }

  @Override
  protected void onStop() {
    super.onStop();
    TypefaceUtils.endTimedEvent("activity_session");
    CalendarUtils.onActivityStopped(this);
  }

  /**
   * Wires every control to settings and the preview. Theme changes, header picks, opacity and
   * header colors redraw at once. Date and title sizes only update their labels, which
   * saveSettings parses later. OK saves and finishes, and cancel finishes without saving.
   */
  protected void setupListeners() {
    themeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The null check skips selection events that arrive before loadSettingsFromPrefs has
        // created settings.
        if (settings != null) {
          settings.theme = position;

          // A locked theme can still be previewed; the upgrade dialog opens, and saveSettings
          // refuses to store it later.
          if (!isPremiumPurchased() && isPremiumTheme(settings.theme)) {
            UpgradeDialogHelper.show(CalendarListWidgetSettingsActivity.this, true, R.string.want_to_upgrade);
          }

          applyThemeSpecificViews(settings.theme);

          // Converts the percentage to 0 to 255. Example: 40% gives 10200 / 100 = 102, so the
          // preview draws at 255 − 102 = 153.
          int widgetAlpha = (int) Math.ceil((alphaSeekBar.getProgress() * 255) / 100);
          int bgAlpha = 255 - widgetAlpha;
          applyTheme(settings.theme, bgAlpha);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    headerSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position is passed as colorOrIndex; for theme 1 positions 0, 1 and 2 map to
        // the blue, green and pink headers, and the body image follows the header.
        settings.headerResource = headerResourceFor(position, settings.theme);

        widgetColors.headerResource = settings.headerResource;
        headerImage.setImageResource(settings.headerResource);

        if (widgetColors.headerResource == R.drawable.list_colorboard_green_header) {
          bodyImage.setImageResource(R.drawable.list_colorboard_green_body);
        } else if (widgetColors.headerResource == R.drawable.list_colorboard_pink_header) {
          bodyImage.setImageResource(R.drawable.list_colorboard_pink_body);
        } else {
          bodyImage.setImageResource(R.drawable.list_colorboard_blue_body);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    calendarsButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showCalendarSelector();
      }
    });

    typeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Changing the number of weeks widens or narrows the query window, so the events are
        // reloaded.
        refreshEvents();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    alphaSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        alphaValue.setText(Integer.toString(progress) + "%");

        if (settings != null) {
          // settings.alpha holds transparency from 0 to 255, while applyTheme takes opacity, hence
          // the subtraction.
          settings.alpha = (int) Math.ceil((alphaSeekBar.getProgress() * 255) / 100);
          int bgAlpha = 255 - settings.alpha;
          applyTheme(settings.theme, bgAlpha);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    dateSeekBar.setListener(new OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        dateSizeValue.setText(Integer.toString(progress));
      }
    });
    blurSeekBar.setListener(new OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Each change cancels the pending start and posts a new one, so a task only runs 500 ms
        // after the last change.
        blurValue.setText(Integer.toString(progress));
        handler.removeCallbacks(blurRunnable);
        handler.postDelayed(blurRunnable, 500);
      }
    });
    titleSeekBar.setListener(new OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        titleSizeValue.setText(Integer.toString(progress));
      }
    });
    dayOfWeekColorPanel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showColorPicker((ColorPanelView) v);
      }
    });
    dateColorPanel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showColorPicker((ColorPanelView) v);
      }
    });
    eventTitleColorPanel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showColorPicker((ColorPanelView) v);
      }
    });
    eventTimeColorPanel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showColorPicker((ColorPanelView) v);
      }
    });
    eventLocationColorPanel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showColorPicker((ColorPanelView) v);
      }
    });
    headerColorPanel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showHeaderColorDialog();
      }
    });
    // The switch states are read only in saveSettings, so these listeners do nothing.
    adjustColorCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      }
    });
    roundRectCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      }
    });

    if (upgradeButton != null) {
      upgradeButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          showUpgradePrompt();
        }
      });
    }

    okButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        saveSettings();
      }
    });
    cancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        closeWithoutSaving();
      }
    });
  }

  @Override
  public void onPremiumStatusChanged(boolean purchased) {
    // Only the flag and the upgrade button change here; unlocking widgets and themes happens in
    // onPremiumUnlocked.
    premiumPurchased = purchased;
    updateUpgradeVisibility();
  }

  @Override
  public void onPremiumResult(boolean purchased) {
    if (purchased) {
      onPremiumUnlocked();
    }
  }

  /**
   * An explicit intent to CalendarAppWidgetProvider with the app's update action and this widget's
   * id.
   */
  protected void broadcastWidgetUpdate() {
    Intent intent = new Intent();
    intent.setClass(this, CalendarAppWidgetProvider.class);
    intent.setAction(AppUtils.getWidgetUpdateAction(this));
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    sendBroadcast(intent);
  }

  /**
   * Blocks saving a locked theme without premium and shows the upgrade dialog. Otherwise it sets
   * RESULT_OK with the widget id, then copies every control's value into settings. Preferences are
   * written only when hasUnsavedChanges is true, and the activity always finishes after the gate.
   */
  public void saveSettings() {
    boolean hasPremium = isPremiumPurchased();
    boolean restricted = isRestrictedThemeSelected();

    if (!hasPremium && restricted) {
      UpgradeDialogHelper.show(this, true, R.string.want_to_upgrade);
      return;
    }

    Intent intent = new Intent();
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    setResult(Activity.RESULT_OK, intent);

    settings.typeIndex = typeSpinner.getSelectedItemPosition();
    // The same percentage-to-0-to-255 conversion used for the preview, so a 40% bar stores 102.
    settings.alpha = (int) Math.ceil((alphaSeekBar.getProgress() * 255) / 100);
    settings.headerResource = headerResourceForSelection(settings.theme);
    // The sizes and blur radius are taken from the value labels, which the seek bar listeners keep
    // in step with progress.
    settings.dateSize = Integer.parseInt(dateSizeValue.getText().toString());
    settings.titleSize = Integer.parseInt(titleSizeValue.getText().toString());
    settings.blur = Integer.parseInt(blurValue.getText().toString());
    // Unchosen colors are saved as Integer.MIN_VALUE, the marker loadSettingsFromPrefs reads as
    // never chosen.
    settings.dayOfWeekColor = dayOfWeekColorSet ? dayOfWeekColorPanel.getColor() : Integer.MIN_VALUE;
    settings.dateColor = dateColorSet ? dateColorPanel.getColor() : Integer.MIN_VALUE;
    settings.eventTitleColor = eventTitleColorSet ? eventTitleColorPanel.getColor() : Integer.MIN_VALUE;
    settings.eventTimeColor = eventTimeColorSet ? eventTimeColorPanel.getColor() : Integer.MIN_VALUE;
    settings.eventLocationColor = eventLocationColorSet ? eventLocationColorPanel.getColor() : Integer.MIN_VALUE;
    settings.startView = viewSpinner.getSelectedItemPosition();
    settings.adjustColor = adjustColorCheckbox.isChecked();
    settings.roundRects = roundRectCheckbox.isChecked();

    boolean dirty = hasUnsavedChanges();
    if (dirty) {
      String headerKey = String.format("appwidget%d_header_resource", appWidgetId);
      String typeKey = String.format("appwidget%d_type", appWidgetId);
      String alphaKey = String.format("appwidget%d_alpha", appWidgetId);
      String configuredKey = String.format("appwidget%d_configured", appWidgetId);
      String blurKey = String.format("appwidget%d_blur", appWidgetId);
      String dateSizeKey = String.format("appwidget%d_date_size", appWidgetId);
      String titleSizeKey = String.format("appwidget%d_title_size", appWidgetId);
      String themeKey = String.format("appwidget%d_theme", appWidgetId);
      String startViewKey = String.format("appwidget%d_start_view", appWidgetId);
      String dayOfWeekColorKey = String.format("appwidget%d_day_of_week_color", appWidgetId);
      String dateColorKey = String.format("appwidget%d_date_color", appWidgetId);
      String eventTitleColorKey = String.format("appwidget%d_event_title_color", appWidgetId);
      String eventTimeColorKey = String.format("appwidget%d_event_time_color", appWidgetId);
      String eventLocationColorKey = String.format("appwidget%d_event_location_color",
          appWidgetId);
      String dayTapActionKey = String.format("appwidget%d_event_day_tap_action", appWidgetId);
      String calendarsKey = String.format("appwidget%d_calendars_to_display", appWidgetId);
      String adjustColorKey = String.format("appwidget%d_adjust_color_and_brightness",
          appWidgetId);
      String roundRectsKey = String.format("appwidget%d_draw_with_rounded_rects", appWidgetId);

      SharedPreferences.Editor editor = prefs.edit();
      // Week widgets hide the type spinner, so their stored type is left as it is.
      if (!isWeekWidget) {
        editor.putInt(typeKey, settings.typeIndex);
      }
      editor.putInt(headerKey, settings.headerResource);
      editor.putInt(alphaKey, settings.alpha);
      editor.putInt(blurKey, settings.blur);
      editor.putInt(dayOfWeekColorKey, settings.dayOfWeekColor);
      editor.putInt(dateColorKey, settings.dateColor);
      editor.putInt(eventTitleColorKey, settings.eventTitleColor);
      editor.putInt(eventTimeColorKey, settings.eventTimeColor);
      editor.putInt(eventLocationColorKey, settings.eventLocationColor);
      editor.putInt(dayTapActionKey, settings.dayTapAction);
      editor.putString(calendarsKey, settings.calendarIds);
      editor.putBoolean(adjustColorKey, settings.adjustColor);
      editor.putBoolean(roundRectsKey, settings.roundRects);
      editor.putInt(dateSizeKey, settings.dateSize);
      editor.putInt(titleSizeKey, settings.titleSize);
      editor.putInt(themeKey, settings.theme);
      editor.putInt(startViewKey, settings.startView);
      // The configured flag is written with the settings, so onPause no longer deletes this widget
      // id.
      editor.putBoolean(configuredKey, true);

      editor.commit();

      trackThemeChange();

      broadcastWidgetUpdate();
    } else if (calendarPermissionGranted) {
      broadcastWidgetUpdate();
    }

    finish();
  }

  /**
   * A widget just added from the host always counts as changed, so its first save writes every key
   * and the configured flag.
   */
  private boolean hasUnsavedChanges() {
    if (!launchedFromWidget) {
      return true;
    }
    return !(settings.isSameAs(initialSettings));
  }

  public void closeWithoutSaving() {
    finish();
  }

  /**
   * Must run before any preference read in loadInitialState. It records that settings were opened
   * for this widget id and applies a stored default language, if any, to the activity's locale.
   */
  protected void initPrefs() {
    prefs = CalendarUtils.getPreferences(this);
    String widgetSettingsInitializedKey =
        String.format("appwidget%d_settings_initalized", appWidgetId);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(widgetSettingsInitializedKey, true);
    editor.commit();
    String defLanguage = prefs.getString("preferences_default_language", null);

    if (defLanguage != null) {
      CalendarUtils.setLocale(this, defLanguage);
    }
  }

  /**
   * Stores the new selection and reloads the preview; the value goes straight into the
   * "calendar_id in (...)" clause.
   */
  public void setVisibleCalendars(String value) {
    settings.calendarIds = value;
    refreshEvents();
  }

  /**
   * Header swatch callback for theme 0: the raw color is kept as the header value, as
   * headerResourceForSelection does, and the preview is redrawn with the current opacity.
   */
  @Override
  public void onColorSelected(int selectedColor) {
    settings.headerResource = selectedColor;
    headerColorPanel.setColor(selectedColor);
    widgetColors.headerResource = headerResourceFor(selectedColor, settings.theme);
    settings.alpha = (int) Math.ceil((alphaSeekBar.getProgress() * 255) / 100);
    int bgAlpha = 255 - settings.alpha;
    applyTheme(settings.theme, bgAlpha);
  }

  /**
   * Results are dropped while paused. Once cached, applyTheme's call to getBlurBitmap returns this
   * bitmap instead of starting another task.
   */
  @Override
  public void onBlurComplete(Bitmap b) {
    if (paused) {
      return;
    }
    blurBitmap = b;
    if (backgroundImage.getVisibility() == View.VISIBLE) {
      backgroundImage.setImageBitmap(b);
    }
    applyTheme(settings.theme, 255 - settings.alpha);
  }

  @Override
  public void onBlurCancelled() {
    premiumHelper.refreshState();
  }

  /**
   * Value holder for one widget's settings. Its 17 fields are copied one by one by clone and
   * compared one by one by isSameAs, so a new field must be added to both or changes to it would
   * be lost or never detected.
   */
  private class WidgetSettings {
    int theme;
    int typeIndex;
    int alpha;
    int dateSize;
    int titleSize;
    int blur;
    int headerResource;
    int startView;
    int dayTapAction;
    int dayOfWeekColor;
    int dateColor;
    int eventTitleColor;
    int eventTimeColor;
    int eventLocationColor;
    String calendarIds;
    boolean adjustColor = true;
    /**
     * Both defaults are overwritten by loadSettingsFromPrefs, which reads the stored switch states
     * with true as the fallback.
     */
    boolean roundRects = false;

    @Override
    public WidgetSettings clone() {
      WidgetSettings copy = new WidgetSettings();
      copy.theme = theme;
      copy.typeIndex = typeIndex;
      copy.alpha = alpha;
      copy.blur = blur;
      copy.dateSize = dateSize;
      copy.titleSize = titleSize;
      copy.headerResource = headerResource;
      copy.startView = startView;
      copy.dayOfWeekColor = dayOfWeekColor;
      copy.dateColor = dateColor;
      copy.eventTitleColor = eventTitleColor;
      copy.eventTimeColor = eventTimeColor;
      copy.eventLocationColor = eventLocationColor;
      copy.dayTapAction = dayTapAction;
      copy.calendarIds = calendarIds;
      copy.adjustColor = adjustColor;
      copy.roundRects = roundRects;
      return copy;
    }

    public boolean isSameAs(WidgetSettings other) {
      if (other.theme != theme) {
        return false;
      }
      if (other.typeIndex != typeIndex) {
        return false;
      }
      if (other.alpha != alpha) {
        return false;
      }
      if (other.blur != blur) {
        return false;
      }
      if (other.dateSize != dateSize) {
        return false;
      }
      if (other.titleSize != titleSize) {
        return false;
      }
      if (other.headerResource != headerResource) {
        return false;
      }
      if (other.startView != startView) {
        return false;
      }
      if (other.dayOfWeekColor != dayOfWeekColor) {
        return false;
      }
      if (other.dateColor != dateColor) {
        return false;
      }
      if (other.eventTitleColor != eventTitleColor) {
        return false;
      }
      if (other.eventTimeColor != eventTimeColor) {
        return false;
      }
      if (other.eventLocationColor != eventLocationColor) {
        return false;
      }
      if (other.dayTapAction != dayTapAction) {
        return false;
      }
      // TextUtils.equals treats two null lists as equal, so an unchanged "all visible calendars"
      // selection is not a change.
      if (!TextUtils.equals(other.calendarIds, calendarIds)) {
        return false;
      }
      if (other.adjustColor != adjustColor) {
        return false;
      }
      if (other.roundRects != roundRects) {
        return false;
      }

      return true;
    }
  }

  /**
   * Changes only the collapsed spinner view: without premium, any position above 0 shows item 0's
   * text, while the dropdown list still shows every label.
   */
  public class PremiumLockAdapter<T> extends ArrayAdapter<String> {
    public PremiumLockAdapter(Context context, int textViewResourceId,
                              String[] objects) {
      super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = super.getView(position, convertView, parent);

      if (!premiumPurchased && position > 0) {
        TextView textView = (TextView) v;
        textView.setText(getItem(0));
      }
      return v;
    }
  }

  /**
   * Adapter for the header color spinner. It clamps out-of-range positions to the last item and
   * inflates a plain view if the base class throws. Without premium, positions beyond
   * getFreeViewLimit show the label at the parent's tag position, clamped the same way, or item 0
   * when no tag is set.
   */
  public class RestrictedColorAdapter<T> extends ArrayAdapter<String> {
    private LayoutInflater inflater = null;
    private int layoutRes;

    public RestrictedColorAdapter(Context context, int textViewResourceId,
                                  String[] objects) {
      super(context, textViewResourceId, objects);
      this.layoutRes = textViewResourceId;
      this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (position > getCount() - 1) {
        position = getCount() - 1;
      }

      View v = convertView;
      try {
        v = super.getView(position, convertView, parent);
      } catch (Exception e) {
        if (convertView == null) {
          v = inflater.inflate(layoutRes, parent, false);
        }
      }

      if (!premiumPurchased && position > getFreeViewLimit()) {
        int pos = 0;
        if (parent != null && parent.getTag() != null) {
          pos = (Integer) parent.getTag();
        }
        if (pos > getCount() - 1) {
          pos = getCount() - 1;
        }

        TextView textView = (TextView) v;
        textView.setText(getItem(pos));
      }
      return v;
    }
  }

  /**
   * Highest color position free users may see in the header spinner: 4 for theme 0, 1 for themes 1
   * and 2, and 7 for the rest.
   */
  public int getFreeViewLimit() {
    if (settings.theme == 0) {
      return 4;
    }
    if (settings.theme == 2) {
      return 1;
    }
    if (settings.theme == 1) {
      return 1;
    }

    return 7;
  }

  /**
   * Loads instances for the preview through a CursorLoader, turns each result into a
   * WidgetEventCache, and builds row views for WidgetEventsAdapter. The cache and load counters
   * are static, so they are shared by every instance. The context must be this activity, because
   * the URI and selection are fetched from it by casting.
   */
  public static class WidgetEventsProvider implements OnLoadCompleteListener<Cursor> {
    static final String[] EVENT_PROJECTION = new String[]{
        Instances.ALL_DAY,
        Instances.BEGIN,
        Instances.END,
        Instances.TITLE,
        Instances.EVENT_LOCATION,
        Instances.EVENT_ID,
        Instances.START_DAY,
        Instances.END_DAY,
        Instances.DISPLAY_COLOR,
        Instances.SELF_ATTENDEE_STATUS
    };
    /**
     * Guards loadSequence, loadId and the cache rebuild, so a result is only accepted while its
     * load is still the newest one started.
     */
    private static Object cursorLock;
    /**
     * loadSequence rises with each started load and loadId keeps the value this provider is
     * waiting for, so results from superseded loads are ignored. refreshSequence numbers queued
     * reloads, so an older reload still waiting on the handler skips itself.
     */
    private static volatile int loadSequence = 0;
    private static final AtomicInteger refreshSequence = new AtomicInteger(0);
    private static WidgetEventCache cachedEvents;

    static {
      // Column 8 becomes the calendar color where per-event display color is not available,
      // keeping the projection indexes stable.
      if (!SdkVersion.hasDisplayColor()) {
        EVENT_PROJECTION[8] = Instances.CALENDAR_COLOR;
      }

      cursorLock = new Object();
    }

    private Context context;

    private CursorLoader loader;

    private int loadId = -1;

    private int widgetId;

    private final Handler handler = new Handler();
    /**
     * Selections are built on this single background thread; loader calls are posted back through
     * the handler to the thread that created the provider.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private int standardColor;
    private Resources resources;
    /**
     * These three colors start white; createEventView replaces white with the theme default and
     * writes the result back to these fields.
     */
    public int titleColor = 0xffffffff;
    public int timeColor = 0xffffffff;
    public int locationColor = 0xffffffff;
    public int themeIndex = 0;

    // Reloads the events when the time zone lookup reports a change.
    private final Runnable timeZoneUpdater = new Runnable() {
      @Override
      public void run() {
        if (CalendarUtils.hasCalendarPermission(context) && loader != null) {
          loader.forceLoad();
        }
      }
    };

    protected static WidgetEventCache buildEventCache(Context context, Cursor cursor, String tz) {
      WidgetEventCache cache = new WidgetEventCache(context, tz);
      cache.load(cursor, tz);
      return cache;
    }

    /**
     * Reads the widget id from the intent, defaulting to 0, and the standard item color. It starts
     * loading at once.
     */
    public WidgetEventsProvider(Context context, Intent intent) {
      this.context = context;
      this.resources = context.getResources();
      this.widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
      resources.getColor(R.color.appwidget_item_declined_color);
      standardColor = resources.getColor(R.color.appwidget_item_standard_color);
      loadEvents();
    }

    private Uri buildUri() {
      CalendarListWidgetSettingsActivity activity = (CalendarListWidgetSettingsActivity) this.context;
      return activity.buildInstancesUri();
    }

    /**
     * The reload does nothing if no loader exists or a newer reload was queued after it. Otherwise
     * it points the loader at a freshly computed window and selection, claims a new load id and
     * forces a load.
     */
    private Runnable createReloadRunnable(final String selection, final int sequence) {
      return new Runnable() {
        public void run() {
          if (loader == null || sequence < refreshSequence.get()) {
            return;
          }

          final Uri uri = buildUri();

          loader.setUri(uri);
          loader.setSelection(selection);

          synchronized (cursorLock) {
            loadId = ++loadSequence;
          }

          loader.forceLoad();
        }
      };
    }

    private String getSelection() {
      CalendarListWidgetSettingsActivity activity = (CalendarListWidgetSettingsActivity) this.context;
      return activity.getEventWhereClause();
    }

    /**
     * Text is only set for visible views; hidden views keep their old text.
     */
    static void setTextOrHide(TextView view, int newVisibility, String text) {
      view.setVisibility(newVisibility);
      if (newVisibility == View.VISIBLE) {
        view.setText(text);
      }
    }

    /**
     * Never below 1, so the list always has one row for the loading or no-events view.
     */
    public int getCount2() {
      if (cachedEvents == null) {
        return 1;
      }

      return Math.max(1, cachedEvents.rows.size());
    }

    /**
     * Day header rows use their day index as id. Event rows mix the event id and start time like a
     * 31-based hash, so repeats of one event get distinct ids. Example: event id 5 starting at 0
     * gives (1 × 31 + 5) × 31 + 0 = 1116.
     */
    public long getEventId(int position) {
      if (cachedEvents == null) {
        return 0;
      }

      if (cachedEvents.rows.isEmpty() || position >= getCount2()) {
        return 0;
      }

      WidgetEventCache.EventRow row = cachedEvents.rows.get(position);

      if (row.type == 0) {
        return row.index;
      }

      WidgetEventCache.EventItem item = cachedEvents.events.get(row.index);

      long eventId = item.eventId;
      long startTime = item.startMillis;

      long hash = 1;
      hash = hash * 31 + (int) (eventId ^ (eventId >>> 32));
      hash = hash * 31 + (int) (startTime ^ (startTime >>> 32));

      return hash;
    }

    /**
     * Always inflates a new view and ignores convertView. A null cache shows the loading layout
     * and an empty cache the no-events layout. Row type 0 is a day header and every other row is
     * an event, with a color chip and texts colored by response status and theme.
     */
    public View createEventView(int position, View convertView, ViewGroup parent) {
      if (position < 0 || position >= getCount2()) {
        return null;
      }

      WidgetEventCache cache = cachedEvents;
      Context context = this.context;

      if (cache == null) {
        convertView = LayoutInflater.from(context).inflate(R.layout.appwidget_loading,
            parent, false);
        return convertView;
      }

      if (cache.events.isEmpty() || cache.rows.isEmpty()) {
        convertView = LayoutInflater.from(context).inflate(R.layout.appwidget_no_events,
            parent, false);
        return convertView;
      }

      WidgetEventCache.EventRow row = cache.rows.get(position);

      LayoutInflater inflater = LayoutInflater.from(context);

      if (row.type == 0) {
        convertView = inflater.inflate(R.layout.appwidget_day, parent, false);
        WidgetEventCache.DayItem item = cache.days.get(row.index);

        TextView dayView = (TextView) (convertView.findViewById(R.id.date));
        setTextOrHide(dayView, View.VISIBLE, item.dateText);
      } else {
        WidgetEventCache.EventItem item = cache.events.get(row.index);

        if (item.allDay) {
          convertView = inflater.inflate(R.layout.widget_item, parent, false);
        } else {
          convertView = inflater.inflate(R.layout.widget_item, parent, false);
        }

        TextView when = (TextView) convertView.findViewById(R.id.when);
        TextView where = (TextView) convertView.findViewById(R.id.where);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        ImageView chip = (ImageView) convertView.findViewById(R.id.agenda_item_color);

        int responseStatus = item.selfStatus;
        int displayColor = TypefaceUtils.toDisplayColor(item.displayColor);
        long nowMillis = System.currentTimeMillis();

        setTextOrHide(when, item.whenVisible, item.whenText);
        setTextOrHide(where, item.whereVisible, item.whereText);
        setTextOrHide(title, item.titleVisible, item.titleText);
        chip.setVisibility(View.VISIBLE);

        // Themes 1, 2 and 6 are dark: white stays white there, while other themes replace white
        // with the standard item color.
        boolean darkTheme = (themeIndex == 1 || themeIndex == 2 || themeIndex == 6);
        int defaultColor = 0xffffffff;

        if (!darkTheme) {
          defaultColor = standardColor;
        }

        chip.setVisibility(View.VISIBLE);
        // The chip background shows whether the user still has to answer an invitation. Declined
        // events get a color passed through adjustedColor, while other events use the calendar
        // color as is.
        if (!item.allDay) {
          if (responseStatus == Attendees.ATTENDEE_STATUS_DECLINED) {
            chip.setImageResource(R.drawable.widget_chip_responded_bg);
            chip.setColorFilter(TypefaceUtils.adjustedColor(displayColor));
          } else {
            if (responseStatus == Attendees.ATTENDEE_STATUS_INVITED) {
              chip.setImageResource(R.drawable.widget_chip_not_responded_bg);
            } else {
              chip.setImageResource(R.drawable.widget_chip_responded_bg);
            }
            chip.setColorFilter(displayColor);
          }
        } else {
          if (responseStatus == Attendees.ATTENDEE_STATUS_INVITED) {
            chip.setImageResource(R.drawable.widget_chip_not_responded_bg);
          } else {
            chip.setImageResource(R.drawable.widget_chip_responded_bg);
          }

          if (responseStatus == Attendees.ATTENDEE_STATUS_DECLINED) {
            chip.setColorFilter(TypefaceUtils.adjustedColor(displayColor));
          } else {
            chip.setColorFilter(displayColor);
          }
        }

        // White text, or the standard color on a dark theme, is replaced by the theme default
        // before use. Because the fields themselves are overwritten, later rows and refreshes see
        // the replaced value. Declined events also pass each color through adjustedColor.
        if (responseStatus == Attendees.ATTENDEE_STATUS_DECLINED) {
          if (titleColor == 0xffffffff || darkTheme && titleColor == standardColor) {
            titleColor = defaultColor;
          }
          title.setTextColor(TypefaceUtils.adjustedColor(titleColor));

          if (timeColor == 0xffffffff || darkTheme && timeColor == standardColor) {
            timeColor = defaultColor;
          }
          when.setTextColor(TypefaceUtils.adjustedColor(timeColor));

          if (locationColor == 0xffffffff || darkTheme && locationColor == standardColor) {
            locationColor = defaultColor;
          }
          where.setTextColor(TypefaceUtils.adjustedColor(locationColor));
        } else {
          if (titleColor == 0xffffffff || darkTheme && titleColor == standardColor) {
            titleColor = defaultColor;
          }
          title.setTextColor(titleColor);

          if (timeColor == 0xffffffff || darkTheme && timeColor == standardColor) {
            timeColor = defaultColor;
          }
          when.setTextColor(timeColor);

          if (locationColor == 0xffffffff || darkTheme && locationColor == standardColor) {
            locationColor = defaultColor;
          }
          where.setTextColor(locationColor);
        }

        long startTime = item.startMillis;
        long endTime = item.endMillis;

        if (item.allDay) {
          String timezone = CalendarUtils.getTimeZone(context, null);

          Time time = new Time();
          TypefaceUtils.setTimeWithZone(time, startTime, timezone);
          TypefaceUtils.setTimeWithZone(time, endTime, timezone);
        }
      }

      return convertView;
    }

    /**
     * Tells the adapter how many view types to expect.
     */
    public int getViewTypes() {
      return 5;
    }

    public boolean hasStableEventIds() {
      return true;
    }

    /**
     * Does nothing without calendar permission, so no loader exists until a later scheduleReload.
     * It sorts by start day and minute, then end, throttles updates to one per 500 ms, and claims
     * a load id before registering and starting.
     */
    public void startLoading(String selection) {
      if (!CalendarUtils.hasCalendarPermission(context)) {
        return;
      }

      final Uri uri = buildUri();

      loader = new CursorLoader(context, uri, EVENT_PROJECTION,
          selection, null, "startDay ASC, startMinute ASC, endDay ASC, endMinute");
      loader.setUpdateThrottle(500);

      synchronized (cursorLock) {
        loadId = ++loadSequence;
      }

      loader.registerListener(widgetId, this);
      loader.startLoading();
    }

    /**
     * Does nothing without calendar permission; the selection is computed on the executor thread.
     * With no loader yet, for example after permission was granted later, a new one is started
     * with widget id -1. Otherwise a numbered reload is queued so only the newest one runs.
     */
    public void scheduleReload() {
      if (!CalendarUtils.hasCalendarPermission(context)) {
        return;
      }

      executor.submit(new Runnable() {
        public void run() {
          final String selection = getSelection();

          if (loader == null) {
            widgetId = -1;

            handler.post(new Runnable() {
              public void run() {
                startLoading(selection);
              }
            });
          } else {
            int sequence = refreshSequence.incrementAndGet();
            handler.post(createReloadRunnable(selection, sequence));
          }
        }
      });
    }

    public void loadEvents() {
      final String selection = getSelection();

      startLoading(selection);
    }

    /**
     * Null results are ignored. Closed cursors are logged and stale loads (loadId not equal to
     * loadSequence) are dropped. An accepted cursor is copied into a MatrixCursor, turned into the
     * shared cache, and both cursors are closed even if building fails. The activity then gets a
     * new adapter.
     */
    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
      if (cursor == null) {
        return;
      }

      synchronized (cursorLock) {
        if (cursor.isClosed()) {
          Log.wtf("CalendarWidget", "Got a closed cursor from onLoadComplete");
          return;
        } else if (loadId != loadSequence) {
          return;
        }

        long now = System.currentTimeMillis();

        String tz = CalendarUtils.getTimeZone(context, timeZoneUpdater);
        final MatrixCursor eventsCursor = AppUtils.copyCursor(cursor);

        try {
          cachedEvents = buildEventCache(context, eventsCursor, tz);
        } finally {
          if (eventsCursor != null) {
            eventsCursor.close();
          }

          if (cursor != null) {
            cursor.close();
          }
        }

        CalendarListWidgetSettingsActivity activity = (CalendarListWidgetSettingsActivity) this.context;
        activity.setupEventsAdapter();
      }
    }
  }

  /**
   * Thin adapter that hands counts, ids, views and view types to the activity's eventsProvider; it
   * is only created from the provider's load callback, so the provider already exists.
   */
  public class WidgetEventsAdapter extends ArrayAdapter {
    public WidgetEventsAdapter(Context context, int textViewResourceId) {
      super(context, textViewResourceId);
    }

    @Override
    public int getCount() {
      return eventsProvider.getCount2();
    }

    @Override
    public long getItemId(int position) {
      return eventsProvider.getEventId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return eventsProvider.createEventView(position, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
      return eventsProvider.getViewTypes();
    }

    @Override
    public boolean hasStableIds() {
      return eventsProvider.hasStableEventIds();
    }
  }

}
