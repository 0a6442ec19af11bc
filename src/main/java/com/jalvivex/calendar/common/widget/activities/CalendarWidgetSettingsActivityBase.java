/*
 * Runs the settings screen for one home-screen calendar widget and keeps a live preview of it.
 * onCreate reads the widget id from the intent, binds the views and calls initSettingsUi. That
 * loads the stored WidgetSettings into savedSettings, fills the controls, clones them into
 * currentSettings, creates the MonthView renderer and starts a CursorLoader over calendar
 * instances. Listeners then edit currentSettings and call updateWidget; the first full draw waits
 * until both the settings and the measured root size exist. On OK, saveAndClose copies the control
 * states back, persists through WidgetPrefs when something changed and broadcasts a widget update.
 */
package com.jalvivex.calendar.common.widget.activities;

import afzkl.development.colorpickerview.view.ColorPanelView;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.tabs.TabLayout;
import com.jalvivex.calendar.common.R;
import app.widget2.WallpaperBlurTask;
import com.jalvivex.calendar.common.WidgetDrawView;
import app.widget2.WidgetPrefs;
import com.jalvivex.calendar.common.debug.DebugFlags;
import app.calendar.event.EventRecord;
import app.theme.CalendarHelper;
import app.calendar.WidgetSettings;
import com.android.calendar.CalendarUtils;
import app.theme.ThemeColors;
import app.recurrence2.DeviceUtils;
import app.theme.DensityHelper;
import app.theme.AppUtils;
import app.calendar2.DateHelper;
import com.jalvivex.calendar.common.utils.ValueSelector;
import calendar.view.MonthView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The activity implements the loader, blur, permission, time-picker and dialog callbacks itself,
 * so it passes itself as the listener everywhere. Subclasses hook in through the protected hooks
 * with empty bodies, such as onConfigureMore, showUpgradeDialog, showUpgradeMessage and
 * onUpgradeClicked.
 */
public class CalendarWidgetSettingsActivityBase
  extends AppCompatActivity
  implements LoaderManager.LoaderCallbacks<Cursor>, WallpaperBlurTask.BlurListener, EasyPermissions.PermissionCallbacks, TimePickerDialog.OnTimeSetListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener
{
  private static String labelText = "\ud638\ucd9c";
  /**
   * Shared by all instances, so each activity gets its own loaderId; starting from 0, the first
   * instance gets 1 from incrementAndGet.
   */
  private static AtomicInteger instanceCounter = new AtomicInteger();
  protected TextView headerRadiusValue;
  protected TextView blurValue;
  private TimePickerDialog timePicker;
  protected TextView alphaValue;
  protected SeekBar headerSeekBar;
  protected SeekBar blurSeekBar;
  protected SeekBar dateSeekBar;
  protected TextView dateSizeValue;
  protected SwitchCompat startHourCheckbox;
  private TabLayout tabLayout;
  protected SeekBar titleSeekBar;
  private FrameLayout generalTab;
  protected ColorPanelView defaultBackgroundColorPanel;
  private FrameLayout themeTab;
  protected ColorPanelView defaultLabelColorPanel;
  private FrameLayout advancedTab;
  protected AppCompatSpinner themeSpinner;
  protected ColorPanelView defaultDateColorPanel;
  protected AppCompatSpinner colorSchemeSpinner;
  protected ColorPanelView headerTextColorPanel;
  private String visibilityNoneLabel;
  protected LinearLayout useLtrGroup;
  protected ColorPanelView dayOfWeekTextColorPanel;
  protected LinearLayout useLtrArrowsGroup;
  protected ColorPanelView dayOfWeekBgColorPanel;
  protected LinearLayout defaultBackgroundColorGroup;
  protected ColorPanelView weekNumberTextColorPanel;
  protected LinearLayout blurContainer;
  protected ColorPanelView weekNumberBgColorPanel;
  protected LinearLayout headerRadiusContainer;
  protected ColorPanelView primaryMonthColorPanel;
  private CursorLoader calendarLoader;
  protected LinearLayout headerColorPanelGroup;
  protected ColorPanelView secondaryMonthColorPanel;
  protected LinearLayout colorSchemesGroup;
  protected ColorPanelView weekdayColorPanel;
  protected LinearLayout dayLabelsBgColorGroup;
  protected ColorPanelView saturdayColorPanel;
  private Uri instancesUri;
  protected LinearLayout weekNumberBgColorGroup;
  protected ColorPanelView sundayColorPanel;
  protected LinearLayout primaryMonthColorGroup;
  protected ColorPanelView holidayColorPanel;
  private StringBuilder dateBuilder;
  protected LinearLayout secondaryMonthColorGroup;
  protected ColorPanelView alldayColorPanel;
  private Formatter dateFormatter;
  protected ColorPanelView headerColorPanel;
  protected ColorPanelView nonAlldayColorPanel;
  protected AppCompatButton calendarsToDisplayButton;
  protected TextView titleSizeValue;
  protected AppCompatButton addHolidaysCalendarButton;
  protected SwitchCompat adjustColorCheckbox;
  protected LinearLayout headerSpinnerGroup;
  protected SwitchCompat drawRoundRectCheckbox;
  protected LinearLayout typeGroup;
  protected SwitchCompat drawNonAlldayEventAsRectCheckbox;
  protected AppCompatSpinner typeSpinner;
  protected SwitchCompat highlightMultiweekEventsCheckbox;
  protected AppCompatSpinner todayHighlightSpinner;
  protected SwitchCompat useArrowEdgeCheckbox;
  protected ColorPanelView todayColorPanel;
  protected ImageButton okButton;
  protected LinearLayout todayHighlightColorGroup;
  protected ImageButton cancelButton;
  protected LinearLayout eventDurationUtcGroup;
  protected View upgradeButtonDivider;
  protected SwitchCompat utcCheckbox;
  protected AppCompatButton upgradeButton;
  protected AppCompatSpinner headerSpinner;
  protected LinearLayout widgetSizeTrackingGroup;
  protected AppCompatSpinner durationSpinner;
  protected AppCompatSpinner widgetSizeSpinner;
  protected AppCompatSpinner weekStartSpinner;
  protected AppCompatSpinner wordwrapSpinner;
  protected SwitchCompat useLtrCheckbox;
  protected SwitchCompat useLtrArrowCheckbox;
  protected SwitchCompat showWeekNumberCheckbox;
  protected SwitchCompat showLunarDateCheckbox;
  protected SwitchCompat useDoubleHeaderCheckbox;
  protected SwitchCompat fadeSideMonthsCheckbox;
  protected SwitchCompat showVerticalLineCheckbox;
  protected SwitchCompat showSaturdayCheckbox;
  protected String providerClassName;
  protected SwitchCompat showSundayCheckbox;
  protected SwitchCompat hideDeclinedEventsCheckbox;
  /**
   * Root layout width in pixels, set once by the global layout listener in bindViews; like
   * widgetHeight it stays 0 until then, which keeps drawWidget and previewUpdater from doing
   * anything.
   */
  private int widgetWidth;
  protected AppCompatSpinner tapSpinner;
  protected ArrayList<Integer> durationValues;
  protected AppCompatSpinner emptyCellTapSpinner;
  protected ArrayList<String> durationLabels;
  protected AppCompatSeekBar alphaSeekBar;
  /**
   * Stays -1 until readIntentExtras or bindViews reads the intent extra. Every per-widget
   * preference key is built from it, for example id 42 gives appwidget42_type and 42.startTime.
   */
  protected int appWidgetId = -1;
  /**
   * Subclasses can clear this so updateDurationVisibility leaves the UTC group as it is.
   */
  protected boolean durationGroupEnabled = true;
  /**
   * Captured once in onCreate and used by buildTitle and formatDateRange; getStartTime,
   * getInstancesUri and updateWidget ask CalendarUtils again on each call.
   */
  private String timeZone = null;
  private int widgetHeight = 0;
  private RelativeLayout rootLayout = null;
  private TextView titleView = null;
  private ImageView todayIcon = null;
  private ImageView settingIcon = null;
  private ImageView bgImage = null;
  private ImageView skinImage = null;
  private ImageView nextIcon = null;
  private ImageView prevIcon = null;
  private ImageView headerBgImage = null;
  private WidgetDrawView widgetDrawView = null;
  private MonthView widgetRenderer = null;
  /**
   * Set when calendar permission is granted or the colour scheme changes, so saveAndClose still
   * broadcasts an update when the stored settings compare equal.
   */
  private boolean needsRefresh = false;
  /**
   * Comes from the launchedFromWidget extra. It decides whether unchanged settings skip saving and
   * what onPause does with a widget that is not yet marked configured.
   */
  private boolean launchedFromWidget = false;
  private String[] themeNames = null;
  private String[] colorSchemeNames = null;
  private String[] todayHighlightNames = null;
  private String[] weekStartLabels = null;
  private String[] themeColorNames = null;
  private String[] widgetSizeLabels = null;
  private String[] tapActionNames = null;
  private String[] emptyCellTapNames = null;
  private String[] wordwrapLabels = null;
  /**
   * Filled first in onCreate, because showPermissionsNotice and every per-widget key lookup read
   * it.
   */
  protected SharedPreferences prefs = null;
  /**
   * Raises the date and title seek bar limits from 22 to 32 in setupSeekBarRanges.
   */
  protected boolean tabletConfig = false;
  /**
   * Settings as stored when the screen opened. loadSettingsToViews fills the controls from it, and
   * settingsChanged compares against it.
   */
  protected WidgetSettings savedSettings = null;
  /**
   * Working copy cloned from savedSettings. The renderer holds this same object, so an edit here
   * shows on the next updateWidget without being copied anywhere.
   */
  protected WidgetSettings currentSettings = null;
  private boolean isWeekView = false;
  /**
   * layoutDone records that the root has been measured, and initialized guards initializeWidget.
   * Whichever of the layout listener and initSettingsUi finishes second runs the first full draw,
   * and it runs once.
   */
  private boolean layoutDone = false;
  private boolean initialized = false;
  /**
   * Requested with code 200; the matching branch of onRequestPermissionsResult then loads the
   * wallpaper bitmap.
   */
  final String[] readStoragePermissions = { "android.permission.READ_EXTERNAL_STORAGE" };
  /**
   * Requested together with code 100. ensurePermissions counts them as granted only when both
   * checks pass.
   */
  final String[] calendarPermissions = { "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR" };
  private String[] typeLabels = null;
  /**
   * Maps spinner position to start-day value. formatDateRange subtracts 1 and compares the result
   * with Time.weekDay, where Sunday is 0, so 1 is Sunday, 2 is Monday and 7 is Saturday.
   */
  final int[] weekStartValues = { 2, 7, 1 };
  /**
   * Set in onPause and cleared in onResume; while it is set, the loader restart and the blur
   * callback return without doing anything.
   */
  private boolean paused = false;
  /**
   * Last list read from the cursor, or null when the query returned no rows.
   */
  private List<EventRecord> calendarEntries = null;
  /**
   * Blurred wallpaper cached by onBlurred; getBackgroundBitmap returns it, or starts the task that
   * will fill it.
   */
  private Bitmap backgroundBitmap = null;
  /**
   * Unique per activity instance through instanceCounter; initLoader and restartLoader both use
   * it.
   */
  final int loaderId = instanceCounter.incrementAndGet();
  /**
   * Created in onCreate. scheduleLoaderRefresh posts to it, so it must not be called before
   * onCreate.
   */
  private Handler handler = null;
  // Restarts the instances loader so the preview picks up changed filters
  private final Runnable loaderRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      // Locks the runnable itself. onLoadFinished and onCreateLoader synchronize on
      // loaderRunnable, the same object, so a restart and the reading of results do not
      // interleave.
      synchronized (this)
      {
        // There is nothing to restart until startLoader or the permission result has created the
        // loader.
        if (calendarLoader == null) {
          return;
        }
        if (!paused) {
          try
          {
            // Permission can be revoked while the screen is open, so it is checked again; any
            // exception from the loader manager is swallowed.
            if (CalendarUtils.hasCalendarPermission(CalendarWidgetSettingsActivityBase.this))
            {
              LoaderManager loaderManager = getSupportLoaderManager();
              // restartLoader drops the old loader and calls onCreateLoader again, which rebuilds
              // the URI and selection from the current calendarsToDisplay and hideDeclinedEvents.
              loaderManager.restartLoader(loaderId, null, CalendarWidgetSettingsActivityBase.this);
            }
          }
          catch (Exception localException) {}
        }
      }
    }
  };
  /**
   * Debounces blur changes. The blur seek bar removes previewUpdater and posts it again with a 500
   * ms delay, so a drag starts a single blur task once the user pauses.
   */
  final Handler delayHandler = new Handler();
  Runnable previewUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      // Waits until the layout listener has measured the root, because the blur task is built from
      // these two sizes.
      if ((widgetWidth > 0) && (widgetHeight > 0)) {
        startPreviewTask();
      }
    }
  };
  /**
   * Blur task in flight; startPreviewTask cancels it before starting a newer one, so an older
   * radius does not overwrite a newer one.
   */
  private WallpaperBlurTask previewTask = null;
  
  /**
   * Themes 1 and 2 choose a colour variant from headerSpinner, so its adapter must be filled
   * before updatePreviewImage selects an entry in it.
   */
  private void refreshThemeColors()
  {
    int i = currentSettings.theme;
    if ((i == 1) || (i == 2)) {
      setupThemeColorSpinner();
    }
  }
  
  /**
   * Theme 0 shows a tinted header image with an adjustable corner radius, themes 1 to 6 show a
   * full background image, and 7 and 8 add the skin overlay above the wallpaper bitmap. Any other
   * value leaves visibility unchanged.
   */
  private void updateImageVisibility(int paramInt)
  {
    switch (paramInt)
    {
    default: 
      break;
    case 0: 
      headerBgImage.setVisibility(View.VISIBLE);
      headerRadiusContainer.setVisibility(View.VISIBLE);
      headerSeekBar.setVisibility(View.VISIBLE);
      bgImage.setVisibility(View.GONE);
      skinImage.setVisibility(View.GONE);
      break;
    case 1: 
    case 2: 
    case 3: 
    case 4: 
    case 5: 
    case 6: 
      bgImage.setVisibility(View.VISIBLE);
      headerBgImage.setVisibility(View.GONE);
      headerRadiusContainer.setVisibility(View.GONE);
      headerSeekBar.setVisibility(View.GONE);
      skinImage.setVisibility(View.GONE);
      break;
    case 7: 
    case 8: 
      bgImage.setVisibility(View.VISIBLE);
      skinImage.setVisibility(View.VISIBLE);
      headerBgImage.setVisibility(View.GONE);
      headerRadiusContainer.setVisibility(View.GONE);
      headerSeekBar.setVisibility(View.GONE);
    }
  }
  
  /**
   * Blur applies only to themes 7 and above, the ones drawn over the wallpaper bitmap.
   */
  private void updateBlurVisibility(int paramInt)
  {
    if (paramInt >= 7)
    {
      blurContainer.setVisibility(View.VISIBLE);
      blurSeekBar.setVisibility(View.VISIBLE);
    }
    else
    {
      blurContainer.setVisibility(View.GONE);
      blurSeekBar.setVisibility(View.GONE);
    }
  }
  
  /**
   * Chooses between the CalendarContract URI and the older provider path in
   * getInstancesContentUri, and between the visible and selected columns in
   * buildCalendarSelection.
   */
  public static boolean supportsNewCalendarApi()
  {
    return Build.VERSION.SDK_INT >= 15;
  }
  
  /**
   * Only theme 0 offers the single colour that showColorPicker spreads over all background panels.
   */
  private void updateDefaultBackgroundGroup(int paramInt)
  {
    if (paramInt == 0) {
      defaultBackgroundColorGroup.setVisibility(View.VISIBLE);
    } else {
      defaultBackgroundColorGroup.setVisibility(View.GONE);
    }
  }
  
  /**
   * The scheme spinner and the per-area background colours apply only to theme 0; every theme
   * above 0 hides them.
   */
  private void updateCalendarGroupVisibility(int paramInt)
  {
    if (paramInt > 0)
    {
      colorSchemesGroup.setVisibility(View.GONE);
      dayLabelsBgColorGroup.setVisibility(View.GONE);
      weekNumberBgColorGroup.setVisibility(View.GONE);
      primaryMonthColorGroup.setVisibility(View.GONE);
      secondaryMonthColorGroup.setVisibility(View.GONE);
    }
    else
    {
      colorSchemesGroup.setVisibility(View.VISIBLE);
      dayLabelsBgColorGroup.setVisibility(View.VISIBLE);
      weekNumberBgColorGroup.setVisibility(View.VISIBLE);
      primaryMonthColorGroup.setVisibility(View.VISIBLE);
      secondaryMonthColorGroup.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Theme 0 picks the header colour freely, themes 1 and 2 pick one of the colour variants from a
   * spinner, and the other themes offer neither.
   */
  private void updateHeaderSpinnerVisibility(int paramInt)
  {
    if (paramInt == 0)
    {
      headerColorPanelGroup.setVisibility(View.VISIBLE);
      headerSpinnerGroup.setVisibility(View.GONE);
    }
    else if ((paramInt == 1) || (paramInt == 2))
    {
      headerSpinnerGroup.setVisibility(View.VISIBLE);
      headerColorPanelGroup.setVisibility(View.GONE);
    }
    else
    {
      headerSpinnerGroup.setVisibility(View.GONE);
      headerColorPanelGroup.setVisibility(View.GONE);
    }
  }
  
  private void refreshRenderer(int paramInt)
  {
    // MonthView keeps nothing drawn between passes: the next updateWidget draws with the new style.
  }
  
  /**
   * Hides the colour choice when the highlight type is 0; the todayHighlightSpinner listener
   * applies the same rule when it changes.
   */
  private void updateTodayHighlightGroup()
  {
    if (currentSettings.todayHighlightType > 0) {
      todayHighlightColorGroup.setVisibility(View.VISIBLE);
    } else {
      todayHighlightColorGroup.setVisibility(View.GONE);
    }
  }
  
  /**
   * A first configuration, not launched from the widget, always counts as changed so saveAndClose
   * persists it; otherwise it compares with the settings loaded at start.
   */
  private boolean settingsChanged()
  {
    if (!launchedFromWidget) {
      return true;
    }
    return !currentSettings.isSameAs(savedSettings);
  }
  
  /**
   * Sets renderer padding and alpha per theme so the cells line up with each background image;
   * paddings are given in dp and converted for the device. Values above 8 leave the renderer as it
   * is.
   */
  private void applyBackgroundStyle()
  {
    switch (currentSettings.theme)
    {
    default: 
      break;
    case 8: 
      widgetRenderer.setLeftPadding(0);
      widgetRenderer.setBottomPadding(DensityHelper.dpToPx(this, 1));
      break;
    case 7: 
      widgetRenderer.setLeftPadding(0);
      widgetRenderer.setBottomPadding(DensityHelper.dpToPx(this, 1));
      break;
    case 6: 
      widgetRenderer.setLeftPadding(0);
      widgetRenderer.setBottomPadding(DensityHelper.dpToPx(this, 7));
      widgetRenderer.setAlpha(255);
      break;
    case 5: 
      widgetRenderer.setLeftPadding(0);
      widgetRenderer.setBottomPadding(DensityHelper.dpToPx(this, 6));
      widgetRenderer.setAlpha(255);
      break;
    case 4: 
      widgetRenderer.setLeftPadding(DensityHelper.dpToPxPrecise(this, 2.8D));
      widgetRenderer.setBottomPadding(DensityHelper.dpToPx(this, 4));
      widgetRenderer.setAlpha(127);
      break;
    case 3: 
      widgetRenderer.setLeftPadding(DensityHelper.dpToPx(this, 3));
      widgetRenderer.setBottomPadding(DensityHelper.dpToPx(this, 4));
      widgetRenderer.setAlpha(127);
      break;
    case 2: 
      widgetRenderer.setLeftPadding(0);
      widgetRenderer.setBottomPadding(DensityHelper.dpToPx(this, 3));
      widgetRenderer.setAlpha(127);
      break;
    case 1: 
      widgetRenderer.setLeftPadding(0);
      widgetRenderer.setAlpha(255);
      widgetRenderer.setAlpha(127);
      break;
    case 0: 
      widgetRenderer.setLeftPadding(0);
      widgetRenderer.setAlpha(255);
    }
    refreshRenderer(currentSettings.theme);
  }
  
  /**
   * Arrow edges depend on both rounded rectangles and multi-week highlighting; the switch is
   * disabled unless both are on, but its checked state is kept.
   */
  private void updateArrowEdgeEnabled(WidgetSettings paramWidgetSettings)
  {
    if ((paramWidgetSettings.drawWithRoundedRects) && (paramWidgetSettings.highlightMultiweekEvents)) {
      useArrowEdgeCheckbox.setEnabled(true);
    } else {
      useArrowEdgeCheckbox.setEnabled(false);
    }
  }
  
  /**
   * Boxes a resource int array into a growable list; setupDurationSpinner appends to the result.
   */
  public static ArrayList<Integer> intListFromArray(Resources paramResources, int paramInt)
  {
    int[] arrayOfInt = paramResources.getIntArray(paramInt);
    int length = arrayOfInt.length;
    ArrayList<Integer> localArrayList = new ArrayList<>(length);
    for (int i = 0; i < length; i++) {
      localArrayList.add(Integer.valueOf(arrayOfInt[i]));
    }
    return localArrayList;
  }
  
  /**
   * Recomputes every theme-dependent group from currentSettings.theme; called on the first draw
   * and on each theme change.
   */
  private void updateVisibilities()
  {
    updateCalendarGroupVisibility(currentSettings.theme);
    updateHeaderSpinnerVisibility(currentSettings.theme);
    updateBlurVisibility(currentSettings.theme);
    updateImageVisibility(currentSettings.theme);
    updateDefaultBackgroundGroup(currentSettings.theme);
    updateTodayHighlightGroup();
  }
  
  /**
   * Arrays.asList is fixed-size, so it is copied into an ArrayList that setupDurationSpinner can
   * append the custom label to.
   */
  public static ArrayList<String> stringListFromArray(Resources paramResources, int paramInt)
  {
    return new ArrayList<>(Arrays.asList(paramResources.getStringArray(paramInt)));
  }
  
  /**
   * Turns the picker result into minutes, for example 1 h 30 min gives 90, and moves the spinner
   * to that value's index. The tag is updated as well, so onDismiss reselects the new entry rather
   * than the old one.
   */
  private void setDurationFromTime(int paramInt1, int paramInt2)
  {
    paramInt1 = paramInt1 * 60 + paramInt2;
    currentSettings.eventDuration = paramInt1;
    paramInt1 = findDurationIndex(paramInt1);
    durationSpinner.setSelection(paramInt1);
    durationSpinner.setTag(Integer.valueOf(paramInt1));
    updateDurationVisibility(currentSettings);
  }
  
  /**
   * Tints the header icons and title with the header text colour; the header background carries
   * the header colour only in theme 0.
   */
  private void applyColorFilters()
  {
    if (currentSettings.theme == 0) {
      headerBgImage.setColorFilter(currentSettings.headerColor);
    }
    nextIcon.setColorFilter(currentSettings.headerTextColor);
    prevIcon.setColorFilter(currentSettings.headerTextColor);
    todayIcon.setColorFilter(currentSettings.headerTextColor);
    settingIcon.setColorFilter(currentSettings.headerTextColor);
    titleView.setTextColor(currentSettings.headerTextColor);
  }
  
  /**
   * Returns null rather than an empty list when the cursor is null or has no rows. Otherwise it
   * adds one EventRecord per row, in the order onCreateLoader asked for: begin ascending, end
   * descending, then title.
   */
  private List<EventRecord> readCalendarEntries(Cursor paramCursor)
  {
    if ((paramCursor == null) || (!paramCursor.moveToFirst())) {
      return null;
    }
    List<EventRecord> localArrayList = new ArrayList<>();
    paramCursor.moveToFirst();
    do
    {
      EventRecord localEvent = new EventRecord();
      CalendarHelper.readInstanceFields(localEvent, this, paramCursor);
      localArrayList.add(localEvent);
    } while (paramCursor.moveToNext());
    return localArrayList;
  }
  
  /**
   * Header and background panels are refreshed only for theme 0, which is the only theme that
   * shows them; the text and weekday colours are updated for every theme.
   */
  private void applyColorPanels(int paramInt)
  {
    if (paramInt == 0) {
      headerColorPanel.setColor(currentSettings.headerColor);
    }
    headerTextColorPanel.setColor(currentSettings.headerTextColor);
    dayOfWeekTextColorPanel.setColor(currentSettings.dayOfWeekTextColor);
    weekNumberTextColorPanel.setColor(currentSettings.weekNumberColor);
    if (paramInt == 0)
    {
      dayOfWeekBgColorPanel.setColor(currentSettings.dayOfWeekBackgroundColor);
      weekNumberBgColorPanel.setColor(currentSettings.weekNumberBackgroundColor);
      primaryMonthColorPanel.setColor(currentSettings.primaryMonthBackgroundColor);
      secondaryMonthColorPanel.setColor(currentSettings.secondaryMonthBackgroundColor);
    }
    weekdayColorPanel.setColor(currentSettings.weekdayColor);
    saturdayColorPanel.setColor(currentSettings.saturdayColor);
  }
  
  private void updatePreviewImage()
  {
    // Alpha is stored as transparency, so image opacity is 255 minus it; for example a stored 127
    // gives 128. The spinner selections below come from savedSettings.
    int i = 255 - currentSettings.alpha;
    refreshColors();
    int j = currentSettings.theme;
    if (j == 0)
    {
      headerBgImage.setAlpha(i);
      j = savedSettings.scheme;
      colorSchemeSpinner.setTag(Integer.valueOf(j));
      colorSchemeSpinner.setSelection(j);
    }
    else if ((j != 1) && (j != 2))
    {
      updateSkinImage(j);
      bgImage.setAlpha(i);
    }
    else
    {
      j = getThemeIndex(savedSettings.theme, savedSettings.headerResource);
      headerSpinner.setTag(Integer.valueOf(j));
      headerSpinner.setSelection(j);
      bgImage.setImageResource(getThemeDrawable(j));
    }
  }
  
  /**
   * First full preview setup, reached once both the layout size and the settings exist.
   * Visibilities and renderer style are set before updateWidget so the first draw already uses
   * them.
   */
  private void initializeWidget()
  {
    DebugFlags.isEnabled();
    updateVisibilities();
    applyBackgroundStyle();
    checkStoragePermissionForTheme();
    refreshThemeColors();
    updatePreviewImage();
    updateWidget();
  }
  
  /**
   * Without calendar permission no loader exists; onRequestPermissionsResult creates it later when
   * code 100 is granted.
   */
  private void startLoader()
  {
    if (CalendarUtils.hasCalendarPermission(this)) {
      this.calendarLoader = ((CursorLoader)getSupportLoaderManager().initLoader(this.loaderId, null, this));
    }
  }
  
  private void refreshColors()
  {
    applyColorPanels(savedSettings.theme);
    applyColorFilters();
  }
  
  /**
   * The renderer shares currentSettings by reference. Text sizes default to dimension resources,
   * but a stored per-widget value in sp overrides them; for example appwidget42_title_size of 12
   * at scaled density 2.0 gives 24 px.
   */
  private void setupRenderer()
  {
    this.widgetRenderer = new MonthView();
    this.widgetRenderer.settings = this.currentSettings;
    this.widgetRenderer.setIgnoreLayoutDirection(this.savedSettings.useLtr);
    this.widgetRenderer.colorAlpha = (255 - this.savedSettings.alpha);
    Resources localResources = getResources();
    float scaledDensity = localResources.getDisplayMetrics().scaledDensity;
    String str = String.format("appwidget%d_title_size", this.appWidgetId);
    float f1 = localResources.getDimensionPixelSize(R.dimen.calendar_content_size);
    int i = this.prefs.getInt(str, -1);
    if (i != -1) {
      f1 = i * scaledDensity;
    }
    this.widgetRenderer.eventTextSize = f1;
    this.widgetRenderer.textSize = localResources.getDimensionPixelSize(R.dimen.calendar_date_size);
    str = String.format("appwidget%d_date_size", this.appWidgetId);
    i = this.prefs.getInt(str, -1);
    if (i != -1) {
      this.widgetRenderer.textSize = (i * scaledDensity);
    }
    this.widgetDrawView.setCoordinator(this.widgetRenderer);
  }
  
  /**
   * Returns null before setupRenderer has run. Otherwise it computes the range the preview shows,
   * walks back to the first day of that week to compare month and year with the range end, and
   * picks one set of formatting flags by default, another when the months differ and another when
   * the years differ.
   */
  private String formatDateRange(Time paramTime, StringBuilder paramStringBuilder, Formatter paramFormatter, int paramInt)
  {
    if (this.widgetRenderer == null) {
      return null;
    }
    int i = this.currentSettings.startDayOfWeek;
    long l2 = getRangeStart(paramTime.toMillis(true), i, paramInt);
    long l1 = getRangeEnd(l2);
    paramTime = new Time(this.timeZone);
    paramTime.set(l2);
    paramTime.second = 0;
    paramTime.minute = 0;
    paramTime.hour = 0;
    // Time.weekDay counts Sunday as 0. With start day 2 (Monday), a Wednesday (3) goes back 3 - 1
    // = 2 days; a Sunday gives -1, which wraps to 6 and lands on the previous Monday.
    paramInt = paramTime.weekDay - (i - 1);
    if (paramInt != 0)
    {
      i = paramInt;
      if (paramInt < 0) {
        i = paramInt + 7;
      }
      paramTime.monthDay -= i;
      paramTime.normalize(true);
    }
    Time localTime = new Time(this.timeZone);
    localTime.set(l1);
    i = 24;
    // The adjusted start only feeds these month and year comparisons; the text itself is built
    // from the range start l2 and end l1.
    if (paramTime.month != localTime.month) {
      i = 65560;
    }
    paramInt = i;
    if (paramTime.year != localTime.year) {
      paramInt = 524312;
    }
    // The formatter writes into this builder, so it is cleared first to keep earlier text from
    // piling up.
    paramStringBuilder.setLength(0);
    return DateUtils.formatDateRange(this, paramFormatter, l2, l1, paramInt, this.timeZone).toString();
  }
  
  /**
   * hideDeclinedEvents is honoured only once the renderer exists; before that, every event of the
   * chosen calendars is selected.
   */
  private String getCalendarFilter(int paramInt)
  {
    boolean bool;
    if (this.widgetRenderer != null) {
      bool = this.currentSettings.hideDeclinedEvents;
    } else {
      bool = false;
    }
    return buildCalendarSelection(bool, this.currentSettings.calendarsToDisplay);
  }
  
  /**
   * A null id list selects visible calendars, or selected ones before API 15. With hide declined
   * on and ids "3,5", the API 15 result is calendar_id in (3,5) and selfAttendeeStatus !=2.
   */
  private static String buildCalendarSelection(boolean paramBoolean, String paramString)
  {
    StringBuilder localStringBuilder = new StringBuilder();
    if (paramBoolean) {
      if (supportsNewCalendarApi())
      {
        if (paramString == null) {
          localStringBuilder.append("visible = 1 and ");
        } else {
          localStringBuilder.append("calendar_id in (" + paramString + ") and ");
        }
        localStringBuilder.append("selfAttendeeStatus");
        localStringBuilder.append(" !=");
        localStringBuilder.append(2);
      }
      else
      {
        if (paramString == null) {
          localStringBuilder.append("selected = 1 and ");
        } else {
          localStringBuilder.append("calendar_id in (" + paramString + ") and ");
        }
        localStringBuilder.append("selfAttendeeStatus");
        localStringBuilder.append(" !=");
        localStringBuilder.append("2");
      }
    }
    else if (supportsNewCalendarApi())
    {
      if (paramString == null) {
        localStringBuilder.append("visible = 1");
      } else {
        localStringBuilder.append("calendar_id in (" + paramString + ")");
      }
    }
    else
    {
      if (paramString == null) {
        localStringBuilder.append("selected = 1");
      } else {
        localStringBuilder.append("calendar_id in (" + paramString + ")");
      }
    }
    return localStringBuilder.toString();
  }
  
  /**
   * Code 200 pairs with the storage branch of onRequestPermissionsResult.
   */
  private void requestStoragePermission()
  {
    ActivityCompat.requestPermissions(this, this.readStoragePermissions, 200);
  }
  
  /**
   * Themes 7 and 8 draw over the wallpaper, so switching to them asks for storage permission when
   * it is not yet held.
   */
  private void checkStoragePermissionForTheme()
  {
    int i = this.currentSettings.theme;
    if (((i == 7) || (i == 8)) && (!hasStoragePermission())) {
      requestStoragePermission();
    }
  }
  
  /**
   * Returns null when the manager has no info for appWidgetId; bindViews then treats the widget as
   * not a week view.
   */
  private String getProviderClassName()
  {
    AppWidgetProviderInfo localAppWidgetProviderInfo = AppWidgetManager.getInstance(this).getAppWidgetInfo(this.appWidgetId);
    if (localAppWidgetProviderInfo != null) {
      return localAppWidgetProviderInfo.provider.getClassName();
    }
    return null;
  }
  
  /**
   * Appends the range start and end in milliseconds as two path segments of the instances URI,
   * covering getWeekCount weeks from the start of the range.
   */
  private Uri getInstancesUri()
  {
    String str = CalendarUtils.getTimeZone(this, null);
    Time localTime = new Time(str);
    long l1 = getStartTime();
    localTime.set(l1);
    l1 = getRangeStart(l1, this.currentSettings.startDayOfWeek, this.appWidgetId);
    long l2 = getRangeEnd(l1);
    return Uri.withAppendedPath(getInstancesContentUri(), Long.toString(l1) + "/" + l2);
  }
  
  /**
   * Skipped until the layout size is known. The grid height excludes the header: 48 dp with a
   * double-line header, 32 dp otherwise. For example a 600 px root at density 2 with a single-line
   * header leaves 536 px.
   */
  private void drawWidget(Context paramContext, MonthView paramWidgetRenderer, Time paramTime, int paramInt)
  {
    int i = this.widgetWidth;
    if (i > 0)
    {
      int j = this.widgetHeight;
      if (j > 0)
      {
        int height = j - DensityHelper.dpToPx(paramContext, this.useDoubleHeaderCheckbox.isChecked() ? 48 : 32);
        int weekStart = this.currentSettings.startDayOfWeek;
        long l = getRangeStart(paramTime.toMillis(false), weekStart, paramInt);
        paramWidgetRenderer.init(paramContext, i, height, paramTime.toMillis(false), l, getWeekCount(), paramInt);
        this.widgetDrawView.renderToBitmap();
      }
    }
  }
  
  /**
   * Central redraw that every settings listener ends in. It recomputes the start time each time,
   * so a stored start time is honoured.
   */
  private void updateWidget()
  {
    DebugFlags.isEnabled();
    Time localTime = new Time(CalendarUtils.getTimeZone(this, null));
    localTime.set(getStartTime());
    drawWidget(this, this.widgetRenderer, localTime, this.appWidgetId);
  }
  
  /**
   * Returns null while the blur runs; onBlurred later caches the result and sets it on bgImage
   * when that is visible.
   */
  private Bitmap getBackgroundBitmap()
  {
    if (this.backgroundBitmap != null) {
      return this.backgroundBitmap;
    }
    startPreviewTask();
    return null;
  }
  
  /**
   * Derives ten colours from the scheme index through ThemeColors. Saturday copies the weekday
   * colour, so a scheme never gives Saturday its own colour.
   */
  private void applyColorScheme()
  {
    currentSettings.headerColor = ThemeColors.getAccentColor(currentSettings.scheme);
    currentSettings.dayOfWeekTextColor = ThemeColors.getTextShade(currentSettings.scheme);
    currentSettings.dayOfWeekBackgroundColor = ThemeColors.getShadeColor(currentSettings.scheme);
    currentSettings.weekNumberColor = ThemeColors.getLightShade(currentSettings.scheme);
    currentSettings.weekNumberBackgroundColor = ThemeColors.getDarkShade(currentSettings.scheme);
    currentSettings.weekdayColor = ThemeColors.getIconShade(currentSettings.scheme);
    currentSettings.saturdayColor = currentSettings.weekdayColor;
    currentSettings.primaryMonthBackgroundColor = ThemeColors.getTintColor(currentSettings.scheme);
    currentSettings.secondaryMonthBackgroundColor = ThemeColors.getIndicatorColor(currentSettings.scheme);
    currentSettings.headerTextColor = ThemeColors.getContrastValue(currentSettings.scheme);
    applyColorPanels(currentSettings.theme);
    applyColorFilters();
  }
  
  /**
   * Picks text colours for each theme's artwork: -1 is opaque white and -16777216 opaque black in
   * ARGB. Theme 0 instead resets to scheme 0, derives everything from it and returns before the
   * shared tail.
   */
  private void resetColorsForTheme()
  {
    switch (currentSettings.theme)
    {
    default: 
      break;
    case 8: 
      currentSettings.headerTextColor = -1;
      currentSettings.dayOfWeekTextColor = -16777216;
      currentSettings.weekNumberColor = -1;
      currentSettings.weekdayColor = -1;
      currentSettings.saturdayColor = -1;
      break;
    case 7: 
      currentSettings.headerTextColor = -16777216;
      currentSettings.dayOfWeekTextColor = -1;
      currentSettings.weekNumberColor = -16777216;
      currentSettings.weekdayColor = -16777216;
      currentSettings.saturdayColor = -16777216;
      break;
    case 6: 
      currentSettings.headerTextColor = -16777216;
      currentSettings.dayOfWeekTextColor = -1;
      currentSettings.weekNumberColor = -16777216;
      currentSettings.weekdayColor = -16777216;
      currentSettings.saturdayColor = -16777216;
      break;
    case 5: 
      currentSettings.headerTextColor = -16777216;
      currentSettings.dayOfWeekTextColor = -16777216;
      currentSettings.weekNumberColor = -16777216;
      currentSettings.weekdayColor = -16777216;
      currentSettings.saturdayColor = -16777216;
      break;
    case 4: 
      currentSettings.headerTextColor = -16777216;
      currentSettings.dayOfWeekTextColor = -1;
      currentSettings.weekNumberColor = -16777216;
      currentSettings.weekdayColor = -16777216;
      currentSettings.saturdayColor = -16777216;
      break;
    case 3: 
    case 2: 
      currentSettings.headerTextColor = -1;
      currentSettings.dayOfWeekTextColor = -1;
      currentSettings.weekNumberColor = -1;
      currentSettings.weekdayColor = -1;
      currentSettings.saturdayColor = -1;
      break;
    case 1: 
      currentSettings.headerTextColor = -16777216;
      currentSettings.dayOfWeekTextColor = -16777216;
      currentSettings.dayOfWeekBackgroundColor = -1;
      currentSettings.weekNumberColor = -16777216;
      currentSettings.weekNumberBackgroundColor = -1;
      currentSettings.weekdayColor = -16777216;
      currentSettings.saturdayColor = -16777216;
      break;
    case 0: 
      currentSettings.scheme = 0;
      colorSchemeSpinner.setTag(Integer.valueOf(0));
      colorSchemeSpinner.setSelection(currentSettings.scheme);
      applyColorScheme();
      return;
    }
    // For any theme other than 0, the header and all background colour fields become white (-1).
    currentSettings.headerColor = -1;
    currentSettings.dayOfWeekBackgroundColor = -1;
    currentSettings.weekNumberBackgroundColor = -1;
    currentSettings.primaryMonthBackgroundColor = -1;
    currentSettings.secondaryMonthBackgroundColor = -1;
    applyColorFilters();
  }
  
  /**
   * Each image theme has a single-line and a double-line variant to match the header height, and
   * opacity is again 255 minus the stored alpha. Themes 1 and 2 fall back to the blue variant.
   */
  private void updateBackgroundImage()
  {
    int i = 255 - currentSettings.alpha;
    switch (currentSettings.theme)
    {
    default: 
      break;
    case 8: 
      bgImage.setImageBitmap(getBackgroundBitmap());
      if (currentSettings.useDoubleLineHeader) {
        skinImage.setImageResource(R.drawable.translucent_dark_double_line);
      } else {
        skinImage.setImageResource(R.drawable.translucent_dark);
      }
      bgImage.setAlpha(i);
      skinImage.setAlpha(i);
      break;
    case 7: 
      bgImage.setImageBitmap(getBackgroundBitmap());
      if (currentSettings.useDoubleLineHeader) {
        skinImage.setImageResource(R.drawable.translucent_double_line);
      } else {
        skinImage.setImageResource(R.drawable.translucent);
      }
      bgImage.setAlpha(i);
      skinImage.setAlpha(i);
      break;
    case 6: 
      if (currentSettings.useDoubleLineHeader) {
        bgImage.setImageResource(R.drawable.classic_double_line);
      } else {
        bgImage.setImageResource(R.drawable.classic);
      }
      bgImage.setAlpha(i);
      break;
    case 5: 
      if (currentSettings.useDoubleLineHeader) {
        bgImage.setImageResource(R.drawable.modern_double_line);
      } else {
        bgImage.setImageResource(R.drawable.modern);
      }
      bgImage.setAlpha(i);
      break;
    case 4: 
      if (currentSettings.useDoubleLineHeader) {
        bgImage.setImageResource(R.drawable.brightness_double_line);
      } else {
        bgImage.setImageResource(R.drawable.brightness);
      }
      bgImage.setAlpha(i);
      break;
    case 3: 
      if (currentSettings.useDoubleLineHeader) {
        bgImage.setImageResource(R.drawable.darkness_double_line);
      } else {
        bgImage.setImageResource(R.drawable.darkness);
      }
      bgImage.setAlpha(i);
      break;
    case 2: 
    case 1: 
      applyDefaultBackground(currentSettings.theme);
      bgImage.setAlpha(i);
      break;
    case 0: 
      headerBgImage.setAlpha(i);
    }
  }
  
  /**
   * Maps a header spinner position to theme 1 or 2 artwork: 0 blue, 1 green, 2 pink, anything else
   * blue. Returns -1 for every other theme.
   */
  private int getThemeDrawable(int paramInt)
  {
    int i = currentSettings.theme;
    if (i != 1)
    {
      if (i != 2) {
        return -1;
      }
      if (paramInt == 0)
      {
        if (currentSettings.useDoubleLineHeader) {
          return R.drawable.whiteframe_blue_double_line;
        }
        return R.drawable.whiteframe_blue;
      }
      if (paramInt == 1)
      {
        if (currentSettings.useDoubleLineHeader) {
          return R.drawable.whiteframe_green_double_line;
        }
        return R.drawable.whiteframe_green;
      }
      if (paramInt == 2)
      {
        if (currentSettings.useDoubleLineHeader) {
          return R.drawable.whiteframe_pink_double_line;
        }
        return R.drawable.whiteframe_pink;
      }
      if (currentSettings.useDoubleLineHeader) {
        return R.drawable.whiteframe_blue_double_line;
      }
      return R.drawable.whiteframe_blue;
    }
    if (paramInt == 0)
    {
      if (currentSettings.useDoubleLineHeader) {
        return R.drawable.colorboard_blue_double_line;
      }
      return R.drawable.colorboard_blue;
    }
    if (paramInt == 1)
    {
      if (currentSettings.useDoubleLineHeader) {
        return R.drawable.colorboard_green_double_line;
      }
      return R.drawable.colorboard_green;
    }
    if (paramInt == 2)
    {
      if (currentSettings.useDoubleLineHeader) {
        return R.drawable.colorboard_pink_double_line;
      }
      return R.drawable.colorboard_pink;
    }
    if (currentSettings.useDoubleLineHeader) {
      return R.drawable.colorboard_blue_double_line;
    }
    return R.drawable.colorboard_blue;
  }
  
  private long getStartTime()
  {
    String str = CalendarUtils.getTimeZone(this, null);
    Time localTime = new Time(str);
    // The key is the widget id plus ".startTime", for example 42.startTime. A value of -1 means
    // nothing was stored, and the preview starts from now.
    long l2 = this.prefs.getLong(Integer.toString(this.appWidgetId) + ".startTime", -1L);
    if (l2 == -1L) {
      localTime.setToNow();
    } else {
      localTime.set(l2);
    }
    return localTime.toMillis(false);
  }
  
  /**
   * Releases before API 15 use the provider path spelled out below.
   */
  @TargetApi(14)
  private Uri getInstancesContentUri()
  {
    if (supportsNewCalendarApi()) {
      return CalendarContract.Instances.CONTENT_URI;
    }
    return Uri.parse("content://com.android.calendar/instances/when");
  }
  
  /**
   * Does nothing without storage permission. The blur radius is the seek bar value with a floor of
   * 5, so 3 becomes 5 and 20 stays 20.
   */
  private void startPreviewTask()
  {
    if (!hasStoragePermission()) {
      return;
    }
    if (this.previewTask != null) {
      this.previewTask.cancel(true);
    }
    this.previewTask = new WallpaperBlurTask(this, this.bgImage, this, this.widgetWidth, this.widgetHeight);
    int i = this.blurSeekBar.getProgress();
    int j = i;
    if (i < 5) {
      j = 5;
    }
    this.previewTask.setBlurRadius(j);
    this.previewTask.execute(new String[0]);
  }
  
  /**
   * Refills the colour spinner and sets it back to position 0, with the tag set first so its
   * listener sees no change. It then shows the blue artwork for theme 1 or, otherwise, theme 2.
   */
  private void applyDefaultBackground(int paramInt)
  {
    setupThemeColorSpinner();
    headerSpinner.setTag(Integer.valueOf(0));
    headerSpinner.setSelection(0);
    if (paramInt == 1)
    {
      if (currentSettings.useDoubleLineHeader) {
        bgImage.setImageResource(R.drawable.colorboard_blue_double_line);
      } else {
        bgImage.setImageResource(R.drawable.colorboard_blue);
      }
    }
    else if (currentSettings.useDoubleLineHeader) {
      bgImage.setImageResource(R.drawable.whiteframe_blue_double_line);
    } else {
      bgImage.setImageResource(R.drawable.whiteframe_blue);
    }
  }
  
  private boolean hasStoragePermission()
  {
    return CalendarUtils.hasStoragePermission(this);
  }
  
  /**
   * ensurePermissions returns true when it had to ask, so the picker opens only on a later tap
   * once permission is held.
   */
  private void onAddHolidaysClicked()
  {
    if (ensurePermissions()) {
      return;
    }
    openHolidaysPicker();
  }
  
  /**
   * An explicit size is stored when the key holds anything other than -1; saveAndClose resets both
   * size keys to -1.
   */
  private boolean hasExplicitWidth()
  {
    return this.prefs.getInt(String.format("appwidget%d_explicit_width", this.appWidgetId), -1) != -1;
  }
  
  /**
   * Either a purchase or the per-widget reward flag unlocks the premium options.
   */
  protected boolean isPremium()
  {
    if (AppUtils.isPurchased(this)) {
      return true;
    }
    return isRewardAdsQualified();
  }
  
  protected boolean isRewardAdsQualified()
  {
    return this.prefs.getBoolean(String.format("appwidget%d_reward_ads_qualified", this.appWidgetId), false);
  }
  
  /**
   * Rebuilds the preview header for a single-line or double-line layout and swaps in the matching
   * background artwork. The second flag asks for an immediate redraw; loadSettingsToViews passes
   * false because it runs before setupRenderer creates the renderer.
   */
  protected void updateHeaderLayout(boolean paramBoolean1, boolean paramBoolean2)
  {
    ConstraintLayout localConstraintLayout = (ConstraintLayout)findViewById(R.id.widget_header);
    // 48 dp tall with a double-line header and 32 dp otherwise, the same offset drawWidget
    // subtracts.
    int j = DensityHelper.dpToPx(this, paramBoolean1 ? 48 : 32);
    localConstraintLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, j));
    int i = 14;
    if (paramBoolean1) {
      i = 20;
    }
    // 8 and 0 are View.GONE and View.VISIBLE, so the double-line header hides the settings and
    // today icons.
    if (paramBoolean1) {
      j = 8;
    } else {
      j = 0;
    }
    int k = DensityHelper.dpToPx(this, 8);
    ConstraintSet localConstraintSet = new ConstraintSet();
    localConstraintSet.clone(localConstraintLayout);
    // 6 and 7 are ConstraintSet START and END. Double-line pins the title to the start, next to
    // the end and prev beside next, 8 dp apart; single-line spans the title across the header with
    // prev and next on either side.
    if (paramBoolean1)
    {
      localConstraintSet.clear(R.id.title, 7);
      localConstraintSet.clear(R.id.next, 6);
      localConstraintSet.connect(R.id.title, 6, R.id.widget_header, 6, k);
      localConstraintSet.connect(R.id.next, 7, R.id.widget_header, 7, k);
      localConstraintSet.connect(R.id.prev, 7, R.id.next, 6, k);
    }
    else
    {
      localConstraintSet.clear(R.id.next, 7);
      localConstraintSet.connect(R.id.title, 6, R.id.widget_header, 6, 0);
      localConstraintSet.connect(R.id.title, 7, R.id.widget_header, 7, 0);
      localConstraintSet.connect(R.id.prev, 7, R.id.title, 6, 0);
      localConstraintSet.connect(R.id.next, 6, R.id.title, 7, 0);
    }
    localConstraintSet.applyTo(localConstraintLayout);
    // Unit 2 is sp; typeface style 0 is normal and 1 is bold.
    titleView.setTextSize(2, i);
    if (paramBoolean1) {
      titleView.setTypeface(null, 0);
    } else {
      titleView.setTypeface(null, 1);
    }
    settingIcon.setVisibility(j);
    todayIcon.setVisibility(j);
    int m = getBackgroundResource(currentSettings.theme);
    if (m != -1) {
      bgImage.setImageResource(m);
    } else {
      updateSkinImage(currentSettings.theme);
    }
    if (paramBoolean2) {
      updateWidget();
    }
  }
  
  /**
   * 1440 minutes is 24 hours; the UTC switch is shown only for that duration.
   */
  protected void updateDurationVisibility(WidgetSettings paramWidgetSettings)
  {
    if (durationGroupEnabled)
    {
      if (paramWidgetSettings.eventDuration == 1440) {
        eventDurationUtcGroup.setVisibility(View.VISIBLE);
      } else {
        eventDurationUtcGroup.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Waits 100 ms before loaderRunnable restarts the loader.
   */
  public void scheduleLoaderRefresh()
  {
    handler.postDelayed(loaderRunnable, 100L);
  }
  
  public void setUpgradeHidden(boolean paramBoolean)
  {
    if (paramBoolean)
    {
      upgradeButton.setVisibility(View.GONE);
      upgradeButtonDivider.setVisibility(View.GONE);
    }
    else
    {
      upgradeButton.setVisibility(View.VISIBLE);
      upgradeButtonDivider.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Users without premium who chose any premium option get the upgrade message and stay on the
   * screen. Otherwise the controls are copied into currentSettings, and one of three paths decides
   * whether to persist the settings or only broadcast an update.
   */
  public void saveAndClose()
  {
    boolean bool1 = isPremium();
    boolean bool2 = needsUpgrade();
    if ((!bool1) && (bool2))
    {
      showUpgradeMessage(this, true, R.string.want_to_upgrade_before_finish);
      return;
    }
    // Read first, because it decides both the explicit-size reset and whether the screen finishes.
    int i = widgetSizeSpinner.getSelectedItemPosition();
    Intent localIntent = new Intent();
    localIntent.putExtra("appWidgetId", this.appWidgetId);
    // -1 is RESULT_OK, and the appWidgetId extra tells the widget host which widget was
    // configured.
    setResult(-1, localIntent);
    currentSettings.useLtr = useLtrCheckbox.isChecked();
    currentSettings.useLtrArrows = useLtrArrowCheckbox.isChecked();
    currentSettings.type = typeSpinner.getSelectedItemPosition();
    currentSettings.scheme = colorSchemeSpinner.getSelectedItemPosition();
    currentSettings.headerRadius = headerSeekBar.getProgress();
    // Percent to alpha with integer arithmetic: 50 gives 12750 / 100 = 127.
    currentSettings.alpha = ((int)Math.ceil(alphaSeekBar.getProgress() * 255 / 100));
    currentSettings.showWeekNumber = showWeekNumberCheckbox.isChecked();
    currentSettings.showLunarDate = showLunarDateCheckbox.isChecked();
    currentSettings.showVerticalLine = showVerticalLineCheckbox.isChecked();
    currentSettings.hideDeclinedEvents = hideDeclinedEventsCheckbox.isChecked();
    WidgetSettings localWidgetSettings = currentSettings;
    localWidgetSettings.headerResource = getBackgroundResource(localWidgetSettings.theme);
    // These labels are written only with Integer.toString, by loadSettingsToViews and the seek bar
    // listeners, so they parse as integers.
    currentSettings.dateSize = Integer.parseInt(dateSizeValue.getText().toString());
    currentSettings.titleSize = Integer.parseInt(titleSizeValue.getText().toString());
    currentSettings.blur = Integer.parseInt(blurValue.getText().toString());
    currentSettings.eventDayTapAction = tapSpinner.getSelectedItemPosition();
    currentSettings.emptyDayTapAction = emptyCellTapSpinner.getSelectedItemPosition();
    currentSettings.showEventStartHour = startHourCheckbox.isChecked() ? 1 : 0;
    // Maps the spinner position back to a start-day value, for example position 1 gives 7.
    currentSettings.startDayOfWeek = weekStartValues[weekStartSpinner.getSelectedItemPosition()];
    currentSettings.weekdayColor = weekdayColorPanel.getColor();
    currentSettings.saturdayColor = saturdayColorPanel.getColor();
    currentSettings.sundayColor = sundayColorPanel.getColor();
    if (holidayColorPanel != null) {
      currentSettings.holidayColor = holidayColorPanel.getColor();
    }
    currentSettings.adjustAlldayTextColor = adjustColorCheckbox.isChecked();
    currentSettings.drawWithRoundedRects = drawRoundRectCheckbox.isChecked();
    currentSettings.drawNonalldayEventsWithRects = drawNonAlldayEventAsRectCheckbox.isChecked();
    currentSettings.passTimeWithUtc = utcCheckbox.isChecked();
    currentSettings.todayHighlightType = todayHighlightSpinner.getSelectedItemPosition();
    currentSettings.todayHighlightColor = todayColorPanel.getColor();
    currentSettings.fadeSideMonths = fadeSideMonthsCheckbox.isChecked();
    currentSettings.highlightMultiweekEvents = highlightMultiweekEventsCheckbox.isChecked();
    // Changed settings are saved and broadcast. Otherwise, choosing the first size option while an
    // explicit size is stored clears that size, and failing that a pending needsRefresh still
    // sends a broadcast.
    if (settingsChanged())
    {
      WidgetPrefs.saveMonthConfig(this, currentSettings, this.prefs, this.appWidgetId, this.isWeekView, i);
      sendWidgetUpdateBroadcast();
    }
    else if ((i == 0) && (hasExplicitWidth()))
    {
      // Both explicit dimensions go back to -1, so hasExplicitWidth returns false afterwards.
      String str1 = String.format("appwidget%d_explicit_width", this.appWidgetId);
      String str2 = String.format("appwidget%d_explicit_height", this.appWidgetId);
      SharedPreferences.Editor localEditor = this.prefs.edit();
      localEditor.putInt(str1, -1);
      localEditor.putInt(str2, -1);
      localEditor.commit();
      sendWidgetUpdateBroadcast();
    }
    else if (this.needsRefresh)
    {
      sendWidgetUpdateBroadcast();
    }
    // Position 1 hands over to onConfigureMore, which subclasses implement; any other position
    // closes the screen.
    if (i == 1) {
      onConfigureMore();
    } else {
      finish();
    }
  }
  
  /**
   * Pushes savedSettings into every control, with spinner tags set before selections so their
   * listeners ignore the first callbacks. It then clones the working copy, lays out the header,
   * builds the renderer and starts the loader, in that order.
   */
  protected void loadSettingsToViews()
  {
    useLtrCheckbox.setChecked(this.savedSettings.useLtr);
    if (this.savedSettings.useLtr)
    {
      if (DeviceUtils.supportsRtl())
      {
        // 0 is the left-to-right layout direction. Forcing it makes the preview ignore a
        // right-to-left locale, so the separate arrows option is hidden.
        rootLayout.setLayoutDirection(0);
        useLtrArrowsGroup.setVisibility(View.GONE);
      }
    }
    else if ((DeviceUtils.supportsRtl()) && (getResources().getConfiguration().getLayoutDirection() == 1))
    {
      useLtrArrowsGroup.setVisibility(View.VISIBLE);
      useLtrArrowCheckbox.setChecked(this.savedSettings.useLtrArrows);
      if (this.savedSettings.useLtrArrows) {
        findViewById(R.id.widget_header).setLayoutDirection(0);
      }
    }
    showSaturdayCheckbox.setChecked(this.savedSettings.showSaturday);
    showSundayCheckbox.setChecked(this.savedSettings.showSunday);
    // The tag is set before the selection so the spinner's first onItemSelected matches the tag
    // and is ignored.
    themeSpinner.setTag(Integer.valueOf(this.savedSettings.theme));
    themeSpinner.setSelection(this.savedSettings.theme);
    colorSchemeSpinner.setTag(Integer.valueOf(this.savedSettings.scheme));
    colorSchemeSpinner.setSelection(this.savedSettings.scheme);
    headerSpinner.setTag(Integer.valueOf(getThemeIndex(this.savedSettings.theme, this.savedSettings.headerResource)));
    headerSpinner.setSelection(getThemeIndex(this.savedSettings.theme, this.savedSettings.headerResource));
    wordwrapSpinner.setTag(Integer.valueOf(this.savedSettings.wordwrapOption));
    wordwrapSpinner.setSelection(this.savedSettings.wordwrapOption);
    // Theme 0 tints the white header image with the header colour and picks the image that matches
    // the stored corner radius.
    if (this.savedSettings.theme == 0)
    {
      headerColorPanel.setColor(this.savedSettings.headerColor);
      headerBgImage.setColorFilter(this.savedSettings.headerColor);
      headerBgImage.setImageResource(WidgetPrefs.whiteHeaderForRadius(this.savedSettings.headerRadius));
    }
    headerRadiusValue.setText(String.valueOf(this.savedSettings.headerRadius));
    headerSeekBar.setProgress(this.savedSettings.headerRadius);
    headerColorPanel.setTag(Integer.valueOf(this.savedSettings.headerColor));
    headerColorPanel.setColor(this.savedSettings.headerColor);
    dayOfWeekTextColorPanel.setTag(Integer.valueOf(this.savedSettings.dayOfWeekBackgroundColor));
    dayOfWeekTextColorPanel.setColor(this.savedSettings.dayOfWeekTextColor);
    dayOfWeekBgColorPanel.setTag(Integer.valueOf(this.savedSettings.dayOfWeekBackgroundColor));
    dayOfWeekBgColorPanel.setColor(this.savedSettings.dayOfWeekBackgroundColor);
    weekNumberTextColorPanel.setTag(Integer.valueOf(this.savedSettings.weekNumberColor));
    weekNumberTextColorPanel.setColor(this.savedSettings.weekNumberColor);
    weekNumberBgColorPanel.setTag(Integer.valueOf(this.savedSettings.weekNumberBackgroundColor));
    weekNumberBgColorPanel.setColor(this.savedSettings.weekNumberBackgroundColor);
    primaryMonthColorPanel.setTag(Integer.valueOf(this.savedSettings.primaryMonthBackgroundColor));
    primaryMonthColorPanel.setColor(this.savedSettings.primaryMonthBackgroundColor);
    secondaryMonthColorPanel.setTag(Integer.valueOf(this.savedSettings.secondaryMonthBackgroundColor));
    secondaryMonthColorPanel.setColor(this.savedSettings.secondaryMonthBackgroundColor);
    typeSpinner.setSelection(this.savedSettings.type);
    // Stored alpha from 0 to 255 becomes a percent rounded up; for example 127 gives 49.8, which
    // becomes 50.
    double d1 = this.savedSettings.alpha;
    int i = (int)Math.ceil(d1 * 100.0D / 255.0D);
    alphaSeekBar.setProgress(i);
    alphaValue.setText(Integer.toString(i) + "%");
    blurValue.setText(Integer.toString(this.savedSettings.blur));
    blurSeekBar.setProgress(this.savedSettings.blur);
    dateSeekBar.setProgress(this.savedSettings.dateSize);
    dateSizeValue.setText(Integer.toString(this.savedSettings.dateSize));
    updateBlurVisibility(this.savedSettings.theme);
    titleSeekBar.setProgress(this.savedSettings.titleSize);
    titleSizeValue.setText(Integer.toString(this.savedSettings.titleSize));
    tapSpinner.setTag(Integer.valueOf(this.savedSettings.eventDayTapAction));
    tapSpinner.setSelection(this.savedSettings.eventDayTapAction);
    emptyCellTapSpinner.setTag(Integer.valueOf(this.savedSettings.emptyDayTapAction));
    emptyCellTapSpinner.setSelection(this.savedSettings.emptyDayTapAction);
    // These three panels start at Integer.MIN_VALUE, the same value the neutral button of the
    // event colour picker assigns.
    defaultBackgroundColorPanel.setColor(Integer.MIN_VALUE);
    defaultLabelColorPanel.setColor(Integer.MIN_VALUE);
    defaultDateColorPanel.setColor(Integer.MIN_VALUE);
    alldayColorPanel.setColor(this.savedSettings.alldayEventColor);
    nonAlldayColorPanel.setColor(this.savedSettings.nonalldayEventColor);
    weekdayColorPanel.setColor(this.savedSettings.weekdayColor);
    saturdayColorPanel.setColor(this.savedSettings.saturdayColor);
    sundayColorPanel.setColor(this.savedSettings.sundayColor);
    holidayColorPanel.setColor(this.savedSettings.holidayColor);
    startHourCheckbox.setChecked(this.savedSettings.showEventStartHour == 1);
    showWeekNumberCheckbox.setChecked(this.savedSettings.showWeekNumber);
    showLunarDateCheckbox.setChecked(this.savedSettings.showLunarDate);
    showVerticalLineCheckbox.setChecked(this.savedSettings.showVerticalLine);
    hideDeclinedEventsCheckbox.setChecked(this.savedSettings.hideDeclinedEvents);
    adjustColorCheckbox.setChecked(this.savedSettings.adjustAlldayTextColor);
    drawRoundRectCheckbox.setChecked(this.savedSettings.drawWithRoundedRects);
    drawNonAlldayEventAsRectCheckbox.setChecked(this.savedSettings.drawNonalldayEventsWithRects);
    utcCheckbox.setChecked(this.savedSettings.passTimeWithUtc);
    todayHighlightSpinner.setSelection(this.savedSettings.todayHighlightType);
    todayColorPanel.setColor(this.savedSettings.todayHighlightColor);
    useDoubleHeaderCheckbox.setChecked(this.savedSettings.useDoubleLineHeader);
    fadeSideMonthsCheckbox.setChecked(this.savedSettings.fadeSideMonths);
    highlightMultiweekEventsCheckbox.setChecked(this.savedSettings.highlightMultiweekEvents);
    useArrowEdgeCheckbox.setChecked(this.savedSettings.useArrowEdge);
    updateArrowEdgeEnabled(this.savedSettings);
    // Cloned only after every control is set. updateHeaderLayout and setupRenderer below read
    // currentSettings, so they must come after this.
    currentSettings = this.savedSettings.clone();
    // With an explicit size stored, the adapter has three entries and the third one is
    // preselected.
    if (hasExplicitWidth()) {
      widgetSizeSpinner.setSelection(2);
    }
    if (DebugFlags.isEnabled()) {
      currentSettings.dump();
    }
    updateHeaderLayout(currentSettings.useDoubleLineHeader, false);
    setupRenderer();
    startLoader();
  }
  
  /**
   * -1 follows the system night setting; 3 is AppCompat's battery-saver mode, used where following
   * the system is not supported.
   */
  @SuppressLint({"WrongConstant"})
  protected void applyNightMode()
  {
    if (DeviceUtils.supportsFollowSystemNightMode()) {
      AppCompatDelegate.setDefaultNightMode(-1);
    } else {
      AppCompatDelegate.setDefaultNightMode(3);
    }
    if (DebugFlags.isEnabled()) {
      AppCompatDelegate.getDefaultNightMode();
    }
  }
  
  /**
   * Like updateBackgroundImage but without touching alpha, and used on header-layout changes.
   * Themes 0 to 2 are left alone here; getBackgroundResource covers 1 and 2.
   */
  protected void updateSkinImage(int paramInt)
  {
    switch (paramInt)
    {
    default: 
      break;
    case 8: 
      bgImage.setImageBitmap(getBackgroundBitmap());
      if (currentSettings.useDoubleLineHeader) {
        skinImage.setImageResource(R.drawable.translucent_dark_double_line);
      } else {
        skinImage.setImageResource(R.drawable.translucent_dark);
      }
      break;
    case 7: 
      bgImage.setImageBitmap(getBackgroundBitmap());
      if (currentSettings.useDoubleLineHeader) {
        skinImage.setImageResource(R.drawable.translucent_double_line);
      } else {
        skinImage.setImageResource(R.drawable.translucent);
      }
      break;
    case 6: 
      if (currentSettings.useDoubleLineHeader) {
        bgImage.setImageResource(R.drawable.classic_double_line);
      } else {
        bgImage.setImageResource(R.drawable.classic);
      }
      break;
    case 5: 
      if (currentSettings.useDoubleLineHeader) {
        bgImage.setImageResource(R.drawable.modern_double_line);
      } else {
        bgImage.setImageResource(R.drawable.modern);
      }
      break;
    case 4: 
      if (currentSettings.useDoubleLineHeader) {
        bgImage.setImageResource(R.drawable.brightness_double_line);
      } else {
        bgImage.setImageResource(R.drawable.brightness);
      }
      break;
    case 3: 
      if (currentSettings.useDoubleLineHeader) {
        bgImage.setImageResource(R.drawable.darkness_double_line);
      } else {
        bgImage.setImageResource(R.drawable.darkness);
      }
      break;
    }
  }
  
  /**
   * Writes a per-widget flag when both event colours are unset and the flag is not yet true; no
   * colour value changes here.
   */
  protected void migrateColorSettings()
  {
    if ((savedSettings.alldayEventColor == Integer.MIN_VALUE) && (savedSettings.nonalldayEventColor == Integer.MIN_VALUE))
    {
      String str = String.format("appwidget%d_color_migrated", appWidgetId);
      if (!prefs.getBoolean(str, false))
      {
        SharedPreferences.Editor localEditor = prefs.edit();
        localEditor.putBoolean(str, true);
        localEditor.commit();
      }
    }
  }
  
  /**
   * onCreateLoader replaces instancesUri on every restart, so a result whose URI differs is stale
   * and dropped. A matching result replaces the renderer's events and triggers a redraw.
   */
  @Override
  public void onLoadFinished(Loader<Cursor> paramLoader, Cursor paramCursor)
  {
    synchronized (loaderRunnable)
    {
      CursorLoader localLoader = (CursorLoader)paramLoader;
      // Covers a result that arrives before any URI was recorded.
      if (instancesUri == null) {
        instancesUri = localLoader.getUri();
      }
      if (localLoader.getUri().compareTo(instancesUri) != 0) {
        return;
      }
      calendarEntries = readCalendarEntries(paramCursor);
      widgetRenderer.setEvents(calendarEntries);
      updateWidget();
    }
  }
  
  /**
   * Installed after loadSettingsToViews, so filling the controls does not fire these listeners.
   * Most of them edit currentSettings and redraw; premium options still show in the preview but
   * also open the upgrade dialog.
   */
  protected void setupListeners()
  {
    useLtrCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        widgetRenderer.setIgnoreLayoutDirection(isChecked);
        updateWidget();
        // Layout direction calls need API 17. 0 is left-to-right and 3 follows the locale;
        // unchecking restores the locale direction and lets the arrows switch decide for the
        // header.
        if (Build.VERSION.SDK_INT >= 17) {
          if (isChecked)
          {
            rootLayout.setLayoutDirection(0);
            findViewById(R.id.widget_header).setLayoutDirection(0);
            useLtrArrowsGroup.setVisibility(View.GONE);
          }
          else
          {
            rootLayout.setLayoutDirection(3);
            useLtrArrowsGroup.setVisibility(View.VISIBLE);
            if (useLtrArrowCheckbox.isChecked()) {
              findViewById(R.id.widget_header).setLayoutDirection(0);
            } else {
              findViewById(R.id.widget_header).setLayoutDirection(3);
            }
          }
        }
      }
    });
    useLtrArrowCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (Build.VERSION.SDK_INT >= 17) {
          if (isChecked) {
            findViewById(R.id.widget_header).setLayoutDirection(0);
          } else {
            findViewById(R.id.widget_header).setLayoutDirection(3);
          }
        }
      }
    });
    showSaturdayCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        currentSettings.showSaturday = isChecked;
        updateWidget();
        // Hiding Saturday or Sunday is a premium option, and needsUpgrade stops saving it without
        // premium.
        if ((!isPremium()) && (!isChecked)) {
          showUpgradeDialog(CalendarWidgetSettingsActivityBase.this, true);
        }
      }
    });
    showSundayCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        currentSettings.showSunday = isChecked;
        updateWidget();
        if ((!isPremium()) && (!isChecked)) {
          showUpgradeDialog(CalendarWidgetSettingsActivityBase.this, true);
        }
      }
    });
    themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        // The tag holds the last applied position, so programmatic selections and the first
        // callback do nothing.
        if ((themeSpinner.getTag() != null) && (((Integer)themeSpinner.getTag()).intValue() != position))
        {
          currentSettings.theme = position;
          // Locked themes, 3 and above, still appear in the preview; saveAndClose refuses to save
          // them without premium.
          if ((!isPremium()) && (isLockedType(currentSettings.theme))) {
            showUpgradeDialog(CalendarWidgetSettingsActivityBase.this, true);
          }
          onThemeChanged();
          themeSpinner.setTag(Integer.valueOf(position));
        }
      }
      
      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
    colorSchemeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        if ((colorSchemeSpinner.getTag() != null) && (((Integer)colorSchemeSpinner.getTag()).intValue() != position))
        {
          currentSettings.scheme = position;
          onColorSchemeChanged();
          colorSchemeSpinner.setTag(Integer.valueOf(position));
        }
      }
      
      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
    headerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        if ((headerSpinner.getTag() != null) && (((Integer)headerSpinner.getTag()).intValue() != position))
        {
          // The renderer alpha goes back to fully opaque before the new colour variant is shown.
          widgetRenderer.setAlpha(255);
          int resId = getThemeDrawable(position);
          bgImage.setImageResource(resId);
          updateWidget();
          headerSpinner.setTag(Integer.valueOf(position));
        }
      }
      
      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
    todayHighlightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        if (position == 0) {
          todayHighlightColorGroup.setVisibility(View.GONE);
        } else {
          todayHighlightColorGroup.setVisibility(View.VISIBLE);
        }
        currentSettings.todayHighlightType = position;
        updateWidget();
        todayHighlightSpinner.setTag(Integer.valueOf(position));
      }
      
      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
    calendarsToDisplayButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        onCalendarsToDisplayClicked();
      }
    });
    Button holidaysButton = addHolidaysCalendarButton;
    if (holidaysButton != null) {
      holidaysButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          onAddHolidaysClicked();
        }
      });
    }
    weekStartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        // Week titles depend on the start day, so the title is rebuilt before the redraw.
        currentSettings.startDayOfWeek = weekStartValues[position];
        titleView.setText(buildTitle());
        updateWidget();
      }
      
      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
    showWeekNumberCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        currentSettings.showWeekNumber = isChecked;
        updateWidget();
      }
    });
    showLunarDateCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        currentSettings.showLunarDate = isChecked;
        updateWidget();
      }
    });
    showVerticalLineCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        currentSettings.showVerticalLine = isChecked;
        updateWidget();
      }
    });
    useDoubleHeaderCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        currentSettings.useDoubleLineHeader = isChecked;
        updateHeaderLayout(isChecked, true);
        if (isChecked) {
          // 1 is Toast.LENGTH_LONG.
          Toast.makeText(CalendarWidgetSettingsActivityBase.this, R.string.use_double_header_toast, 1).show();
        }
      }
    });
    fadeSideMonthsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        currentSettings.fadeSideMonths = isChecked;
        updateWidget();
      }
    });
    hideDeclinedEventsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        currentSettings.hideDeclinedEvents = isChecked;
        // Declined events are filtered in the query selection, so the loader is restarted instead
        // of only redrawing.
        scheduleLoaderRefresh();
      }
    });
    alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        alphaValue.setText(Integer.toString(progress) + "%");
        if (fromUser)
        {
          // Same percent-to-alpha rule as saveAndClose: 40 gives 10200 / 100 = 102, so the opacity
          // below is 153.
          currentSettings.alpha = ((int)Math.ceil(alphaSeekBar.getProgress() * 255 / 100));
          int alpha = 255 - currentSettings.alpha;
          // Theme 0 shows only the header image; themes 7 and 8 also fade the skin overlay.
          if (currentSettings.theme == 0) {
            headerBgImage.setAlpha(alpha);
          } else {
            bgImage.setAlpha(alpha);
          }
          if (currentSettings.theme >= 7) {
            skinImage.setAlpha(alpha);
          }
          widgetRenderer.colorAlpha = alpha;
          updateWidget();
        }
      }
      
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}
      
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });
    dateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        dateSizeValue.setText(Integer.toString(progress));
        if ((fromUser) && (widgetRenderer != null))
        {
          widgetRenderer.setTextSize(progress);
          updateWidget();
        }
      }
      
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}
      
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });
    headerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        headerRadiusValue.setText(String.valueOf(progress));
        // Only the header image follows the radius; the grid is not redrawn.
        headerBgImage.setImageResource(WidgetPrefs.whiteHeaderForRadius(progress));
      }
      
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}
      
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });
    blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        blurValue.setText(Integer.toString(progress));
        if (fromUser)
        {
          // Reposting replaces any pending run, so only the last value within 500 ms starts a
          // blur.
          delayHandler.removeCallbacks(previewUpdater);
          delayHandler.postDelayed(previewUpdater, 500L);
        }
      }
      
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}
      
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });
    titleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        titleSizeValue.setText(Integer.toString(progress));
        if (fromUser)
        {
          widgetRenderer.setEventTextSize(progress);
          updateWidget();
        }
      }
      
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}
      
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });
    defaultBackgroundColorPanel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        showColorPicker(defaultBackgroundColorPanel);
      }
    });
    defaultLabelColorPanel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        showColorPicker(defaultLabelColorPanel);
      }
    });
    defaultDateColorPanel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        showColorPicker(defaultDateColorPanel);
      }
    });
    headerTextColorPanel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        showColorPicker(headerTextColorPanel);
      }
    });
    dayOfWeekTextColorPanel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        showColorPicker(dayOfWeekTextColorPanel);
      }
    });
    dayOfWeekBgColorPanel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        showColorPicker(dayOfWeekBgColorPanel);
      }
    });
    weekNumberTextColorPanel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        showColorPicker(weekNumberTextColorPanel);
      }
    });
    weekNumberBgColorPanel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        showColorPicker(weekNumberBgColorPanel);
      }
    });
    primaryMonthColorPanel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        showColorPicker(primaryMonthColorPanel);
      }
    });
    secondaryMonthColorPanel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        showColorPicker(secondaryMonthColorPanel);
      }
    });
    alldayColorPanel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        showEventColorPicker(true);
      }
    });
    nonAlldayColorPanel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        showEventColorPicker(false);
      }
    });
    headerColorPanel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        showColorPicker(headerColorPanel);
      }
    });
    todayColorPanel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        showColorPicker(todayColorPanel);
      }
    });
    sundayColorPanel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        showColorPicker(sundayColorPanel);
      }
    });
    saturdayColorPanel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        showColorPicker(saturdayColorPanel);
      }
    });
    View holidayPanel = holidayColorPanel;
    if (holidayPanel != null) {
      holidayPanel.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          showColorPicker(holidayColorPanel);
        }
      });
    }
    weekdayColorPanel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        showColorPicker(weekdayColorPanel);
      }
    });
    startHourCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        // The start hour is a premium option, but the preview still shows it.
        if ((!isPremium()) && (isChecked)) {
          showUpgradeDialog(CalendarWidgetSettingsActivityBase.this, true);
        }
        if (widgetRenderer != null)
        {
          currentSettings.showEventStartHour = isChecked ? 1 : 0;
          updateWidget();
        }
      }
    });
    adjustColorCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (widgetRenderer != null)
        {
          currentSettings.adjustAlldayTextColor = isChecked;
          updateWidget();
        }
      }
    });
    drawRoundRectCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (widgetRenderer != null)
        {
          currentSettings.drawWithRoundedRects = isChecked;
          // Whether arrow edges are available depends on this switch, so it is checked again.
          updateArrowEdgeEnabled(currentSettings);
          updateWidget();
        }
      }
    });
    drawNonAlldayEventAsRectCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if ((!isPremium()) && (isChecked)) {
          showUpgradeDialog(CalendarWidgetSettingsActivityBase.this, true);
        }
        if (widgetRenderer != null)
        {
          currentSettings.drawNonalldayEventsWithRects = isChecked;
          updateWidget();
        }
      }
    });
    highlightMultiweekEventsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if ((!isPremium()) && (isChecked)) {
          showUpgradeDialog(CalendarWidgetSettingsActivityBase.this, true);
        }
        currentSettings.highlightMultiweekEvents = isChecked;
        updateArrowEdgeEnabled(currentSettings);
        updateWidget();
      }
    });
    useArrowEdgeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        currentSettings.useArrowEdge = isChecked;
        updateWidget();
      }
    });
    Button localUpgradeButton = upgradeButton;
    if (localUpgradeButton != null) {
      localUpgradeButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          onUpgradeClicked();
        }
      });
    }
    okButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        saveAndClose();
      }
    });
    cancelButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        onCancelClicked();
      }
    });
  }
  
  /**
   * The result is still RESULT_CANCELED from onCreate, and onPause deletes a widget that is not
   * yet configured when the screen was not launched from it.
   */
  public void onCancelClicked()
  {
    finish();
  }
  
  /**
   * True when any premium-only choice is active: a theme of 3 or above, start hour, rectangles for
   * timed events, a custom event colour, multi-week highlighting, or a hidden Saturday or Sunday.
   */
  protected boolean needsUpgrade()
  {
    if (isLockedType(currentSettings.theme)) {
      return true;
    }
    if (startHourCheckbox.isChecked()) {
      return true;
    }
    if (drawNonAlldayEventAsRectCheckbox.isChecked()) {
      return true;
    }
    if (alldayColorPanel.getColor() != Integer.MIN_VALUE) {
      return true;
    }
    if (nonAlldayColorPanel.getColor() != Integer.MIN_VALUE) {
      return true;
    }
    if (highlightMultiweekEventsCheckbox.isChecked()) {
      return true;
    }
    if (!showSaturdayCheckbox.isChecked()) {
      return true;
    }
    return !showSundayCheckbox.isChecked();
  }
  
  /**
   * Hook for subclasses; the base body only queries calendar permission.
   */
  protected void openHolidaysPicker()
  {
    CalendarUtils.hasCalendarPermission(this);
  }
  
  protected void openCalendarPicker()
  {
    CalendarUtils.hasCalendarPermission(this);
  }
  
  /**
   * Targets the provider class when its name is known, and always sets the update action and the
   * widget id.
   */
  protected void sendWidgetUpdateBroadcast()
  {
    Intent localIntent = new Intent();
    String className = providerClassName;
    if (className != null) {
      try
      {
        // If the class cannot be loaded, the exception is ignored and the broadcast goes out with
        // the action alone.
        localIntent.setClass(this, Class.forName(className));
      }
      catch (Exception localException) {}
    }
    localIntent.setAction(AppUtils.getWidgetUpdateAction(this));
    localIntent.putExtra("appWidgetId", appWidgetId);
    sendBroadcast(localIntent);
  }
  
  /**
   * The string is placed inside calendar_id in (...) by buildCalendarSelection; the loader restart
   * makes the preview show only those calendars.
   */
  public void setCalendarIds(String paramString)
  {
    currentSettings.calendarsToDisplay = paramString;
    scheduleLoaderRefresh();
  }
  
  protected void setupTodayHighlightSpinner()
  {
    todayHighlightNames = getResources().getStringArray(R.array.today_highlight_type);
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, todayHighlightNames);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    todayHighlightSpinner.setAdapter(adapter);
  }
  
  /**
   * A stored type t gives t + 1 weeks, so 0 gives 1 and 2 gives 3, while type 4 is the six-week
   * month grid. Without a stored type, month widgets use 6 and week widgets take the count from
   * the provider class name.
   */
  protected int getWeekCount()
  {
    String str = String.format("appwidget%d_type", appWidgetId);
    int i = CalendarUtils.getPreferences(this).getInt(str, -1);
    if (i != -1)
    {
      if (i == 4) {
        return 6;
      }
      return i + 1;
    }
    boolean weekView = isWeekView;
    if ((!weekView) && (i == -1)) {
      return 6;
    }
    if (weekView)
    {
      if (providerClassName.contains("1Week")) {
        return 1;
      }
      if (providerClassName.contains("2Week")) {
        return 2;
      }
      if (providerClassName.contains("3Week")) {
        return 3;
      }
    }
    return defaultWidgetType();
  }
  
  protected void setupColorSchemeSpinner()
  {
    colorSchemeNames = getResources().getStringArray(R.array.color_schemes);
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, colorSchemeNames);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    colorSchemeSpinner.setAdapter(adapter);
  }
  
  protected int getLayoutResId()
  {
    return R.layout.widget_settings_activity_layout_tab_base;
  }
  
  protected String getCustomDurationLabel()
  {
    return getResources().getString(R.string.edit_custom_notification);
  }
  
  /**
   * Six weeks give start + 6 * 7 * 86,400,000 ms - 1,000, which is start + 3,628,799,000 ms, the
   * last second of the 42nd day.
   */
  protected long getRangeEnd(long paramLong)
  {
    return paramLong + getWeekCount() * 7 * 86400000L - 1000L;
  }
  
  /**
   * Values and labels are loaded once, the custom entry is appended, and the stored duration is
   * selected with its index kept in the tag. The tag records the last accepted position, so a
   * refused custom choice or a cancelled time picker can return to it.
   */
  protected void setupDurationSpinner()
  {
    if (durationValues == null)
    {
      durationValues = intListFromArray(getResources(), R.array.duration_minutes_values);
      durationLabels = stringListFromArray(getResources(), R.array.duration_minutes_labels);
    }
    // The custom entry goes at the end of both lists, and the listener recognises it by that
    // position.
    durationValues.add(Integer.valueOf(Integer.MAX_VALUE));
    durationLabels.add(getCustomDurationLabel());
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, durationLabels);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    durationSpinner.setAdapter(adapter);
    int index = findDurationIndex(savedSettings.eventDuration);
    durationSpinner.setTag(Integer.valueOf(index));
    durationSpinner.setSelection(index);
    durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        if (position == durationValues.size() - 1)
        {
          if (!isPremium())
          {
            // Users without premium go back to the last accepted position held in the tag, or to 0
            // when there is none.
            int previous = (parent != null) && (parent.getTag() != null) ? ((Integer)parent.getTag()).intValue() : 0;
            ((AppCompatSpinner)parent).setSelection(previous);
            showUpgradeDialog(CalendarWidgetSettingsActivityBase.this, true);
            return;
          }
          showCustomDurationPicker();
        }
        else
        {
          // An ordinary entry stores its minute value directly and becomes the new fallback
          // position.
          currentSettings.eventDuration = durationValues.get(position).intValue();
          ((AppCompatSpinner)parent).setTag(Integer.valueOf(position));
          updateDurationVisibility(currentSettings);
        }
      }
      
      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
    updateDurationVisibility(savedSettings);
  }
  
  /**
   * After ValueSelector.insertValue has run on both lists, the value is looked up; if it is not
   * found the index falls back to 0. The tag is updated too, which onCancel and onDismiss rely on.
   */
  protected int findDurationIndex(int paramInt)
  {
    ValueSelector.insertValue(this, durationValues, durationLabels, paramInt);
    int index = durationValues.indexOf(paramInt);
    if (index < 0) {
      index = 0;
    }
    durationSpinner.setTag(Integer.valueOf(index));
    return index;
  }
  
  /**
   * Only position 0 is free; users without premium who pick anything above 0 are put back to 0.
   * The choice lives in the spinner itself, and saveAndClose reads its position.
   */
  protected void setupEmptyCellTapSpinner()
  {
    if (emptyCellTapNames == null) {
      emptyCellTapNames = getResources().getStringArray(R.array.tap_actions_for_empty_cells);
    }
    ArrayAdapter<String> adapter = new SimpleStringAdapter<>(this, android.R.layout.simple_spinner_item, emptyCellTapNames);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    emptyCellTapSpinner.setAdapter(adapter);
    emptyCellTapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        if ((!isPremium()) && (position > 0))
        {
          ((AppCompatSpinner)parent).setSelection(0);
          showUpgradeDialog(CalendarWidgetSettingsActivityBase.this, true);
        }
        else
        {
          ((AppCompatSpinner)parent).setTag(Integer.valueOf(position));
        }
      }
      
      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
  }
  
  /**
   * Reverse of getThemeDrawable: an artwork resource becomes 0 blue, 1 green or 2 pink, whether
   * single-line or double-line. Unknown resources and other themes give 0.
   */
  protected int getThemeIndex(int paramInt1, int paramInt2)
  {
    if (paramInt1 == 1)
    {
      if ((paramInt2 == R.drawable.colorboard_blue) || (paramInt2 == R.drawable.colorboard_blue_double_line)) {
        return 0;
      }
      if ((paramInt2 == R.drawable.colorboard_green) || (paramInt2 == R.drawable.colorboard_green_double_line)) {
        return 1;
      }
      if ((paramInt2 == R.drawable.colorboard_pink) || (paramInt2 == R.drawable.colorboard_pink_double_line)) {
        return 2;
      }
    }
    else if ((paramInt1 == 2) && (paramInt2 != R.drawable.whiteframe_blue) && (paramInt2 != R.drawable.whiteframe_blue_double_line))
    {
      if ((paramInt2 == R.drawable.whiteframe_green) || (paramInt2 == R.drawable.whiteframe_green_double_line)) {
        return 1;
      }
      if ((paramInt2 == R.drawable.whiteframe_pink) || (paramInt2 == R.drawable.whiteframe_pink_double_line)) {
        return 2;
      }
    }
    return 0;
  }
  
  protected void setupThemeColorSpinner()
  {
    if (themeColorNames == null) {
      themeColorNames = getResources().getStringArray(R.array.theme_colors);
    }
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, themeColorNames);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    headerSpinner.setAdapter(adapter);
  }
  
  /**
   * Resolves artwork from the spinner's current position, not from the stored settings. Returns -1
   * for theme 0 and for themes above 2; updateHeaderLayout then falls back to updateSkinImage.
   */
  protected int getBackgroundResource(int paramInt)
  {
    if ((paramInt != 0) && (paramInt <= 2))
    {
      int i = headerSpinner.getSelectedItemPosition();
      if (paramInt == 1)
      {
        if (i == 0)
        {
          if (currentSettings.useDoubleLineHeader) {
            return R.drawable.colorboard_blue_double_line;
          }
          return R.drawable.colorboard_blue;
        }
        if (i == 1)
        {
          if (currentSettings.useDoubleLineHeader) {
            return R.drawable.colorboard_green_double_line;
          }
          return R.drawable.colorboard_green;
        }
        if (i == 2)
        {
          if (currentSettings.useDoubleLineHeader) {
            return R.drawable.colorboard_pink_double_line;
          }
          return R.drawable.colorboard_pink;
        }
        return R.drawable.colorboard_blue;
      }
      if (currentSettings.theme == 2)
      {
        if (i == 0)
        {
          if (currentSettings.useDoubleLineHeader) {
            return R.drawable.whiteframe_blue_double_line;
          }
          return R.drawable.whiteframe_blue;
        }
        if (i == 1)
        {
          if (currentSettings.useDoubleLineHeader) {
            return R.drawable.whiteframe_green_double_line;
          }
          return R.drawable.whiteframe_green;
        }
        if (i == 2)
        {
          if (currentSettings.useDoubleLineHeader) {
            return R.drawable.whiteframe_pink_double_line;
          }
          return R.drawable.whiteframe_pink;
        }
        return R.drawable.whiteframe_blue;
      }
    }
    return -1;
  }
  
  /**
   * Writes a per-widget flag on every onCreate, after readIntentExtras has set appWidgetId.
   */
  protected void markSettingsInitialized()
  {
    String str = String.format("appwidget%d_settings_initalized", appWidgetId);
    SharedPreferences.Editor localEditor = prefs.edit();
    localEditor.putBoolean(str, true);
    localEditor.commit();
  }
  
  protected SharedPreferences getWidgetPrefs()
  {
    return CalendarUtils.getPreferences(this);
  }
  
  /**
   * The header radius runs from 0 to 7, the range passed to whiteHeaderForRadius; blur runs from 0
   * to 50.
   */
  protected void setupSeekBarRanges()
  {
    if (tabletConfig)
    {
      dateSeekBar.setMax(32);
      titleSeekBar.setMax(32);
    }
    else
    {
      dateSeekBar.setMax(22);
      titleSeekBar.setMax(22);
    }
    blurSeekBar.setMax(50);
    headerSeekBar.setMax(7);
  }
  
  // Week-based widget types start at the week start, the month type at the month grid start
  protected long getRangeStart(long paramLong, int paramInt1, int paramInt2)
  {
    String str1 = CalendarUtils.getTimeZone(this, null);
    String str2 = String.format("appwidget%d_type", paramInt2);
    int i = prefs.getInt(str2, -1);
    // The type is read for the widget id passed in. A missing type (-1) and type 4 use
    // DateHelper.startOfWeek; every other stored type uses startOfWeekLocal.
    if ((i != -1) && (i != 4)) {
      return DateHelper.startOfWeekLocal(paramLong, paramInt1, str1);
    }
    return DateHelper.startOfWeek(paramLong, paramInt1, str1);
  }
  
  /**
   * Same premium rule as the empty-cell spinner: only position 0 is free.
   */
  protected void setupTapSpinner()
  {
    if (tapActionNames == null) {
      tapActionNames = getResources().getStringArray(R.array.tap_actions);
    }
    ArrayAdapter<String> adapter = new SimpleStringAdapter<>(this, android.R.layout.simple_spinner_item, tapActionNames);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    tapSpinner.setAdapter(adapter);
    tapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        if ((!isPremium()) && (position > 0))
        {
          ((AppCompatSpinner)parent).setSelection(0);
          showUpgradeDialog(CalendarWidgetSettingsActivityBase.this, true);
        }
        else
        {
          ((AppCompatSpinner)parent).setTag(Integer.valueOf(position));
        }
      }
      
      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
  }
  
  protected void setupThemeSpinner()
  {
    themeNames = getResources().getStringArray(R.array.themes);
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, themeNames);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    themeSpinner.setAdapter(adapter);
  }
  
  /**
   * Ignored while paused. Visibility 0 is VISIBLE; when the image is hidden, the bitmap is only
   * cached for later calls to getBackgroundBitmap.
   */
  @Override
  public void onBlurred(Bitmap paramBitmap)
  {
    if (this.paused) {
      return;
    }
    this.backgroundBitmap = paramBitmap;
    if (this.bgImage.getVisibility() == 0) {
      this.bgImage.setImageBitmap(paramBitmap);
    }
    updateWidget();
  }
  
  protected void setupTypeSpinner()
  {
    if (typeLabels == null) {
      typeLabels = getResources().getStringArray(R.array.type_list);
    }
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, typeLabels);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    typeSpinner.setAdapter(adapter);
  }
  
  /**
   * Looks up every control, sets up tab switching, reads the widget id and size-related flags, and
   * registers the one-shot layout listener that captures the preview size.
   */
  protected void bindViews()
  {
    Intent localIntent = getIntent();
    this.tabLayout = ((TabLayout)findViewById(R.id.tabs));
    this.generalTab = ((FrameLayout)findViewById(R.id.general_tab));
    this.themeTab = ((FrameLayout)findViewById(R.id.theme_tab));
    this.advancedTab = ((FrameLayout)findViewById(R.id.advanced_tab));
    this.generalTab.setVisibility(View.VISIBLE);
    this.themeTab.setVisibility(View.GONE);
    this.advancedTab.setVisibility(View.GONE);
    // Positions 0, 1 and 2 show the general, theme and advanced panes, one at a time.
    this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
    {
      @Override
      public void onTabSelected(TabLayout.Tab tab)
      {
        int i = tab.getPosition();
        if (i != 0)
        {
          if (i != 1)
          {
            if (i == 2)
            {
              generalTab.setVisibility(View.GONE);
              themeTab.setVisibility(View.GONE);
              advancedTab.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            generalTab.setVisibility(View.GONE);
            themeTab.setVisibility(View.VISIBLE);
            advancedTab.setVisibility(View.GONE);
          }
        }
        else
        {
          generalTab.setVisibility(View.VISIBLE);
          themeTab.setVisibility(View.GONE);
          advancedTab.setVisibility(View.GONE);
        }
      }
      
      @Override
      public void onTabReselected(TabLayout.Tab tab) {}
      
      @Override
      public void onTabUnselected(TabLayout.Tab tab) {}
    });
    this.rootLayout = ((RelativeLayout)findViewById(R.id.root));
    this.titleView = ((TextView)findViewById(R.id.title));
    this.todayIcon = ((ImageView)findViewById(R.id.today));
    this.settingIcon = ((ImageView)findViewById(R.id.setting));
    this.bgImage = ((ImageView)findViewById(R.id.bg));
    this.skinImage = ((ImageView)findViewById(R.id.skin));
    this.nextIcon = ((ImageView)findViewById(R.id.next));
    this.prevIcon = ((ImageView)findViewById(R.id.prev));
    this.headerBgImage = ((ImageView)findViewById(R.id.headerBg));
    this.widgetDrawView = ((WidgetDrawView)findViewById(R.id.image));
    // Read with a default of -1; readIntentExtras has already written the resolved id back into
    // the intent.
    if (localIntent != null) {
      this.appWidgetId = localIntent.getIntExtra("appWidgetId", -1);
    }
    this.prevIcon.setVisibility(View.VISIBLE);
    this.nextIcon.setVisibility(View.VISIBLE);
    this.headerBgImage.setVisibility(View.GONE);
    this.bgImage.setVisibility(View.GONE);
    this.titleView.setVisibility(View.VISIBLE);
    this.todayIcon.setVisibility(View.VISIBLE);
    this.settingIcon.setVisibility(View.VISIBLE);
    this.titleView.setText(buildTitle());
    this.headerRadiusContainer = ((LinearLayout)findViewById(R.id.headerRadiusContainer));
    this.useLtrGroup = ((LinearLayout)findViewById(R.id.useLtrGroup));
    this.useLtrArrowsGroup = ((LinearLayout)findViewById(R.id.useLtrArrowsGroup));
    this.defaultBackgroundColorGroup = ((LinearLayout)findViewById(R.id.default_background_color_panel_group));
    this.blurContainer = ((LinearLayout)findViewById(R.id.blurContainer));
    this.themeSpinner = ((AppCompatSpinner)findViewById(R.id.theme_spinner));
    this.colorSchemeSpinner = ((AppCompatSpinner)findViewById(R.id.color_scheme_spinner));
    this.headerColorPanelGroup = ((LinearLayout)findViewById(R.id.header_color_panel_group));
    this.headerColorPanel = ((ColorPanelView)findViewById(R.id.header_color_panel));
    this.calendarsToDisplayButton = ((AppCompatButton)findViewById(R.id.calendars_to_display_button));
    this.addHolidaysCalendarButton = ((AppCompatButton)findViewById(R.id.add_holidays_calendar_button));
    this.headerSpinnerGroup = ((LinearLayout)findViewById(R.id.header_spinner_group));
    this.typeGroup = ((LinearLayout)findViewById(R.id.typeGroup));
    this.typeSpinner = ((AppCompatSpinner)findViewById(R.id.type_spinner));
    this.todayHighlightColorGroup = ((LinearLayout)findViewById(R.id.todayHighlightColorGroup));
    this.todayHighlightSpinner = ((AppCompatSpinner)findViewById(R.id.today_highlight_spinner));
    this.todayColorPanel = ((ColorPanelView)findViewById(R.id.today_color_panel));
    this.eventDurationUtcGroup = ((LinearLayout)findViewById(R.id.eventDurationUTCGroup));
    this.utcCheckbox = ((SwitchCompat)findViewById(R.id.utc_checkbox));
    this.headerSpinner = ((AppCompatSpinner)findViewById(R.id.header_spinner));
    this.durationSpinner = ((AppCompatSpinner)findViewById(R.id.duration_spinner));
    this.weekStartSpinner = ((AppCompatSpinner)findViewById(R.id.week_start_days));
    this.wordwrapSpinner = ((AppCompatSpinner)findViewById(R.id.wordwrap_spinner));
    this.showWeekNumberCheckbox = ((SwitchCompat)findViewById(R.id.show_week_number_checkbox));
    this.colorSchemesGroup = ((LinearLayout)findViewById(R.id.color_schemes_group));
    this.dayLabelsBgColorGroup = ((LinearLayout)findViewById(R.id.dayLabelsBgColorGroup));
    this.weekNumberBgColorGroup = ((LinearLayout)findViewById(R.id.weekNumberBgColorGroup));
    this.primaryMonthColorGroup = ((LinearLayout)findViewById(R.id.primaryMonthColorGroup));
    this.secondaryMonthColorGroup = ((LinearLayout)findViewById(R.id.secondaryMonthColorGroup));
    LinearLayout arrowEdgeGroup = (LinearLayout)findViewById(R.id.use_arrow_edge_checkbox_group);
    this.useLtrCheckbox = ((SwitchCompat)findViewById(R.id.use_ltr_checkbox));
    this.useLtrArrowCheckbox = ((SwitchCompat)findViewById(R.id.use_ltr_arrow_checkbox));
    this.showLunarDateCheckbox = ((SwitchCompat)findViewById(R.id.show_lunar_date_checkbox));
    this.useDoubleHeaderCheckbox = ((SwitchCompat)findViewById(R.id.use_double_header_checkbox));
    this.fadeSideMonthsCheckbox = ((SwitchCompat)findViewById(R.id.fade_side_months_checkbox));
    this.showVerticalLineCheckbox = ((SwitchCompat)findViewById(R.id.show_vertical_line_checkbox));
    this.showSaturdayCheckbox = ((SwitchCompat)findViewById(R.id.show_saturday_checkbox));
    this.showSundayCheckbox = ((SwitchCompat)findViewById(R.id.show_sunday_checkbox));
    this.hideDeclinedEventsCheckbox = ((SwitchCompat)findViewById(R.id.hide_declined_events_checkbox));
    this.tapSpinner = ((AppCompatSpinner)findViewById(R.id.tap_spinner));
    this.emptyCellTapSpinner = ((AppCompatSpinner)findViewById(R.id.empty_cell_tap_spinner));
    this.alphaSeekBar = ((AppCompatSeekBar)findViewById(R.id.alphaSeekBar));
    this.alphaValue = ((TextView)findViewById(R.id.alphaValue));
    this.headerRadiusValue = ((TextView)findViewById(R.id.headerRadiusValue));
    this.blurValue = ((TextView)findViewById(R.id.blurValue));
    this.headerSeekBar = ((SeekBar)findViewById(R.id.headerSeekBar));
    this.blurSeekBar = ((SeekBar)findViewById(R.id.blurSeekBar));
    this.dateSeekBar = ((SeekBar)findViewById(R.id.dateSeekBar));
    TextView dateLabel = (TextView)findViewById(R.id.dateLabel);
    this.dateSizeValue = ((TextView)findViewById(R.id.dateSizeValue));
    this.startHourCheckbox = ((SwitchCompat)findViewById(R.id.start_hour_checkbox));
    this.titleSeekBar = ((SeekBar)findViewById(R.id.titleSeekBar));
    this.titleSizeValue = ((TextView)findViewById(R.id.titleSizeValue));
    TextView titleLabel = (TextView)findViewById(R.id.titleLabel);
    this.defaultBackgroundColorPanel = ((ColorPanelView)findViewById(R.id.default_background_color_panel));
    this.defaultLabelColorPanel = ((ColorPanelView)findViewById(R.id.default_label_color_panel));
    this.defaultDateColorPanel = ((ColorPanelView)findViewById(R.id.default_date_color_panel));
    this.headerTextColorPanel = ((ColorPanelView)findViewById(R.id.header_text_color_panel));
    this.dayOfWeekTextColorPanel = ((ColorPanelView)findViewById(R.id.day_of_week_text_color_panel));
    this.dayOfWeekBgColorPanel = ((ColorPanelView)findViewById(R.id.day_of_week_bg_color_panel));
    this.weekNumberTextColorPanel = ((ColorPanelView)findViewById(R.id.week_number_text_color_panel));
    this.weekNumberBgColorPanel = ((ColorPanelView)findViewById(R.id.week_number_bg_color_panel));
    this.primaryMonthColorPanel = ((ColorPanelView)findViewById(R.id.primary_month_color_panel));
    this.secondaryMonthColorPanel = ((ColorPanelView)findViewById(R.id.secondary_month_color_panel));
    this.weekdayColorPanel = ((ColorPanelView)findViewById(R.id.weekday_color_panel));
    this.saturdayColorPanel = ((ColorPanelView)findViewById(R.id.saturday_color_panel));
    this.sundayColorPanel = ((ColorPanelView)findViewById(R.id.sunday_color_panel));
    this.holidayColorPanel = ((ColorPanelView)findViewById(R.id.holiday_color_panel));
    this.alldayColorPanel = ((ColorPanelView)findViewById(R.id.allday_color_panel));
    this.nonAlldayColorPanel = ((ColorPanelView)findViewById(R.id.non_allday_color_panel));
    this.adjustColorCheckbox = ((SwitchCompat)findViewById(R.id.adjust_color_checkbox));
    this.drawRoundRectCheckbox = ((SwitchCompat)findViewById(R.id.draw_round_rect_checkbox));
    this.drawNonAlldayEventAsRectCheckbox = ((SwitchCompat)findViewById(R.id.draw_nonallday_event_as_rect_checkbox));
    this.highlightMultiweekEventsCheckbox = ((SwitchCompat)findViewById(R.id.highlight_multiweek_events_checkbox));
    this.useArrowEdgeCheckbox = ((SwitchCompat)findViewById(R.id.use_arrow_edge_checkbox));
    this.upgradeButtonDivider = findViewById(R.id.upgrade_button_divider);
    this.upgradeButton = ((AppCompatButton)findViewById(R.id.upgrade));
    this.okButton = ((ImageButton)findViewById(R.id.ok));
    this.cancelButton = ((ImageButton)findViewById(R.id.cancel));
    LinearLayout tapSpinnerGroup = (LinearLayout)findViewById(R.id.tapSpinnerGroup);
    this.widgetSizeTrackingGroup = ((LinearLayout)findViewById(R.id.widgetSizeTrackingGroup));
    this.widgetSizeSpinner = ((AppCompatSpinner)findViewById(R.id.widget_size_spinner));
    int sdk = Build.VERSION.SDK_INT;
    // Size tracking is hidden below API 10.
    if (sdk < 10) {
      this.widgetSizeTrackingGroup.setVisibility(View.GONE);
    }
    if (isPremium())
    {
      setUpgradeHidden(true);
    }
    else
    {
      this.upgradeButton.setVisibility(View.VISIBLE);
      this.upgradeButtonDivider.setVisibility(View.VISIBLE);
    }
    // Choosing calendars needs API 15, the same threshold as supportsNewCalendarApi.
    if (sdk < 15) {
      this.calendarsToDisplayButton.setVisibility(View.GONE);
    }
    String className = this.providerClassName;
    // A provider class with Week in its name is a week view, which has no type choice.
    if ((className != null) && (className.contains("Week")))
    {
      this.isWeekView = true;
      this.typeGroup.setVisibility(View.GONE);
    }
    // Records the root size on the first layout pass and starts the first draw if the settings are
    // already loaded.
    this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @Override
      public void onGlobalLayout()
      {
        widgetWidth = rootLayout.getWidth();
        widgetHeight = rootLayout.getHeight();
        int width = widgetWidth;
        int height = widgetHeight;
        DensityHelper.dpToPx(CalendarWidgetSettingsActivityBase.this, 32);
        if (Build.VERSION.SDK_INT >= 16) {
          // Removed after the first pass, so later layouts neither change the stored size nor
          // start initialization again.
          rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
          rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        layoutDone = true;
        if (DebugFlags.isEnabled())
        {
          String label = labelText;
          currentSettings.dump();
        }
        if (!initialized)
        {
          initialized = true;
          initializeWidget();
        }
      }
    });
    // 1 is the right-to-left configuration; the left-to-right options are offered only there.
    if (sdk >= 17)
    {
      if (getResources().getConfiguration().getLayoutDirection() == 1)
      {
        this.useLtrGroup.setVisibility(View.VISIBLE);
        this.useLtrArrowsGroup.setVisibility(View.VISIBLE);
      }
      else
      {
        this.useLtrGroup.setVisibility(View.GONE);
        this.useLtrArrowsGroup.setVisibility(View.GONE);
      }
    }
  }
  
  @Override
  public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }
  
  /**
   * Returns the duration spinner to the position in its tag, undoing the custom entry when the
   * time picker is cancelled.
   */
  @Override
  public void onCancel(DialogInterface paramDialogInterface)
  {
    Spinner spinner = durationSpinner;
    spinner.setSelection(((Integer)spinner.getTag()).intValue());
  }
  
  /**
   * Reads preferences, permissions and the intent before setContentView and bindViews, then builds
   * the settings UI.
   */
  @Override
  @SuppressLint({"WrongConstant"})
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.prefs = getWidgetPrefs();
    applyNightMode();
    showPermissionsNotice();
    ensurePermissions();
    initPlaceholder();
    this.timeZone = CalendarUtils.getTimeZone(this, null);
    this.handler = new Handler();
    AppUtils.init(this);
    // 0 is RESULT_CANCELED, so leaving before OK tells the host the widget was not configured.
    setResult(0);
    setTitle(R.string.widget_settings_title);
    setContentView(getLayoutResId());
    this.tabletConfig = AppUtils.getBooleanResource(this, R.bool.tablet_config);
    // Must come before markSettingsInitialized and bindViews, because both use appWidgetId.
    readIntentExtras();
    markSettingsInitialized();
    // readIntentExtras uses 0 when the extra is missing.
    if (this.appWidgetId == 0) {
      finish();
    }
    DeviceUtils.detectDevice();
    ensurePermissions();
    bindViews();
    initSettingsUi();
  }
  
  /**
   * Builds the query from the current range and filter, and records its URI so onLoadFinished can
   * tell stale results apart.
   */
  @Override
  public Loader<Cursor> onCreateLoader(int paramInt, Bundle paramBundle)
  {
    synchronized (loaderRunnable)
    {
      instancesUri = getInstancesUri();
      String str = getCalendarFilter(appWidgetId);
      AsyncTaskLoader<Cursor> loader = new CursorLoader(this, instancesUri, CalendarHelper.getEventColumns(), str, null, "begin ASC, end DESC, title ASC");
      // Reloads after provider changes come at most once every 500 ms.
      loader.setUpdateThrottle(500L);
      return loader;
    }
  }
  
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }
  
  /**
   * Same restore as onCancel; after onTimeSet the tag already holds the new index, so the new
   * choice stays.
   */
  @Override
  public void onDismiss(DialogInterface paramDialogInterface)
  {
    Spinner spinner = durationSpinner;
    spinner.setSelection(((Integer)spinner.getTag()).intValue());
  }
  
  /**
   * Stops a pending blur start. When finishing, it deletes a widget that is not yet marked
   * configured outside a widget launch, or marks it configured when it was launched from the
   * widget.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    this.paused = true;
    Handler localHandler = this.delayHandler;
    if (localHandler != null) {
      try
      {
        localHandler.removeCallbacks(this.previewUpdater);
      }
      catch (Exception localException) {}
    }
    if (isFinishing())
    {
      String str = String.format("appwidget%d_configured", this.appWidgetId);
      boolean bool = this.prefs.getBoolean(str, false);
      if ((!bool) && (!this.launchedFromWidget))
      {
        // Host id 1 is used only to reach deleteAppWidgetId.
        new AppWidgetHost(this, 1).deleteAppWidgetId(this.appWidgetId);
      }
      else if ((this.launchedFromWidget) && (!bool))
      {
        SharedPreferences.Editor localEditor = this.prefs.edit();
        localEditor.putBoolean(str, true);
        localEditor.commit();
      }
    }
  }
  
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    // Only the first result is checked, which for code 100 is READ_CALENDAR.
    if ((paramInt == 100) && (paramArrayOfInt != null) && (paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
    {
      // Makes saveAndClose broadcast even with unchanged settings, so the widget reloads with the
      // new access.
      this.needsRefresh = true;
      if (this.calendarLoader == null) {
        this.calendarLoader = ((CursorLoader)getSupportLoaderManager().initLoader(this.loaderId, null, this));
      } else {
        scheduleLoaderRefresh();
      }
    }
    else if ((paramInt == 200) && (paramArrayOfInt != null) && (paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
    {
      // With storage granted this returns the cached bitmap, or starts the blur task and sets null
      // until onBlurred arrives.
      this.bgImage.setImageBitmap(getBackgroundBitmap());
    }
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    this.paused = false;
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
  }
  
  @Override
  public void onTimeSet(TimePicker paramTimePicker, int paramInt1, int paramInt2)
  {
    setDurationFromTime(paramInt1, paramInt2);
  }
  
  /**
   * The date builder and formatter are created lazily and reused across calls.
   */
  protected String buildTitle()
  {
    long l = getStartTime();
    String str;
    // Six weeks means the month grid, titled from its start date alone; shorter views show a week
    // range.
    if (getWeekCount() == 6)
    {
      str = CalendarUtils.formatDateRange(this, l, l, 262180);
    }
    else
    {
      Time localTime = new Time(timeZone);
      localTime.set(l);
      if (dateBuilder == null) {
        dateBuilder = new StringBuilder(50);
      }
      if (dateFormatter == null) {
        dateFormatter = new Formatter(dateBuilder, Locale.getDefault());
      }
      dateBuilder.setLength(0);
      str = formatDateRange(localTime, dateBuilder, dateFormatter, appWidgetId);
    }
    return str;
  }
  
  /**
   * Labels are built once from the three start-day values, and the stored start day is selected.
   */
  protected void setupWeekStartSpinner()
  {
    String[] labels = this.weekStartLabels;
    int i = 0;
    if (labels == null)
    {
      this.weekStartLabels = new String[3];
      for (int j = 0; j < 3; j++) {
        this.weekStartLabels[j] = DateHelper.getDayOfWeekLabel(weekStartValues[j], false);
      }
    }
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, this.weekStartLabels);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    weekStartSpinner.setAdapter(adapter);
    // If the stored start day matches none of the three values, the spinner keeps its first
    // position.
    for (; i < 3; i++) {
      if (weekStartValues[i] == savedSettings.startDayOfWeek)
      {
        weekStartSpinner.setSelection(i);
        break;
      }
    }
  }
  
  /**
   * Offers the first two size options, or all three when an explicit size is stored.
   */
  protected void setupWidgetSizeSpinner()
  {
    widgetSizeLabels = getResources().getStringArray(R.array.widget_size_option);
    ArrayAdapter<String> adapter;
    if (hasExplicitWidth())
    {
      adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, widgetSizeLabels);
    }
    else
    {
      String[] labels = new String[2];
      for (int i = 0; i < 2; i++) {
        labels[i] = widgetSizeLabels[i];
      }
      adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
    }
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    widgetSizeSpinner.setAdapter(adapter);
  }
  
  /**
   * Changes to the word wrap choice go straight into currentSettings and redraw the preview.
   */
  protected void setupWordwrapSpinner()
  {
    if (wordwrapLabels == null) {
      wordwrapLabels = getResources().getStringArray(R.array.preferences_wordwrap_labels);
    }
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, wordwrapLabels);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    wordwrapSpinner.setAdapter(adapter);
    wordwrapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        currentSettings.wordwrapOption = position;
        updateWidget();
      }
      
      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
  }
  
  /**
   * Returns false when both calendar permissions are held. Otherwise it requests them under code
   * 100 and returns true, and callers return early on true.
   */
  @TargetApi(23)
  protected boolean ensurePermissions()
  {
    if ((ContextCompat.checkSelfPermission(this, calendarPermissions[0]) == 0) && (ContextCompat.checkSelfPermission(this, calendarPermissions[1]) == 0)) {
      return false;
    }
    ActivityCompat.requestPermissions(this, calendarPermissions, 100);
    return true;
  }
  
  protected boolean isPermissionNoticeNeeded()
  {
    return !this.prefs.getBoolean("preferences_permissions_notice_confirmed", false);
  }
  
  /**
   * Needs extras to do anything; appWidgetId then comes from them with 0 as the default.
   */
  protected void readIntentExtras()
  {
    Intent localIntent = getIntent();
    if ((localIntent != null) && (localIntent.getExtras() != null))
    {
      // Writes the id back into the intent so the later getIntExtra in bindViews agrees with it,
      // including the 0 default.
      localIntent.putExtra("appWidgetId", this.appWidgetId = localIntent.getExtras().getInt("appWidgetId", 0));
      this.launchedFromWidget = localIntent.getBooleanExtra("launchedFromWidget", false);
      this.providerClassName = getProviderClassName();
    }
  }
  
  /**
   * Opens a colour dialog seeded with the panel's colour. OK writes the chosen colour into the
   * field that the panel stands for and redraws; cancel changes nothing.
   */
  protected void showColorPicker(final ColorPanelView panel)
  {
    if (visibilityNoneLabel == null) {
      visibilityNoneLabel = getResources().getStringArray(R.array.visibility)[0];
    }
    int initialColor = panel.getColor();
    final afzkl.development.colorpickerview.dialog.ColorPickerDialog dialog = new afzkl.development.colorpickerview.dialog.ColorPickerDialog(this, initialColor);
    dialog.setTitle(R.string.select_color_label);
    dialog.setButton(-1, getString(android.R.string.ok), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialogInterface, int which)
      {
        int color = dialog.getColor();
        panel.setColor(color);
        // The three default panels spread one colour to a group: every background, every label
        // text, or every date colour, with their panels updated to match.
        if (panel == defaultBackgroundColorPanel)
        {
          currentSettings.dayOfWeekBackgroundColor = color;
          currentSettings.primaryMonthBackgroundColor = color;
          currentSettings.secondaryMonthBackgroundColor = color;
          currentSettings.weekNumberBackgroundColor = color;
          dayOfWeekBgColorPanel.setColor(color);
          primaryMonthColorPanel.setColor(color);
          secondaryMonthColorPanel.setColor(color);
          weekNumberBgColorPanel.setColor(color);
        }
        else if (panel == defaultLabelColorPanel)
        {
          currentSettings.headerTextColor = color;
          currentSettings.weekNumberColor = color;
          currentSettings.dayOfWeekTextColor = color;
          headerTextColorPanel.setColor(color);
          weekNumberTextColorPanel.setColor(color);
          dayOfWeekTextColorPanel.setColor(color);
          applyColorFilters();
        }
        else if (panel == defaultDateColorPanel)
        {
          currentSettings.weekdayColor = color;
          currentSettings.saturdayColor = color;
          currentSettings.sundayColor = color;
          currentSettings.holidayColor = color;
          weekdayColorPanel.setColor(color);
          saturdayColorPanel.setColor(color);
          sundayColorPanel.setColor(color);
          holidayColorPanel.setColor(color);
        }
        else if (panel == headerColorPanel)
        {
          currentSettings.headerColor = color;
          headerBgImage.setColorFilter(color);
        }
        else if (panel == headerTextColorPanel)
        {
          currentSettings.headerTextColor = color;
          applyColorFilters();
        }
        else if (panel == dayOfWeekTextColorPanel)
        {
          currentSettings.dayOfWeekTextColor = color;
        }
        else if (panel == dayOfWeekBgColorPanel)
        {
          currentSettings.dayOfWeekBackgroundColor = color;
        }
        else if (panel == weekNumberTextColorPanel)
        {
          currentSettings.weekNumberColor = color;
        }
        else if (panel == weekNumberBgColorPanel)
        {
          currentSettings.weekNumberBackgroundColor = color;
        }
        else if (panel == primaryMonthColorPanel)
        {
          currentSettings.primaryMonthBackgroundColor = color;
        }
        else if (panel == secondaryMonthColorPanel)
        {
          currentSettings.secondaryMonthBackgroundColor = color;
        }
        else if (panel == weekdayColorPanel)
        {
          currentSettings.weekdayColor = color;
        }
        else if (panel == sundayColorPanel)
        {
          currentSettings.sundayColor = color;
        }
        else if (panel == saturdayColorPanel)
        {
          currentSettings.saturdayColor = color;
        }
        else if (panel == holidayColorPanel)
        {
          currentSettings.holidayColor = color;
        }
        else if (panel == todayColorPanel)
        {
          currentSettings.todayHighlightColor = color;
        }
        updateWidget();
      }
    });
    dialog.setButton(-2, getString(android.R.string.cancel), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) {}
    });
    dialog.show();
  }
  
  /**
   * Marks a pending refresh so the widget is updated even if the settings compare equal.
   */
  protected void onColorSchemeChanged()
  {
    applyColorScheme();
    updateWidget();
    needsRefresh = true;
  }
  
  /**
   * Same dialog as showColorPicker for the two event colours, plus a neutral button that clears
   * the colour.
   */
  protected void showEventColorPicker(final boolean allday)
  {
    if (visibilityNoneLabel == null) {
      visibilityNoneLabel = getResources().getStringArray(R.array.visibility)[0];
    }
    int initialColor = allday ? currentSettings.alldayEventColor : currentSettings.nonalldayEventColor;
    final afzkl.development.colorpickerview.dialog.ColorPickerDialog dialog = new afzkl.development.colorpickerview.dialog.ColorPickerDialog(this, initialColor);
    dialog.setTitle(R.string.select_color_label);
    dialog.setButton(-1, getString(android.R.string.ok), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialogInterface, int which)
      {
        if (allday)
        {
          currentSettings.alldayEventColor = dialog.getColor();
          alldayColorPanel.setColor(currentSettings.alldayEventColor);
        }
        else
        {
          currentSettings.nonalldayEventColor = dialog.getColor();
          nonAlldayColorPanel.setColor(currentSettings.nonalldayEventColor);
        }
        // The colour stays in the preview; needsUpgrade later blocks saving it without premium.
        if (!isPremium()) {
          showUpgradeDialog(CalendarWidgetSettingsActivityBase.this, true);
        }
        updateWidget();
      }
    });
    dialog.setButton(-2, getString(android.R.string.cancel), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) {}
    });
    // -3 is the neutral button. It sets Integer.MIN_VALUE, which needsUpgrade treats as no custom
    // colour.
    dialog.setButton(-3, visibilityNoneLabel, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialogInterface, int which)
      {
        if (allday)
        {
          currentSettings.alldayEventColor = Integer.MIN_VALUE;
          alldayColorPanel.setColor(Integer.MIN_VALUE);
        }
        else
        {
          currentSettings.nonalldayEventColor = Integer.MIN_VALUE;
          nonAlldayColorPanel.setColor(Integer.MIN_VALUE);
        }
        updateWidget();
      }
    });
    dialog.show();
  }
  
  /**
   * Visibilities come first so the images and colours that follow apply to the right groups; the
   * storage check runs before the redraw that needs the wallpaper.
   */
  protected void onThemeChanged()
  {
    updateVisibilities();
    updateBackgroundImage();
    resetColorsForTheme();
    applyColorPanels(currentSettings.theme);
    applyBackgroundStyle();
    checkStoragePermissionForTheme();
    updateWidget();
  }
  
  /**
   * Splits the stored minutes into hours and minutes for a 24-hour picker, so 90 opens at 1:30.
   * The cancel and dismiss listeners restore the spinner from its tag.
   */
  @TargetApi(11)
  protected void showCustomDurationPicker()
  {
    int duration = currentSettings.eventDuration;
    int hour = duration / 60;
    int minute = duration % 60;
    (timePicker = new TimePickerDialog(this, this, hour, minute, true)).show();
    timePicker.setOnCancelListener(this);
    timePicker.setOnDismissListener(this);
  }
  
  /**
   * Shown once per installation, with a link that opens this app's system settings page.
   */
  protected void showPermissionsNotice()
  {
    if (isPermissionNoticeNeeded())
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.permissions_notice);
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {}
      });
      View view = getLayoutInflater().inflate(R.layout.permissions_notice, null);
      builder.setView(view);
      String optOutText = getResources().getString(R.string.permissions_opt_out);
      SpannableString spannable = new SpannableString(optOutText);
      ClickableSpan settingsLink = new ClickableSpan()
      {
        @Override
        public void onClick(View widget)
        {
          Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", getPackageName(), null));
          // 268435456 is FLAG_ACTIVITY_NEW_TASK; a failure to open the settings page is ignored.
          intent.addFlags(268435456);
          try
          {
            startActivity(intent);
          }
          catch (Exception localException) {}
        }
        
        @Override
        public void updateDrawState(TextPaint paint)
        {
          super.updateDrawState(paint);
          paint.setUnderlineText(false);
        }
      };
      String linkText = getResources().getString(R.string.settings_app_link);
      int start = optOutText.indexOf(linkText);
      int end = linkText.length() + start;
      // If the link text does not occur in the message, no span is added and the text stays plain.
      if (start >= 0) {
        // 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
        spannable.setSpan(settingsLink, start, end, 33);
      }
      TextView moreText = (TextView)view.findViewById(R.id.more_textview);
      moreText.setText(spannable);
      moreText.setMovementMethod(LinkMovementMethod.getInstance());
      builder.create().show();
      // Marked as confirmed once the dialog is shown, whether or not OK is tapped.
      SharedPreferences.Editor localEditor = prefs.edit();
      localEditor.putBoolean("preferences_permissions_notice_confirmed", true);
      localEditor.commit();
    }
  }
  
  /**
   * Adapters are filled before loadSettingsToViews selects entries in them, and listeners come
   * last so that filling the controls does not trigger them.
   */
  protected void initSettingsUi()
  {
    setupThemeSpinner();
    setupColorSchemeSpinner();
    setupTypeSpinner();
    setupTodayHighlightSpinner();
    setupWordwrapSpinner();
    setupTapSpinner();
    setupEmptyCellTapSpinner();
    setupSeekBarRanges();
    setupWidgetSizeSpinner();
    savedSettings = WidgetPrefs.loadMonthConfig(this, prefs, appWidgetId);
    migrateColorSettings();
    loadSettingsToViews();
    setupWeekStartSpinner();
    setupDurationSpinner();
    setupListeners();
    DebugFlags.isEnabled();
    // If the layout has already reported its size, the first draw happens here; otherwise the
    // layout listener does it.
    if (layoutDone)
    {
      if (DebugFlags.isEnabled()) {
        new Object() {}.getClass().getEnclosingMethod().getName();
      }
      if (!initialized)
      {
        initialized = true;
        initializeWidget();
      }
    }
  }
  
  /**
   * Same permission gate as onAddHolidaysClicked: the picker opens only when permission is already
   * held.
   */
  protected void onCalendarsToDisplayClicked()
  {
    if (ensurePermissions()) {
      return;
    }
    openCalendarPicker();
  }
  
  /**
   * Week count for week views whose provider name contains none of 1Week, 2Week or 3Week.
   */
  private int defaultWidgetType()
  {
    return 2;
  }
  
  private void initPlaceholder() {}
  
  @Override
  public void onPermissionsGranted(int paramInt, List<String> paramList) {}
  
  protected void onConfigureMore() {}
  
  protected void showUpgradeDialog(Activity paramActivity, boolean paramBoolean) {}
  
  protected void showUpgradeMessage(Activity paramActivity, boolean paramBoolean, int paramInt) {}
  
  /**
   * Themes 3 and above need premium.
   */
  protected boolean isLockedType(int paramInt)
  {
    return paramInt >= 3;
  }
  
  protected void onUpgradeClicked() {}
  
  @Override
  public void onLoaderReset(Loader<Cursor> paramLoader) {}
  
  @Override
  public void onPermissionsDenied(int paramInt, List<String> paramList) {}
  
  /**
   * ArrayAdapter subclass used by the two tap spinners; getView defers to the superclass.
   */
  public class SimpleStringAdapter<T>
    extends ArrayAdapter<String>
  {
    public SimpleStringAdapter(Context paramContext, int paramInt, String[] paramArrayOfString)
    {
      super(paramContext, paramInt, paramArrayOfString);
    }
    
    @Override
    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
      return super.getView(paramInt, paramView, paramViewGroup);
    }
  }
}
