/*
 * Runs the settings screen for a calendar widget that shows one or more days, or a whole week. It
 * edits a working copy of the widget's stored settings and redraws a live preview after each
 * change. Calendar instances for the shown date range are loaded through a CursorLoader and handed
 * to a DayAndWeekCoordinator, which the preview view draws. The coordinator is created only after
 * the first layout pass, because the preview size comes from that pass; refreshPreview does
 * nothing before then. Named presets live as two parallel "*&_"-joined strings in a separate
 * preferences file. On save, the copy is written under the widget id and the widget is updated.
 * Subclasses decide premium access, widget updates, calendar selection and resizing.
 */
package com.jalvivex.calendar.common.widget.activities;

import afzkl.development.colorpickerview.view.ColorPanelView;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.appbar.AppBarLayout;
import ui.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.elevation.SurfaceColors;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.jalvivex.calendar.common.R;
import com.jalvivex.calendar.common.WidgetDrawView;

import callback.WidgetSettingsHost;
import colorpicker.ColorPickerDialogFragment;
import app.calendar.event.DateRange;
import model.Event;
import preview.DayAndWeekCoordinator;
import print.WidgetPrintHelper;
import settings.DayAndWeekWidgetSettings;
import settings.WidgetSettings;
import state.WidgetStateStore;
import time.CalendarUtils;
import time.WeekUtils;
import util.ColorUtils;
import util.CommonUtils;
import util.DialogUtils;
import util.DisplayUtils;
import util.EventUtils;
import util.SdkUtils;
import app.widget2.WallpaperBlurTask;
import widget.WidgetSettingsStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Abstract base activity that acts as the loader callback for the event cursor, as the blur
 * listener for the wallpaper background, and as the widget settings host. Every findViewById
 * result, the preferences and the time zone id are filled in during onCreate, and most methods
 * assume that has already happened.
 */
public abstract class DayAndWeekWidgetSettingsActivityBase extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks, WallpaperBlurTask.BlurListener, WidgetSettingsHost {
    /**
     * Process-wide counter. Each activity instance takes the next value as its loader id (see
     * loaderId), so two instances never share an id within one process.
     */
    private static AtomicInteger loaderIdCounter = new AtomicInteger();
    protected SwitchCompat adjustTextColorSwitch;
    private Calendar currentCalendar;
    protected SwitchCompat highlightTodaySwitch;
    /**
     * Julian day of the moment onCreate ran, computed in the widget's time zone. isTodayInRange
     * compares against this value, so it does not advance if midnight passes while the screen
     * stays open.
     */
    private int todayJulianDay;
    protected SwitchCompat autoAdvancingSwitch;
    private Button calendarsButton;
    private Button upgradeButton;
    private View upgradeDivider;
    private Menu optionsMenu;
    protected ColorPanelView headerColorPanel;
    /**
     * Zero means no preset is loaded. In that state the save and delete preset menu items are
     * hidden, and savePreset creates a new preset instead of overwriting one. Preset ids start at
     * Integer.MIN_VALUE and count up, so a created preset never gets 0.
     */
    private int presetId;
    private ColorPanelView headerTextColorPanel;
    private ColorPanelView dayOfWeekTextColorPanel;
    private ColorPanelView dayOfWeekBgColorPanel;
    private ColorPanelView hourTextColorPanel;
    private ColorPanelView hourBgColorPanel;
    private ColorPanelView primaryBgColorPanel;
    private ColorPanelView secondaryBgColorPanel;
    private TabLayout tabLayout;
    private ColorPanelView eventColorPanel;
    private FrameLayout generalTab;
    protected ColorPanelView linePanel;
    /**
     * Assigned only after the calendar permission check passes, either in startEventLoader or in
     * the permission result. loaderRunnable does nothing while it is null, so reloadEvents has no
     * effect before that point.
     */
    private CursorLoader cursorLoader;
    private FrameLayout themeTab;
    private ColorPanelView todayColorPanel;
    private FrameLayout advancedTab;
    protected AppCompatSeekBar alphaSeekBar;
    private AppBarLayout appBarLayout;
    protected AppCompatSeekBar titleSizeSeekBar;
    /**
     * URI of the query built most recently by onCreateLoader, including the start and end millis.
     * onEventsLoaded drops any cursor whose loader URI differs from it, because such a cursor
     * belongs to an older date range.
     */
    private Uri instancesUri;
    private Toolbar toolbar;
    protected TextView alphaValueText;
    private WidgetDrawView previewView;
    protected LinearLayout thresholdGroup;
    protected AppCompatSeekBar thresholdSeekBar;
    protected TextView thresholdText;
    protected LinearLayout weekStartsGroup;
    private int iconColor;
    protected AppCompatSeekBar blurSeekBar;
    protected AppCompatSpinner weekStartSpinner;
    protected TextView blurValueText;
    protected AppCompatSpinner allDayEventDisplaySpinner;
    private String[] colorSchemes;
    protected AppCompatSpinner daysSpinner;
    protected AppCompatSpinner eventColorHighlightSpinner;
    protected AppCompatSpinner tapSpinner;
    protected AppCompatSpinner emptyCellTapSpinner;
    protected AppCompatSpinner widgetSizeSpinner;
    protected String defaultLabel;
    /**
     * startTime mirrors settings.startHour and startMinute, and the time picker reads it for its
     * initial value. endTime does the same for the end; when midnight is picked it keeps hour 0,
     * while settings.endHour stores 24.
     */
    private Time startTime;
    private Time endTime;
    protected int appWidgetId;
    protected SharedPreferences preferences;
    protected String timeZoneId;
    /**
     * Width and height of rootLayout taken from the first global layout pass. Both are zero until
     * then; blurRunnable checks them because the blur task needs the preview size.
     */
    protected int previewWidth;
    protected int previewHeight;
    protected boolean layoutDone;
    /**
     * Set once, in the layout listener, right after the coordinator is created. refreshPreview
     * returns at once while it is false, so changes made before the first layout only update
     * settings.
     */
    protected boolean previewReady;
    private LinearLayout headerColorGroup;
    private TextView startHourText;
    private LinearLayout colorSchemesGroup;
    private TextView endHourText;
    private LinearLayout primaryBgColorGroup;
    protected SwitchCompat showVisibleHoursOnlySwitch;
    private LinearLayout secondaryBgColorGroup;
    protected SwitchCompat indentEventsSwitch;
    private LinearLayout dayLabelsBgColorGroup;
    protected SwitchCompat hideDeclinedSwitch;
    private LinearLayout hourBgColorGroup;
    protected LinearLayout drawBgOverSkinGroup;
    private LinearLayout blurContainer;
    protected SwitchCompat drawBgOverSkinSwitch;
    /**
     * Created in the first global layout callback and null before it. Several callers
     * (getSelection, applyHeaderColors, the visible-hours switch and the overlapping spinner)
     * check for null so they still work before the first layout.
     */
    private DayAndWeekCoordinator coordinator;
    protected SwitchCompat dimPastEventsSwitch;
    protected SwitchCompat useDoubleHeaderSwitch;
    /**
     * dateStringBuilder and dateFormatter below are shared by formatTitle.
     * DateUtils.formatDateRange appends into the Formatter's builder, so formatTitle empties the
     * builder before each call.
     */
    private StringBuilder dateStringBuilder = new StringBuilder(50);
    private Formatter dateFormatter = new Formatter(dateStringBuilder, Locale.getDefault());
    private RelativeLayout rootLayout = null;
    private SwitchCompat showDateSwitch = null;
    private SwitchCompat use24HourSwitch = null;
    private SwitchCompat showWeekNumberSwitch = null;
    private LinearLayout weekNumberStandardGroup = null;
    private AppCompatSpinner weekNumberStandardSpinner = null;
    private AppCompatSpinner themeSpinner = null;
    private AppCompatSpinner colorSchemeSpinner = null;
    private AppCompatSpinner timedEventAsAllDaySpinner = null;
    private AppCompatSpinner overlappingEventSpinner = null;
    private TextView titleText = null;
    private TextView titleSizeValueText = null;
    private ImageView todayIcon = null;
    private ImageView settingIcon = null;
    private ImageView backgroundImage = null;
    private ImageView skinImage = null;
    private ImageView nextIcon = null;
    private ImageView prevIcon = null;
    private ImageView headerBackgroundImage = null;
    /**
     * settings is the working copy that every control writes into. originalSettings is the object
     * loaded for the widget, which settings was cloned from. hasChanges and confirmDiscard compare
     * the two.
     */
    protected DayAndWeekWidgetSettings settings = null;
    protected DayAndWeekWidgetSettings originalSettings = null;
    private String[] tapActions = null;
    private String[] emptyCellTapActions = null;
    private boolean todayInRange = false;
    private String premiumOnlyError = null;
    private WidgetPrintHelper printer = null;
    private String[] widgetSizeOptions = null;
    private Bitmap wallpaperBitmap = null;
    /**
     * blurHandler and blurRunnable: the blur seek bar posts this runnable with a delay. When it
     * runs, it reloads the wallpaper only if the preview size is known, since WallpaperBlurTask is
     * built with previewWidth and previewHeight.
     */
    final Handler blurHandler = new Handler();
    Runnable blurRunnable = new Runnable() {
        @Override
        public void run() {
            DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
            if (base.previewWidth > 0 && base.previewHeight > 0) {
                base.loadWallpaper();
            }
        }
    };
    private WallpaperBlurTask blurTask = null;
    /**
     * Requested with request code 200. onRequestPermissionsResult treats a grant for that code as
     * the cue to fetch the wallpaper again.
     */
    final String[] storagePermissions = {"android.permission.READ_EXTERNAL_STORAGE"};
    /**
     * One listener is shared by every color panel. The clicked view is cast to ColorPanelView, and
     * showColorPicker then tells the panels apart by identity.
     */
    private View.OnClickListener colorPanelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DayAndWeekWidgetSettingsActivityBase.this.showColorPicker((ColorPanelView) view);
        }
    };
    private Handler loaderHandler = null;
    /**
     * Unique per instance because of the static counter. The same id is used for initLoader and
     * restartLoader, so a restart replaces this activity's own query.
     */
    final int loaderId = DayAndWeekWidgetSettingsActivityBase.loaderIdCounter.incrementAndGet();
    /**
     * Set in onDestroy. After that, loaderRunnable skips restarting the loader and onBlurred
     * ignores late blur results.
     */
    private boolean loaderStopped = false;
    /**
     * Posted by reloadEvents. synchronized(this) locks the Runnable object itself, which is the
     * same monitor that onCreateLoader and onEventsLoaded lock, so rebuilding the URI and checking
     * results cannot interleave. Java monitors are reentrant, so onCreateLoader, which
     * restartLoader calls on this same thread, can take the lock again. restartLoader drops the
     * running query and builds a new one for the current date range and selection.
     */
    private final Runnable loaderRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                if (DayAndWeekWidgetSettingsActivityBase.this.cursorLoader != null) {
                    if (!DayAndWeekWidgetSettingsActivityBase.this.loaderStopped) {
                        try {
                            if (CommonUtils.hasCalendarPermission(DayAndWeekWidgetSettingsActivityBase.this)) {
                                LoaderManager manager = DayAndWeekWidgetSettingsActivityBase.this.getSupportLoaderManager();
                                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                                manager.restartLoader(base.loaderId, null, base);
                            }
                        } catch (Exception e) {}
                    }
                    return;
                }
            }
        }
    };
    private String[] weekStartDayNames = null;
    /**
     * Three day codes, listed in the same order as the week-start spinner entries. The spinner
     * position indexes this array, and settings.firstDayOfWeek stores the code itself.
     * applySettings therefore searches the array to map the code back to a position; a code not in
     * the array leaves the spinner as it was.
     */
    final int[] weekStartDays = {2, 7, 1};
    private String[] themes = null;
    /**
     * Requested together with request code 100. A grant for that code starts or restarts the event
     * loader in onRequestPermissionsResult.
     */
    final String[] calendarPermissions = {"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"};
    /**
     * Last list read from the cursor, or null when the query returned no rows. Threshold and
     * overlapping-mode changes run it through EventUtils.prepareEvents again instead of querying
     * again.
     */
    private List events = null;
    private StringBuilder titleBuilder = new StringBuilder();
    /**
     * Reused by getWeekNumber so that no new Calendar is allocated on each preview refresh; its
     * time zone is set again on every call.
     */
    protected Calendar weekCalendar = null;
    /**
     * Becomes true when the calendar permission is granted during this session. saveAndFinish then
     * updates the widget even when no setting changed, so the widget can show events that it could
     * not read before.
     */
    private boolean calendarPermissionGranted = false;

    /**
     * Builds the WHERE clause for the instances query. Declined events are filtered only once the
     * coordinator exists, that is after the first layout; the query started from setupViews uses
     * false. For example, with hideDeclined true and calendarIds "3,5", a query made after layout
     * gets "calendar_id in (3,5) and selfAttendeeStatus !=2".
     */
    private String getSelection(int widgetId) {
        return buildSelection(coordinator != null ? settings.hideDeclined : false, settings.calendarIds);
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, storagePermissions, 200);
    }

    /**
     * Converts the stored transparency into image alpha; for example, transparency 127 gives alpha
     * 128. Theme 0 fades only the header image, other themes fade the skin background, and themes
     * 7 and above also fade the overlay skin image.
     */
    private void applyBackgroundAlpha() {
        WidgetSettings settings = this.settings;
        int alpha = 255 - settings.transparency;
        if (settings.theme == 0) {
            headerBackgroundImage.setImageAlpha(alpha);
        } else {
            backgroundImage.setImageAlpha(alpha);
        }
        if (this.settings.theme >= 7) {
            skinImage.setImageAlpha(alpha);
        }
    }

    /**
     * Themes 5 and 6 put the wallpaper bitmap behind the skin (see updateSkin), so choosing one of
     * them asks for storage access if it has not been granted yet.
     */
    private void checkStoragePermissionForTheme() {
        int theme = settings.theme;
        if ((theme == 5 || theme == 6) && !hasStoragePermission()) {
            requestStoragePermission();
        }
    }

    /**
     * For theme 0, tints the header image with the custom header color. When headerColor is
     * Integer.MIN_VALUE, the "default" marker the color dialogs set, it uses the theme default for
     * a dark or light coordinator instead. The header text color comes from the theme and color
     * scheme unless a custom color is set, and it tints the title and all four header icons.
     */
    private void applyHeaderColors() {
        DayAndWeekCoordinator coordinator = this.coordinator;
        boolean darkTheme = coordinator != null ? coordinator.isDarkTheme() : false;
        if (this.settings.theme == 0) {
            int defaultColor = darkTheme ? ColorUtils.getDefaultHeaderColor(1) : ColorUtils.getDefaultHeaderColor(0);
            int headerColor = this.settings.headerColor;
            int color = headerColor != Integer.MIN_VALUE ? headerColor : defaultColor;
            headerBackgroundImage.setColorFilter(color);
            headerBackgroundImage.setImageAlpha(255 - this.settings.transparency);
        }
        WidgetSettings settings = this.settings;
        int textColor = ColorUtils.getHeaderTextColor(settings.theme, settings.colorScheme);
        int headerTextColor = this.settings.headerTextColor;
        if (headerTextColor != Integer.MIN_VALUE) {
            textColor = headerTextColor;
        }
        nextIcon.setColorFilter(textColor);
        prevIcon.setColorFilter(textColor);
        todayIcon.setColorFilter(textColor);
        settingIcon.setColorFilter(textColor);
        titleText.setTextColor(textColor);
    }

    /**
     * Builds the header title for the range. A one-day view formats only the start instant. A
     * multi-day range changes its DateUtils flags once when start and end fall in different
     * months, and again, overriding the first change, when they fall in different years. For
     * example, 7 days starting Dec 29 reaches the year branch. The shared builder is cleared
     * first, so the returned text holds only this range.
     */
    private String formatTitle(DateRange range, StringBuilder builder, Formatter formatter) {
        Calendar start = range.getStartCalendar();
        Calendar end = range.getEndCalendar();
        int days = settings.days;
        int flags = 24;
        if (days > 1) {
            if (start.get(2) != end.get(2)) {
                flags = 65560;
            }
            if (start.get(1) != end.get(1)) {
                flags = 524312;
            }
        } else {
            flags = 24;
        }
        builder.setLength(0);
        return settings.days == 1
                ? DateUtils.formatDateRange(this, formatter, start.getTimeInMillis(), start.getTimeInMillis(), flags,
                timeZoneId).toString()
                : DateUtils.formatDateRange(this, formatter, start.getTimeInMillis(), end.getTimeInMillis(),
                flags, timeZoneId).toString();
    }

    /**
     * Builds the calendar filter: the chosen calendar ids when calendarIds is set, otherwise
     * visible calendars ("selected" on the non-CalendarContract path). It adds a
     * selfAttendeeStatus clause when declined events are hidden. calendarIds is pasted in as is,
     * so it must already be a comma-separated id list. Example: (false, null) gives "visible = 1".
     */
    private static String buildSelection(boolean hideDeclined, String calendarIds) {
        StringBuilder builder = new StringBuilder();
        if (hideDeclined) {
            if (isCalendarContractAvailable()) {
                if (calendarIds == null) {
                    builder.append("visible = 1 and ");
                } else {
                    builder.append("calendar_id in (" + calendarIds + ") and ");
                }
                builder.append("selfAttendeeStatus");
                builder.append(" !=");
                builder.append(2);
            } else {
                if (calendarIds == null) {
                    builder.append("selected = 1 and ");
                } else {
                    builder.append("calendar_id in (" + calendarIds + ") and ");
                }
                builder.append("selfAttendeeStatus");
                builder.append(" !=");
                builder.append("2");
            }
        } else if (isCalendarContractAvailable()) {
            if (calendarIds == null) {
                builder.append("visible = 1");
            } else {
                builder.append("calendar_id in (" + calendarIds + ")");
            }
        } else if (calendarIds == null) {
            builder.append("selected = 1");
        } else {
            builder.append("calendar_id in (" + calendarIds + ")");
        }
        return builder.toString();
    }

    private void updateEndHourText() {
        setHourText(endTime, endHourText);
    }

    /**
     * getSelectedView returns null before the spinner has laid out its selection; in that case the
     * error is skipped and nothing shows it.
     */
    private void setSpinnerError(AppCompatSpinner spinner, String error) {
        TextView selectedView = (TextView) spinner.getSelectedView();
        if (selectedView != null) {
            selectedView.setError(error);
        }
    }

    /**
     * Uses the same date range as the preview: it starts from the stored start time and appends
     * "/startMillis/endMillis" to the instances base URI. Because that path differs for each
     * range, onEventsLoaded can use the URI to spot results from an older range.
     */
    private Uri buildInstancesUri() {
        Calendar instance = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        instance.setTimeInMillis(getStartTime());
        DateRange range = getDateRange(instance);
        long startMillis = range.getStartMillis();
        long endMillis = range.getEndMillis();
        return Uri.withAppendedPath(getInstancesBaseUri(), Long.toString(startMillis) + "/" + endMillis);
    }

    /**
     * Finds the picker by the tag showColorPicker uses. onCreate calls this when restoring state,
     * because a picker restored by the fragment manager did not get the listeners that
     * showColorPicker attaches in this instance.
     */
    private void dismissColorPicker(FragmentManager manager) {
        DialogFragment dialog = (ColorPickerDialogFragment) manager.findFragmentByTag("ColorPickerDialogFragment");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void updateStartHourText() {
        setHourText(startTime, startHourText);
    }

    /**
     * Returns the cached blurred wallpaper. If none is cached, it starts loadWallpaper and returns
     * null; onBlurred later caches the result and puts it into backgroundImage.
     */
    private Bitmap getWallpaperBitmap() {
        Bitmap bitmap = wallpaperBitmap;
        if (bitmap != null) {
            return bitmap;
        }
        loadWallpaper();
        return null;
    }

    /**
     * Formats only the hour and minute of the given Time, in 12- or 24-hour form according to
     * settings.use24Hour.
     */
    private void setHourText(Time time, TextView view) {
        int flags = is24HourFormat() ? 129 : 65;
        view.setText(DateUtils.formatDateTime(this, time.toMillis(true), flags));
    }

    /**
     * Reads the key "<appWidgetId>.startTime", for example "42.startTime". A missing value (-1)
     * falls back to the current time. Passing the value through the Calendar leaves the millis
     * unchanged.
     */
    private long getStoredStartTime() {
        Calendar instance = Calendar.getInstance(TimeZone.getTimeZone(this.timeZoneId));
        long storedTime = preferences.getLong(Integer.toString(appWidgetId) + ".startTime", -1L);
        if (storedTime == -1L) {
            instance.setTimeInMillis(System.currentTimeMillis());
        } else {
            instance.setTimeInMillis(storedTime);
        }
        return instance.getTimeInMillis();
    }

    private long getStartTime() {
        return getStoredStartTime();
    }

    /**
     * Zero returns "0" directly and skips the plural resource. Other counts use the Nminutes
     * plural for that count, filled in with the number, for example 30 minutes.
     */
    private String formatMinutes(int minutes) {
        if (minutes == 0) {
            return "0";
        }
        return String.format(getResources().getQuantityString(R.plurals.Nminutes, minutes), Integer.valueOf(minutes));
    }

    /**
     * isCalendarContractAvailable always returns true, so CalendarContract.Instances.CONTENT_URI
     * is the base URI used for queries.
     */
    private Uri getInstancesBaseUri() {
        if (isCalendarContractAvailable()) {
            return CalendarContract.Instances.CONTENT_URI;
        }
        return Uri.parse("content://com.android.calendar/instances/when");
    }

    /**
     * Cancels any blur task still running, then starts a new one sized to the preview. The radius
     * comes from the seek bar with a floor of 5: progress 3 blurs at 5, progress 20 at 20. Without
     * storage permission it requests access instead, and a grant leads back here through
     * getWallpaperBitmap.
     */
    private void loadWallpaper() {
        if (hasStoragePermission()) {
            AsyncTask task = blurTask;
            if (task != null) {
                task.cancel(true);
            }
            blurTask = new WallpaperBlurTask(this, backgroundImage, this, previewWidth, previewHeight);
            int progress = blurSeekBar.getProgress();
            int radius = progress < 5 ? 5 : progress;
            blurTask.setBlurRadius(radius);
            blurTask.execute(new String[0]);
        } else {
            requestStoragePermission();
        }
    }

    private boolean hasStoragePermission() {
        return CommonUtils.hasStoragePermission(this);
    }

    /**
     * Checks a key such as "appwidget7_explicit_width". The value -1 counts as no explicit size,
     * and saveAndFinish writes -1 to clear it.
     */
    private boolean hasExplicitSize() {
        String key = String.format("appwidget%d_explicit_width", Integer.valueOf(appWidgetId));
        return preferences.getInt(key, -1) != -1;
    }

    /**
     * The end is the stored start plus settings.days calendar days, and both ends are compared as
     * Julian days, inclusive. For example, start day 100 with 7 days gives end day 107, and today
     * counts as in range for days 100 through 107.
     */
    private boolean isTodayInRange() {
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        start.setTimeInMillis(getStoredStartTime());
        Calendar end = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        end.setTimeInMillis(start.getTimeInMillis());
        end.set(5, end.get(5) + settings.days);
        CalendarUtils.normalize(end);
        end.setTimeInMillis(end.getTimeInMillis());
        int startDay = CalendarUtils.getJulianDay(start);
        int endDay = CalendarUtils.getJulianDay(end);
        int today = todayJulianDay;
        return today >= startDay && today <= endDay;
    }

    /**
     * The threshold controls work only for overlapping-event modes where settings.usesThreshold()
     * is true. The indent switch depends on the same mode, so its state is refreshed here too.
     */
    private void updateThresholdState() {
        boolean enabled = settings.usesThreshold();
        thresholdSeekBar.setEnabled(enabled);
        thresholdText.setEnabled(enabled);
        updateIndentSwitchState();
    }

    /**
     * Indenting is offered only when the threshold mode is active and the view is limited to
     * visible hours. If either condition fails, the switch is disabled but keeps its checked
     * state.
     */
    private void updateIndentSwitchState() {
        if (settings.usesThreshold() && settings.showVisibleHoursOnly) {
            indentEventsSwitch.setEnabled(true);
        } else {
            indentEventsSwitch.setEnabled(false);
        }
    }

    private void updateHourRangeState() {
        startHourText.setEnabled(settings.showVisibleHoursOnly);
        endHourText.setEnabled(settings.showVisibleHoursOnly);
    }

    public static boolean isCalendarContractAvailable() {
        return true;
    }

    /**
     * Shows the week-number standard picker (VISIBLE, 0) only while week numbers are on, and hides
     * it otherwise (GONE, 8).
     */
    private void updateWeekNumberGroup() {
        weekNumberStandardGroup.setVisibility(settings.showWeekNumber ? 0 : 8);
    }

    /**
     * Repeats the visibility rules from onCreateOptionsMenu after presets change. It does nothing
     * before the menu has been created.
     */
    private void updateMenuItems() {
        if (optionsMenu == null) {
            return;
        }
        if (getPresetPreferences().getString("day_and_week_widget_preset_names", null) != null) {
            optionsMenu.findItem(R.id.load).setVisible(true);
        } else {
            optionsMenu.findItem(R.id.load).setVisible(false);
        }
        if (presetId != 0) {
            optionsMenu.findItem(R.id.save_current_preset).setVisible(true);
            optionsMenu.findItem(R.id.delete_current_preset).setVisible(true);
        } else {
            optionsMenu.findItem(R.id.save_current_preset).setVisible(false);
            optionsMenu.findItem(R.id.delete_current_preset).setVisible(false);
        }
    }

    /**
     * Returns null, not an empty list, for a null or empty cursor. Each row is copied into a new
     * Event through EventUtils.fillFromCursor. The cursor stays open, since the CursorLoader owns
     * it.
     */
    private List readEvents(Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            List list = new ArrayList<>();
            cursor.moveToFirst();
            do {
                Event event = new Event();
                EventUtils.fillFromCursor(event, this, cursor);
                list.add(event);
            } while (cursor.moveToNext());
            return list;
        }
        return null;
    }

    /**
     * initLoader reuses an existing loader with this id, or else creates one through
     * onCreateLoader. Without calendar permission, nothing is started here and
     * onRequestPermissionsResult starts the loader after a grant.
     */
    private void startEventLoader() {
        if (CommonUtils.hasCalendarPermission(this)) {
            cursorLoader = (CursorLoader) getSupportLoaderManager().initLoader(loaderId, null, this);
        }
    }

    public void setUpgradeButtonHidden(boolean hidden) {
        if (hidden) {
            upgradeButton.setVisibility(View.GONE);
            upgradeDivider.setVisibility(View.GONE);
        } else {
            upgradeButton.setVisibility(View.VISIBLE);
            upgradeDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Theme 0 uses the tinted header image and the color pickers for header, scheme and
     * backgrounds. Any other theme hides those, shows the skin background and the "draw background
     * over skin" option. Themes 5 and above also show the overlay skin image and the blur
     * controls.
     */
    protected void updateThemeViews(int theme) {
        if (theme >= 1) {
            headerColorGroup.setVisibility(View.GONE);
            colorSchemesGroup.setVisibility(View.GONE);
            primaryBgColorGroup.setVisibility(View.GONE);
            secondaryBgColorGroup.setVisibility(View.GONE);
            dayLabelsBgColorGroup.setVisibility(View.GONE);
            hourBgColorGroup.setVisibility(View.GONE);
            headerBackgroundImage.setVisibility(View.GONE);
            drawBgOverSkinGroup.setVisibility(View.VISIBLE);
            backgroundImage.setVisibility(View.VISIBLE);
            if (theme >= 5) {
                skinImage.setVisibility(View.VISIBLE);
                blurContainer.setVisibility(View.VISIBLE);
                blurSeekBar.setVisibility(View.VISIBLE);
            } else {
                skinImage.setVisibility(View.GONE);
                blurContainer.setVisibility(View.GONE);
                blurSeekBar.setVisibility(View.GONE);
            }
        } else {
            headerBackgroundImage.setVisibility(View.VISIBLE);
            backgroundImage.setVisibility(View.GONE);
            skinImage.setVisibility(View.GONE);
            blurContainer.setVisibility(View.GONE);
            blurSeekBar.setVisibility(View.GONE);
            drawBgOverSkinGroup.setVisibility(View.GONE);
            headerColorGroup.setVisibility(View.VISIBLE);
            colorSchemesGroup.setVisibility(View.VISIBLE);
            primaryBgColorGroup.setVisibility(View.VISIBLE);
            secondaryBgColorGroup.setVisibility(View.VISIBLE);
            dayLabelsBgColorGroup.setVisibility(View.VISIBLE);
            hourBgColorGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called last in setupViews, after applyCurrentSettings. The setChecked calls made there
     * happen before these switch listeners are attached, so they do not write back into settings
     * or trigger a preview refresh.
     */
    protected void registerListeners() {
        ((Button) findViewById(R.id.save_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                base.saveAndFinish(base.appWidgetId);
            }
        });
        showDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                base.settings.showDate = checked;
                base.refreshPreview();
            }
        });
        use24HourSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                base.settings.use24Hour = checked;
                // Both hour labels are reformatted because setHourText reads settings.use24Hour.
                base.updateStartHourText();
                DayAndWeekWidgetSettingsActivityBase.this.updateEndHourText();
                DayAndWeekWidgetSettingsActivityBase.this.refreshPreview();
            }
        });
        showWeekNumberSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                base.settings.showWeekNumber = checked;
                base.refreshPreview();
                DayAndWeekWidgetSettingsActivityBase.this.weekNumberStandardGroup.setVisibility(checked ? 0 : 8);
            }
        });
        themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                // The position is stored as the theme index of the filtered theme list built in
                // setupThemeSpinner. For users without premium, the selection stays in settings;
                // the spinner shows an error and the upgrade prompt appears.
                base.settings.theme = position;
                if (position > 0) {
                    if (!base.isPremium()) {
                        DayAndWeekWidgetSettingsActivityBase base1 = DayAndWeekWidgetSettingsActivityBase.this;
                        base1.setSpinnerError(base1.themeSpinner, DayAndWeekWidgetSettingsActivityBase.this.premiumOnlyError);
                        DayAndWeekWidgetSettingsActivityBase.this.showUpgradeMessage(true, R.string.want_to_upgrade);
                    } else {
                        DayAndWeekWidgetSettingsActivityBase base1 = DayAndWeekWidgetSettingsActivityBase.this;
                        base1.setSpinnerError(base1.themeSpinner, null);
                    }
                    DayAndWeekWidgetSettingsActivityBase base1 = DayAndWeekWidgetSettingsActivityBase.this;
                    // Color schemes apply only to theme 0, so any other theme resets the scheme to
                    // 0 and moves its spinner there.
                    base1.settings.colorScheme = 0;
                    base1.colorSchemeSpinner.setSelection(DayAndWeekWidgetSettingsActivityBase.this.settings.colorScheme);
                }
                DayAndWeekWidgetSettingsActivityBase.this.applyHeaderColors();
                DayAndWeekWidgetSettingsActivityBase base1 = DayAndWeekWidgetSettingsActivityBase.this;
                base1.updateThemeViews(base1.settings.theme);
                DayAndWeekWidgetSettingsActivityBase base2 = DayAndWeekWidgetSettingsActivityBase.this;
                base2.updateSkin(base2.settings.theme);
                // The storage check comes after updateSkin. For themes 5 and 6, updateSkin has
                // already started a wallpaper load, which itself asks for permission if it is
                // missing.
                DayAndWeekWidgetSettingsActivityBase.this.checkStoragePermissionForTheme();
                DayAndWeekWidgetSettingsActivityBase.this.refreshPreview();
            }

            @Override
            public void onNothingSelected(AdapterView parent) {}
        });
        colorSchemeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                base.settings.colorScheme = position;
                base.applyHeaderColors();
                DayAndWeekWidgetSettingsActivityBase.this.refreshPreview();
                if (!DayAndWeekWidgetSettingsActivityBase.this.isPremium() && position > 0) {
                    DayAndWeekWidgetSettingsActivityBase base1 = DayAndWeekWidgetSettingsActivityBase.this;
                    base1.setSpinnerError(base1.colorSchemeSpinner, DayAndWeekWidgetSettingsActivityBase.this.premiumOnlyError);
                    DayAndWeekWidgetSettingsActivityBase.this.showUpgradeMessage(true, R.string.want_to_upgrade);
                } else {
                    DayAndWeekWidgetSettingsActivityBase base1 = DayAndWeekWidgetSettingsActivityBase.this;
                    base1.setSpinnerError(base1.colorSchemeSpinner, null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {}
        });
        timedEventAsAllDaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                // Changes which events the loaded data treats as all-day, so a new query is
                // scheduled instead of only a redraw.
                base.settings.timedEventAsAllDay = position;
                base.reloadEvents();
            }

            @Override
            public void onNothingSelected(AdapterView parent) {}
        });
        startHourText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DayAndWeekWidgetSettingsActivityBase.this.showStartHourPicker();
            }
        });
        endHourText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DayAndWeekWidgetSettingsActivityBase.this.showEndHourPicker();
            }
        });
        weekStartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                // A different first day moves the week-view range, so the query window is rebuilt
                // through reloadEvents.
                base.settings.firstDayOfWeek = base.weekStartDays[position];
                base.reloadEvents();
            }

            @Override
            public void onNothingSelected(AdapterView parent) {}
        });
        allDayEventDisplaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                base.settings.allDayEventDisplay = position;
                base.refreshPreview();
            }

            @Override
            public void onNothingSelected(AdapterView parent) {}
        });
        daysSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                // Position 0 means 1 day and position 6 means 7 days, which is week view (see
                // isWeekView). The week-start choice matters only for 7 or more days. The preview
                // redraws at once, and the query follows for the new range.
                if ((base.settings.days = position + 1) < 7) {
                    base.weekStartsGroup.setVisibility(View.GONE);
                } else {
                    base.weekStartsGroup.setVisibility(View.VISIBLE);
                }
                DayAndWeekWidgetSettingsActivityBase.this.refreshPreview();
                DayAndWeekWidgetSettingsActivityBase.this.reloadEvents();
            }

            @Override
            public void onNothingSelected(AdapterView parent) {}
        });
        showVisibleHoursOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                base.settings.showVisibleHoursOnly = checked;
                // Guarded because the switch can change before the first layout has created the
                // coordinator.
                if (base.coordinator != null) {
                    DayAndWeekWidgetSettingsActivityBase.this.coordinator.invalidateLayout();
                }
                DayAndWeekWidgetSettingsActivityBase.this.startHourText.setEnabled(checked);
                DayAndWeekWidgetSettingsActivityBase.this.endHourText.setEnabled(checked);
                DayAndWeekWidgetSettingsActivityBase.this.updateIndentSwitchState();
                DayAndWeekWidgetSettingsActivityBase.this.reloadEvents();
            }
        });
        indentEventsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                base.settings.indentEvents = checked;
                // Changing the indent changes the event layout, so the coordinator's layout is
                // invalidated and the events are queried again.
                base.coordinator.invalidateLayout();
                DayAndWeekWidgetSettingsActivityBase.this.reloadEvents();
            }
        });
        hideDeclinedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                base.settings.hideDeclined = checked;
                base.reloadEvents();
            }
        });
        drawBgOverSkinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                base.settings.drawBgOverSkin = checked;
                base.refreshPreview();
            }
        });
        dimPastEventsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                base.settings.dimPastEvents = checked;
                base.refreshPreview();
            }
        });
        useDoubleHeaderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                WidgetSettings settings = base.settings;
                settings.useDoubleHeader = checked;
                // The double header changes both the skin drawable (updateSkin picks the
                // double_line variant) and the header height and arrangement.
                base.updateSkin(settings.theme);
                DayAndWeekWidgetSettingsActivityBase.this.applyHeaderStyle(checked, true);
                if (checked) {
                    // The info dialog appears each time the option is turned on, until the user
                    // chooses "don't show again", which stores the preference below.
                    if (DayAndWeekWidgetSettingsActivityBase.this.preferences.getBoolean("preferences_dont_show_header_tap_message",
                            false)) {
                        return;
                    }
                    DialogInterface.OnClickListener dontShowAgainListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = DayAndWeekWidgetSettingsActivityBase.this.preferences.edit();
                            editor.putBoolean("preferences_dont_show_header_tap_message", true);
                            editor.apply();
                        }
                    };
                    DialogUtils.showInfoWithDontShowAgain(DayAndWeekWidgetSettingsActivityBase.this, R.string.use_double_header_toast,
                            android.R.string.ok, null, R.string.dont_show_again, dontShowAgainListener);
                }
            }
        });
        adjustTextColorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                base.settings.adjustTextColor = checked;
                base.refreshPreview();
            }
        });
        highlightTodaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                base.settings.highlightToday = checked;
                base.refreshPreview();
            }
        });
        autoAdvancingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Only stored; the preview does not depend on it, so no refresh is needed.
                DayAndWeekWidgetSettingsActivityBase.this.settings.autoAdvance = checked;
            }
        });
        calendarsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DayAndWeekWidgetSettingsActivityBase.this.onCalendarsButtonClicked();
            }
        });
        eventColorHighlightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                base.settings.eventColorHighlight = position;
                base.refreshPreview();
            }

            @Override
            public void onNothingSelected(AdapterView parent) {}
        });
        headerColorPanel.setOnClickListener(colorPanelClickListener);
        headerColorPanel.setOnClickListener(colorPanelClickListener);
        headerTextColorPanel.setOnClickListener(colorPanelClickListener);
        dayOfWeekTextColorPanel.setOnClickListener(colorPanelClickListener);
        dayOfWeekBgColorPanel.setOnClickListener(colorPanelClickListener);
        hourTextColorPanel.setOnClickListener(colorPanelClickListener);
        hourBgColorPanel.setOnClickListener(colorPanelClickListener);
        primaryBgColorPanel.setOnClickListener(colorPanelClickListener);
        secondaryBgColorPanel.setOnClickListener(colorPanelClickListener);
        linePanel.setOnClickListener(colorPanelClickListener);
        todayColorPanel.setOnClickListener(colorPanelClickListener);
        eventColorPanel.setOnClickListener(colorPanelClickListener);
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                DayAndWeekWidgetSettingsActivityBase.this.alphaValueText.setText(Integer.toString(progress) + "%");
                if (fromUser) {
                    DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                    // Progress is a percentage. The integer division runs before Math.ceil, so the
                    // result is already truncated: 50% gives 12750 / 100 = 127.
                    base.settings.transparency = (int) Math.ceil(base.alphaSeekBar.getProgress() * 255 / 100);
                    DayAndWeekWidgetSettingsActivityBase.this.applyBackgroundAlpha();
                    DayAndWeekWidgetSettingsActivityBase.this.refreshPreview();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        titleSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                DayAndWeekWidgetSettingsActivityBase.this.titleSizeValueText.setText(Integer.toString(progress));
                if (fromUser) {
                    DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                    base.settings.titleSize = progress;
                    base.refreshPreview();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        thresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                // The label follows every change, including setProgress from applySettings. Only
                // user drags update the coordinator. Cached events are prepared again for the new
                // threshold; if none are cached, a new query is scheduled.
                base.thresholdText.setText(base.formatMinutes(progress));
                if (fromUser) {
                    DayAndWeekWidgetSettingsActivityBase base1 = DayAndWeekWidgetSettingsActivityBase.this;
                    base1.settings.threshold = progress;
                    base1.coordinator.setThreshold(DayAndWeekWidgetSettingsActivityBase.this.settings.threshold);
                    if (DayAndWeekWidgetSettingsActivityBase.this.events != null) {
                        DayAndWeekWidgetSettingsActivityBase.this.coordinator.setEvents(EventUtils.prepareEvents(DayAndWeekWidgetSettingsActivityBase.this.events));
                        DayAndWeekWidgetSettingsActivityBase.this.refreshPreview();
                    } else {
                        DayAndWeekWidgetSettingsActivityBase.this.reloadEvents();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                // The radius is stored on every change, but the blur runs only after the user has
                // stopped dragging for 500 ms. A programmatic change does not start a blur.
                base.settings.blurRadius = progress;
                base.blurValueText.setText(Integer.toString(progress));
                if (fromUser) {
                    // Debounce the wallpaper blur while the user drags
                    DayAndWeekWidgetSettingsActivityBase base1 = DayAndWeekWidgetSettingsActivityBase.this;
                    base1.blurHandler.removeCallbacks(base1.blurRunnable);
                    DayAndWeekWidgetSettingsActivityBase base2 = DayAndWeekWidgetSettingsActivityBase.this;
                    base2.blurHandler.postDelayed(base2.blurRunnable, 500L);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        // findViewById returns null when the layout has no upgrade button, so the listener is
        // attached only if the button exists.
        View view = upgradeButton;
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DayAndWeekWidgetSettingsActivityBase.this.launchUpgrade();
                }
            });
        }
    }

    /**
     * Applies only when SdkUtils reports system widget sizing. It writes -1, which counts as "no
     * scale factor", for this widget, and only if a value is currently stored.
     */
    protected void resetScaleFactor() {
        if (SdkUtils.usesSystemWidgetSizing()) {
            String key = String.format("appwidget%d_scale_factor", Integer.valueOf(appWidgetId));
            if (preferences.getFloat(key, -1.0F) != -1.0F) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putFloat(key, -1.0F);
                editor.apply();
            }
        }
    }

    protected void setupInsets() {
        LinearLayout bottomContainer = (LinearLayout) findViewById(R.id.bottom_container);
        CommonUtils.applyInsets(this, appBarLayout, bottomContainer);
    }

    /**
     * Overwrites the loaded preset in place, stored under presetId with the chosen size option.
     * The name for the toast is found by scanning the id list, which runs parallel to the name
     * list. With no preset loaded, it opens the create dialog instead. onPresetChanged runs right
     * away in both branches, before that dialog has been answered.
     */
    protected void savePreset() {
        if (!canSaveSettings()) {
            DialogUtils.showMessage(this, R.string.preset_save_error);
            return;
        }
        SharedPreferences presetPreferences = getPresetPreferences();
        if (presetId != 0) {
            readSettingsFromViews();
            int sizeOption = widgetSizeSpinner.getSelectedItemPosition();
            String names = presetPreferences.getString("day_and_week_widget_preset_names", null);
            String[] ids = presetPreferences.getString("day_and_week_widget_preset_ids", null).split(Pattern.quote("*&_"));
            String[] nameList = names.split(Pattern.quote("*&_"));
            int index = 0;
            while (true) {
                if (index >= ids.length) {
                    index = -1;
                    break;
                }
                if (Integer.parseInt(ids[index]) == presetId) {
                    break;
                }
                index++;
            }
            WidgetSettingsStore.saveSettings(this, settings, presetPreferences, presetId, sizeOption);
            Toast.makeText(this, String.format(getResources().getString(R.string.preset_saved), nameList[index]), 0).show();
        } else {
            createPreset();
        }
        onPresetChanged();
    }

    @Override
    public void onLoaderReset(Loader loader) {}

    /**
     * Themes 1 to 4 use a fixed skin drawable as the background image. Themes 5 and 6 put the
     * blurred wallpaper behind a translucent overlay skin. For both groups, a double header picks
     * the double_line drawable. Theme 0 and other values leave the images as they are.
     */
    protected void updateSkin(int theme) {
        switch (theme) {
            case 1:
                if (settings.useDoubleHeader) {
                    backgroundImage.setImageResource(R.drawable.darkness_double_line);
                    break;
                }
                backgroundImage.setImageResource(R.drawable.darkness);
                break;
            case 2:
                if (settings.useDoubleHeader) {
                    backgroundImage.setImageResource(R.drawable.brightness_double_line);
                    break;
                }
                backgroundImage.setImageResource(R.drawable.brightness);
                break;
            case 3:
                if (settings.useDoubleHeader) {
                    backgroundImage.setImageResource(R.drawable.modern_double_line);
                    break;
                }
                backgroundImage.setImageResource(R.drawable.modern);
                break;
            case 4:
                if (settings.useDoubleHeader) {
                    backgroundImage.setImageResource(R.drawable.classic_double_line);
                    break;
                }
                backgroundImage.setImageResource(R.drawable.classic);
                break;
            case 5:
                backgroundImage.setImageBitmap(getWallpaperBitmap());
                if (settings.useDoubleHeader) {
                    skinImage.setImageResource(R.drawable.translucent_double_line);
                    break;
                }
                skinImage.setImageResource(R.drawable.translucent);
                break;
            case 6:
                backgroundImage.setImageBitmap(getWallpaperBitmap());
                if (settings.useDoubleHeader) {
                    skinImage.setImageResource(R.drawable.translucent_dark_double_line);
                    break;
                }
                skinImage.setImageResource(R.drawable.translucent_dark);
                break;
            default:
                break;
        }
    }

    /**
     * Shows a dialog asking for the preset name. On OK, the current settings are saved under a new
     * id, and the name and id are appended to the two joined preference strings.
     */
    protected void createPreset() {
        if (!canSaveSettings()) {
            DialogUtils.showMessage(this, R.string.preset_save_error);
            return;
        }
        String okText = getString(android.R.string.ok);
        String cancelText = getString(android.R.string.cancel);
        SharedPreferences presetPreferences = getPresetPreferences();
        String ids = presetPreferences.getString("day_and_week_widget_preset_ids", null);
        String names = presetPreferences.getString("day_and_week_widget_preset_names", null);
        int nextId;
        if (ids != null) {
            String[] idList;
            if (ids.contains("*&_")) {
                idList = ids.split(Pattern.quote("*&_"));
            } else {
                idList = new String[]{ids};
            }
            // The next id is the last stored id plus one. For example, ids
            // "-2147483648*&_-2147483647" give -2147483646.
            nextId = Integer.parseInt(idList[idList.length - 1]) + 1;
        } else {
            // The first preset gets Integer.MIN_VALUE, so its id is never 0, which is the "no
            // preset" marker.
            nextId = Integer.MIN_VALUE;
        }
        int titleId = R.string.create_preset;
        View view = getLayoutInflater().inflate(R.layout.new_preset, null);
        EditText nameEditText = (EditText) view.findViewById(R.id.preset_name_edittext);
        int newId = nextId;
        AlertDialog dialog = new MaterialAlertDialogBuilder(this).setTitle(titleId)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                DayAndWeekWidgetSettingsActivityBase.this.readSettingsFromViews();
                int sizeOption = DayAndWeekWidgetSettingsActivityBase.this.widgetSizeSpinner.getSelectedItemPosition();
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                WidgetSettingsStore.saveSettings(base, base.settings, presetPreferences, newId, sizeOption);
                SharedPreferences.Editor editor = presetPreferences.edit();
                String name = nameEditText.getText().toString();
                String newNames = names == null ? name : names + "*&_" + name;
                // With no ids stored yet, this writes Integer.MIN_VALUE, which equals newId in
                // that case, so the two lists stay parallel.
                String newIds = ids == null ? String.valueOf(Integer.MIN_VALUE) : ids + "*&_" + newId;
                editor.putString("day_and_week_widget_preset_names", newNames);
                editor.putString("day_and_week_widget_preset_ids", newIds);
                editor.apply();
                String message = String.format(DayAndWeekWidgetSettingsActivityBase.this.getResources()
                        .getString(R.string.preset_saved), name);
                Toast.makeText(DayAndWeekWidgetSettingsActivityBase.this, message, 1).show();
                DayAndWeekWidgetSettingsActivityBase.this.getSupportActionBar().setTitle(name);
                DayAndWeekWidgetSettingsActivityBase.this.presetId = newId;
                DayAndWeekWidgetSettingsActivityBase.this.updateMenuItems();
                DayAndWeekWidgetSettingsActivityBase.this.onPresetChanged();
            }
        }).setNegativeButton(cancelText, null).setView(view).create();
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // OK is enabled only when the trimmed name is non-empty. The onShow listener below
                // disables it at first, because getButton returns the button only after the dialog
                // is shown.
                dialog.getButton(-1).setEnabled(!TextUtils.isEmpty(editable.toString().trim()));
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                ((AlertDialog) di).getButton(-1).setEnabled(false);
            }
        });
        dialog.show();
    }

    /**
     * Copies a settings object into every control, then refreshes the dependent visibility, the
     * header colors, the skin and the alpha. It rebuilds startTime and endTime from the stored
     * hour and minute before formatting the two hour labels.
     */
    protected void applySettings(DayAndWeekWidgetSettings widgetSettings) {
        int startHour = widgetSettings.startHour;
        Time time = new Time();
        startTime = time;
        time.minute = widgetSettings.startMinute;
        time.second = 0;
        time.hour = startHour;
        int flags;
        if (is24HourFormat()) {
            flags = 129;
        } else {
            flags = 65;
        }
        // Maps the stored day code back to a spinner position; see weekStartDays.
        for (int i = 0; i < 3; i++) {
            if (weekStartDays[i] == widgetSettings.firstDayOfWeek) {
                weekStartSpinner.setSelection(i);
                break;
            }
        }
        themeSpinner.setSelection(widgetSettings.theme);
        colorSchemeSpinner.setSelection(widgetSettings.colorScheme);
        timedEventAsAllDaySpinner.setSelection(widgetSettings.timedEventAsAllDay);
        startHourText.setText(DateUtils.formatDateTime(this, startTime.toMillis(true), flags));
        int endHour = widgetSettings.endHour;
        Time time1 = new Time();
        endTime = time1;
        time1.hour = endHour;
        time1.minute = widgetSettings.endMinute;
        time1.second = 0;
        endHourText.setText(DateUtils.formatDateTime(this, time1.toMillis(true), flags));
        headerColorPanel.setColor(widgetSettings.headerColor);
        headerTextColorPanel.setColor(widgetSettings.headerTextColor);
        showDateSwitch.setChecked(widgetSettings.showDate);
        use24HourSwitch.setChecked(widgetSettings.use24Hour);
        showWeekNumberSwitch.setChecked(widgetSettings.showWeekNumber);
        showVisibleHoursOnlySwitch.setChecked(widgetSettings.showVisibleHoursOnly);
        dayOfWeekTextColorPanel.setColor(widgetSettings.dayOfWeekTextColor);
        dayOfWeekBgColorPanel.setColor(widgetSettings.dayOfWeekBgColor);
        hourTextColorPanel.setColor(widgetSettings.hourTextColor);
        hourBgColorPanel.setColor(widgetSettings.hourBgColor);
        primaryBgColorPanel.setColor(widgetSettings.primaryBgColor);
        secondaryBgColorPanel.setColor(widgetSettings.secondaryBgColor);
        eventColorPanel.setColor(widgetSettings.eventColor);
        linePanel.setColor(widgetSettings.lineColor);
        todayColorPanel.setColor(widgetSettings.todayColor);
        eventColorHighlightSpinner.setSelection(widgetSettings.eventColorHighlight);
        // Converts transparency back to a percentage, rounding up. 127 gives ceil(49.8) = 50,
        // which the seek bar turns back into 127, so the value survives the round trip.
        double transparency = widgetSettings.transparency;
        int percent = (int) Math.ceil(transparency * 100.0 / 255.0);
        alphaSeekBar.setProgress(percent);
        alphaValueText.setText(Integer.toString(percent) + "%");
        titleSizeSeekBar.setProgress(widgetSettings.titleSize);
        titleSizeValueText.setText(Integer.toString(widgetSettings.titleSize));
        // The maximum is raised to 120 minutes before setProgress, so thresholds up to 120 are not
        // clamped to the default maximum of 100.
        thresholdSeekBar.setMax(120);
        thresholdSeekBar.setProgress(widgetSettings.threshold);
        thresholdText.setText(formatMinutes(widgetSettings.threshold));
        blurSeekBar.setProgress(widgetSettings.blurRadius);
        blurValueText.setText(Integer.toString(widgetSettings.blurRadius));
        weekNumberStandardSpinner.setSelection(widgetSettings.weekNumberStandard);
        allDayEventDisplaySpinner.setSelection(widgetSettings.allDayEventDisplay);
        // Days are stored counting from 1, and spinner positions count from 0.
        daysSpinner.setSelection(widgetSettings.days - 1);
        indentEventsSwitch.setChecked(widgetSettings.indentEvents);
        hideDeclinedSwitch.setChecked(widgetSettings.hideDeclined);
        drawBgOverSkinSwitch.setChecked(widgetSettings.drawBgOverSkin);
        dimPastEventsSwitch.setChecked(widgetSettings.dimPastEvents);
        useDoubleHeaderSwitch.setChecked(widgetSettings.useDoubleHeader);
        adjustTextColorSwitch.setChecked(widgetSettings.adjustTextColor);
        highlightTodaySwitch.setChecked(widgetSettings.highlightToday);
        autoAdvancingSwitch.setChecked(widgetSettings.autoAdvance);
        // The tag holds the stored action index next to the spinner selection.
        tapSpinner.setTag(Integer.valueOf(widgetSettings.tapAction));
        tapSpinner.setSelection(widgetSettings.tapAction);
        emptyCellTapSpinner.setTag(Integer.valueOf(widgetSettings.emptyCellTapAction));
        emptyCellTapSpinner.setSelection(widgetSettings.emptyCellTapAction);
        overlappingEventSpinner.setSelection(widgetSettings.overlappingEventDisplay);
        if (widgetSettings.days < 7) {
            weekStartsGroup.setVisibility(View.GONE);
        } else {
            weekStartsGroup.setVisibility(View.VISIBLE);
        }
        applyHeaderStyle(widgetSettings.useDoubleHeader, true);
        // The third size option exists only when an explicit size is stored (see
        // setupWidgetSizeSpinner), so index 2 is valid here.
        if (hasExplicitSize()) {
            widgetSizeSpinner.setSelection(2);
        }
        updateHourRangeState();
        updateWeekNumberGroup();
        updateThresholdState();
        applyHeaderColors();
        updateThemeViews(widgetSettings.theme);
        updateSkin(widgetSettings.theme);
        applyBackgroundAlpha();
    }

    /**
     * Clears the widget's stored state first. If canSaveSettings refuses, it shows the upgrade
     * prompt and stays on the screen. Otherwise it returns RESULT_OK (-1) with the widget id.
     */
    public void saveAndFinish(int widgetId) {
        WidgetStateStore.reset(widgetId);
        if (!canSaveSettings()) {
            showUpgradeMessage(true, R.string.want_to_upgrade_before_finish);
            return;
        }
        int sizeOption = widgetSizeSpinner.getSelectedItemPosition();
        Intent intent = new Intent();
        intent.putExtra("appWidgetId", widgetId);
        setResult(-1, intent);
        // Reads the controls back into settings before comparing, so values held only in the views
        // count as changes.
        readSettingsFromViews();
        if (hasChanges()) {
            WidgetSettingsStore.saveSettings(this, settings, preferences, appWidgetId, sizeOption);
            resetScaleFactor();
            updateWidget();
        } else if (sizeOption == 0 && hasExplicitSize()) {
            String widthKey = String.format("appwidget%d_explicit_width", Integer.valueOf(appWidgetId));
            String heightKey = String.format("appwidget%d_explicit_height", Integer.valueOf(appWidgetId));
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(widthKey, -1);
            editor.putInt(heightKey, -1);
            editor.apply();
            updateWidget();
        } else if (calendarPermissionGranted) {
            updateWidget();
        }
        // Size option 1 hands over to the subclass's resize flow instead of finishing the
        // activity.
        if (sizeOption == 1) {
            startWidgetResize();
        } else {
            finish();
        }
    }

    protected void applyCurrentSettings() {
        applySettings(settings);
    }

    protected void setAppBarColor(AppBarLayout layout) {
        CommonUtils.applyAppBarColor(this, layout, SurfaceColors.SURFACE_2.getColor(this));
    }

    /**
     * Shows only the first two color schemes from the resource array, so the scheme values stored
     * in settings are 0 or 1.
     */
    protected void setupColorSchemeSpinner() {
        String[] stringArray = getResources().getStringArray(R.array.color_schemes_day_week);
        colorSchemes = new String[2];
        int i = 0;
        while (true) {
            String[] schemes = colorSchemes;
            if (i >= schemes.length) {
                break;
            }
            schemes[i] = stringArray[i];
            i++;
        }
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, colorSchemes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorSchemeSpinner.setAdapter(adapter);
    }

    /**
     * The action list is loaded from resources once. Choosing any action other than the first
     * without premium keeps the choice but marks the spinner with an error and shows the upgrade
     * prompt.
     */
    protected void setupEmptyCellTapSpinner() {
        if (emptyCellTapActions == null) {
            emptyCellTapActions = getResources().getStringArray(R.array.tap_actions_for_empty_cells);
        }
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, emptyCellTapActions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        emptyCellTapSpinner.setAdapter(adapter);
        emptyCellTapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                if (!DayAndWeekWidgetSettingsActivityBase.this.isPremium() && position > 0) {
                    DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                    base.setSpinnerError(base.emptyCellTapSpinner, base.premiumOnlyError);
                    DayAndWeekWidgetSettingsActivityBase.this.showUpgradeMessage(true, R.string.want_to_upgrade);
                } else {
                    DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                    base.setSpinnerError(base.emptyCellTapSpinner, null);
                }
                DayAndWeekWidgetSettingsActivityBase.this.settings.emptyCellTapAction = position;
            }

            @Override
            public void onNothingSelected(AdapterView parent) {}
        });
    }

    /**
     * Looks up the loaded preset's name for the confirmation text. With one stored preset, that
     * name is used directly; otherwise the id list is scanned. If nothing matches, or no preset is
     * loaded, the text is formatted with null.
     */
    protected void confirmDeletePreset() {
        String presetName;
        lookup: {
            if (presetId != 0) {
                SharedPreferences presetPreferences = getPresetPreferences();
                String names = presetPreferences.getString("day_and_week_widget_preset_names", null);
                String ids = presetPreferences.getString("day_and_week_widget_preset_ids", null);
                String[] nameList;
                if (names.contains("*&_")) {
                    nameList = names.split(Pattern.quote("*&_"));
                } else {
                    nameList = new String[]{names};
                }
                String[] idList = ids.contains("*&_") ? ids.split(Pattern.quote("*&_")) : new String[]{ids};
                int length = nameList.length;
                if (length == 1) {
                    presetName = nameList[0];
                } else {
                    for (int i = 0; i < length; i++) {
                        if (Integer.parseInt(idList[i]) == presetId) {
                            presetName = nameList[i];
                            break lookup;
                        }
                    }
                    presetName = null;
                }
            } else {
                presetName = null;
            }
        }
        DialogUtils.showConfirmation(this, String.format(getString(R.string.preset_delete_alert), presetName),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DayAndWeekWidgetSettingsActivityBase.this.deletePreset();
            }
        }, null);
    }

    /**
     * True when any premium-only choice is active: a non-default theme or scheme, a custom event,
     * primary or secondary background color (read from the panels, where Integer.MIN_VALUE means
     * default), or any tap action other than the first.
     */
    protected boolean usesPremiumFeatures() {
        WidgetSettings settings = this.settings;
        if (settings.theme > 0) {
            return true;
        }
        if (settings.colorScheme > 0) {
            return true;
        }
        if (eventColorPanel.getColor() != Integer.MIN_VALUE) {
            return true;
        }
        if (primaryBgColorPanel.getColor() != Integer.MIN_VALUE) {
            return true;
        }
        if (secondaryBgColorPanel.getColor() != Integer.MIN_VALUE) {
            return true;
        }
        DayAndWeekWidgetSettings dayAndWeekSettings = this.settings;
        if (dayAndWeekSettings.tapAction > 0) {
            return true;
        }
        return dayAndWeekSettings.emptyCellTapAction > 0;
    }

    /**
     * Sets the error on the first child of the panel's parent, which must be the panel's TextView
     * label, or the cast fails.
     */
    protected void setPanelError(ColorPanelView view, String error) {
        ((TextView) ((ViewGroup) view.getParent()).getChildAt(0)).setError(error);
    }

    /**
     * A new overlapping mode changes whether the threshold applies. When the coordinator exists,
     * the mode is passed to it and the cached events are prepared again; if none are cached, a new
     * query is scheduled.
     */
    protected void setupOverlappingSpinner() {
        String[] stringArray = getResources().getStringArray(R.array.overlapping_events_display_options);
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, stringArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        overlappingEventSpinner.setAdapter(adapter);
        overlappingEventSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                base.settings.overlappingEventDisplay = position;
                base.updateThresholdState();
                if (DayAndWeekWidgetSettingsActivityBase.this.coordinator != null) {
                    DayAndWeekWidgetSettingsActivityBase.this.coordinator.setOverlappingDisplayMode(DayAndWeekWidgetSettingsActivityBase.this.settings.overlappingEventDisplay);
                    if (DayAndWeekWidgetSettingsActivityBase.this.events != null) {
                        DayAndWeekWidgetSettingsActivityBase.this.coordinator.setEvents(EventUtils.prepareEvents(DayAndWeekWidgetSettingsActivityBase.this.events));
                        DayAndWeekWidgetSettingsActivityBase.this.refreshPreview();
                    } else {
                        DayAndWeekWidgetSettingsActivityBase.this.reloadEvents();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {}
        });
    }

    /**
     * Removes the loaded preset from both joined lists. With one preset, both keys are set to
     * null. Otherwise every other entry is kept and the trailing separator is cut off. For
     * example, deleting id -2147483647 from ids "-2147483648*&_-2147483647*&_-2147483646" with
     * names "A*&_B*&_C" leaves "A*&_C" and "-2147483648*&_-2147483646".
     */
    protected void deletePreset() {
        if (presetId != 0) {
            SharedPreferences presetPreferences = getPresetPreferences();
            String names = presetPreferences.getString("day_and_week_widget_preset_names", null);
            String ids = presetPreferences.getString("day_and_week_widget_preset_ids", null);
            String[] nameList;
            if (names.contains("*&_")) {
                nameList = names.split(Pattern.quote("*&_"));
            } else {
                nameList = new String[]{names};
            }
            String[] idList;
            if (ids.contains("*&_")) {
                idList = ids.split(Pattern.quote("*&_"));
            } else {
                idList = new String[]{ids};
            }
            int length = nameList.length;
            StringBuilder namesBuilder = new StringBuilder();
            StringBuilder idsBuilder = new StringBuilder();
            String deletedName;
            if (length == 1) {
                deletedName = nameList[0];
                SharedPreferences.Editor editor = presetPreferences.edit();
                editor.putString("day_and_week_widget_preset_names", null);
                editor.putString("day_and_week_widget_preset_ids", null);
                editor.apply();
            } else {
                deletedName = null;
                for (int i = 0; i < length; i++) {
                    if (Integer.parseInt(idList[i]) == presetId) {
                        deletedName = nameList[i];
                    } else {
                        namesBuilder.append(nameList[i]);
                        namesBuilder.append("*&_");
                        idsBuilder.append(idList[i]);
                        idsBuilder.append("*&_");
                    }
                }
                SharedPreferences.Editor editor = presetPreferences.edit();
                String joinedNames = namesBuilder.toString();
                String joinedIds = idsBuilder.toString();
                String newNames = joinedNames.endsWith("*&_") ? joinedNames.substring(0, joinedNames.lastIndexOf("*&_")) : joinedNames;
                String newIds = joinedIds.endsWith("*&_") ? joinedIds.substring(0, joinedIds.lastIndexOf("*&_")) : joinedIds;
                editor.putString("day_and_week_widget_preset_names", newNames);
                editor.putString("day_and_week_widget_preset_ids", newIds);
                editor.apply();
            }
            CommonUtils.removePreset(presetPreferences, presetId);
            // Back to the "no preset" state: the save and delete items are hidden and the title is
            // cleared.
            presetId = 0;
            updateMenuItems();
            Toast.makeText(this, String.format(getResources().getString(R.string.preset_deleted), deletedName), 0).show();
            getSupportActionBar().setTitle(null);
            onPresetChanged();
        }
    }

    /**
     * Caps the blur radius at 50; loadWallpaper then applies a floor of 5.
     */
    protected void setupBlurSeekBar() {
        blurSeekBar.setMax(50);
    }

    /**
     * The title gets a week number suffix when enabled, e.g. "(W12)". The date range is handed to
     * the coordinator before previewView.renderToBitmap() runs, and any exception from that call is dropped.
     */
    protected void refreshPreview() {
        if (!previewReady) {
            return;
        }
        Calendar instance = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        instance.setTimeInMillis(getStartTime());
        DateRange range = getDateRange(instance);
        // titleBuilder is shared with print; both reset it before they build a title.
        titleBuilder.setLength(0);
        titleBuilder.append(formatTitle(range, dateStringBuilder, dateFormatter));
        if (settings.showWeekNumber) {
            int weekNumber = getWeekNumber();
            titleBuilder.append(" ");
            titleBuilder.append("(W");
            titleBuilder.append(weekNumber);
            titleBuilder.append(")");
        }
        titleText.setText(titleBuilder.toString());
        coordinator.setDateRange(range);
        try {
            previewView.renderToBitmap();
        } catch (Exception e) {}
    }

    /**
     * Tap actions are loaded once. Picking any action other than the first without premium marks
     * the spinner with an error and shows the upgrade prompt, but the selection stays in settings.
     */
    protected void setupTapSpinner() {
        if (tapActions == null) {
            tapActions = getResources().getStringArray(R.array.tap_actions);
        }
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, tapActions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tapSpinner.setAdapter(adapter);
        tapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                if (!DayAndWeekWidgetSettingsActivityBase.this.isPremium() && position > 0) {
                    DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                    base.setSpinnerError(base.tapSpinner, base.premiumOnlyError);
                    DayAndWeekWidgetSettingsActivityBase.this.showUpgradeMessage(true, R.string.want_to_upgrade);
                } else {
                    DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                    base.setSpinnerError(base.tapSpinner, null);
                }
                DayAndWeekWidgetSettingsActivityBase.this.settings.tapAction = position;
            }

            @Override
            public void onNothingSelected(AdapterView parent) {}
        });
    }

    /**
     * Drops entries 1 and 2 of the themes resource and keeps the rest in order. For example, a
     * 9-entry array becomes 7 entries taken from indexes 0, 3, 4, 5, 6, 7 and 8. Stored theme
     * values index this filtered list, which updateThemeViews and updateSkin rely on.
     */
    protected void setupThemeSpinner() {
        String[] stringArray = getResources().getStringArray(R.array.themes);
        themes = new String[stringArray.length - 2];
        int count = 0;
        for (int i = 0; i < stringArray.length; i++) {
            if (i == 0 || i > 2) {
                themes[count] = stringArray[i];
                count++;
            }
        }
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, themes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        themeSpinner.setAdapter(adapter);
    }

    /**
     * Loaded lazily once and passed to each color picker as the label of its default button.
     */
    protected String getDefaultLabel() {
        if (defaultLabel == null) {
            defaultLabel = getResources().getString(R.string.default_label);
        }
        return defaultLabel;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onEventsLoaded(loader, (Cursor) data);
    }

    /**
     * Adds settings.days calendar days to the start and subtracts one second, so a 7-day range
     * starting Monday 00:00 ends Sunday 23:59:59.
     */
    protected long getEndTime(long startMillis) {
        Calendar instance = Calendar.getInstance(TimeZone.getTimeZone(this.timeZoneId));
        instance.setTimeInMillis(startMillis);
        instance.set(5, instance.get(5) + settings.days);
        return instance.getTimeInMillis() - 1000L;
    }

    /**
     * Binds all views, loads the widget's settings, and waits for the first layout to create the
     * preview coordinator. The spinner adapters must be set before applyCurrentSettings, and
     * registerListeners must run last.
     */
    protected void setupViews() {
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        generalTab = (FrameLayout) findViewById(R.id.general_tab);
        themeTab = (FrameLayout) findViewById(R.id.theme_tab);
        advancedTab = (FrameLayout) findViewById(R.id.advanced_tab);
        rootLayout = (RelativeLayout) findViewById(R.id.root);
        previewView = (WidgetDrawView) findViewById(R.id.image);
        themeSpinner = (AppCompatSpinner) findViewById(R.id.theme_spinner);
        colorSchemeSpinner = (AppCompatSpinner) findViewById(R.id.color_scheme_spinner);
        timedEventAsAllDaySpinner = (AppCompatSpinner) findViewById(R.id.timed_event_as_allday_spinner);
        titleText = (TextView) findViewById(R.id.title);
        titleSizeValueText = (TextView) findViewById(R.id.titleSizeValue);
        todayIcon = (ImageView) findViewById(R.id.today);
        settingIcon = (ImageView) findViewById(R.id.setting);
        backgroundImage = (ImageView) findViewById(R.id.bg);
        skinImage = (ImageView) findViewById(R.id.skin);
        nextIcon = (ImageView) findViewById(R.id.next);
        prevIcon = (ImageView) findViewById(R.id.prev);
        headerBackgroundImage = (ImageView) findViewById(R.id.headerBg);
        weekStartsGroup = (LinearLayout) findViewById(R.id.weekStartsGroup);
        weekStartSpinner = (AppCompatSpinner) findViewById(R.id.week_start_days);
        showDateSwitch = (SwitchCompat) findViewById(R.id.show_date_checkbox);
        use24HourSwitch = (SwitchCompat) findViewById(R.id.use_24h_checkbox);
        showWeekNumberSwitch = (SwitchCompat) findViewById(R.id.show_week_number_checkbox);
        weekNumberStandardGroup = (LinearLayout) findViewById(R.id.weekNumberStandardGroup);
        weekNumberStandardSpinner = (AppCompatSpinner) findViewById(R.id.week_number_standard_spinner);
        overlappingEventSpinner = (AppCompatSpinner) findViewById(R.id.overlapping_event_display_spinner);
        startHourText = (TextView) findViewById(R.id.start_hour_textview);
        endHourText = (TextView) findViewById(R.id.end_hour_textview);
        showVisibleHoursOnlySwitch = (SwitchCompat) findViewById(R.id.show_visible_hours_only_checkbox);
        indentEventsSwitch = (SwitchCompat) findViewById(R.id.indent_events_base_time_checkbox);
        hideDeclinedSwitch = (SwitchCompat) findViewById(R.id.hide_declined_events_checkbox);
        drawBgOverSkinGroup = (LinearLayout) findViewById(R.id.draw_bg_over_skin_group);
        drawBgOverSkinSwitch = (SwitchCompat) findViewById(R.id.draw_bg_over_skin_checkbox);
        dimPastEventsSwitch = (SwitchCompat) findViewById(R.id.dim_past_events_checkbox);
        useDoubleHeaderSwitch = (SwitchCompat) findViewById(R.id.use_double_header_checkbox);
        adjustTextColorSwitch = (SwitchCompat) findViewById(R.id.adjust_text_color_checkbox);
        highlightTodaySwitch = (SwitchCompat) findViewById(R.id.highlight_today_day_of_week_checkbox);
        autoAdvancingSwitch = (SwitchCompat) findViewById(R.id.auto_advancing_checkbox);
        calendarsButton = (Button) findViewById(R.id.calendars_to_display_button);
        headerColorPanel = (ColorPanelView) findViewById(R.id.header_color_panel);
        headerTextColorPanel = (ColorPanelView) findViewById(R.id.header_text_color_panel);
        dayOfWeekTextColorPanel = (ColorPanelView) findViewById(R.id.day_of_week_text_color_panel);
        dayOfWeekBgColorPanel = (ColorPanelView) findViewById(R.id.day_of_week_bg_color_panel);
        hourTextColorPanel = (ColorPanelView) findViewById(R.id.hour_text_color_panel);
        hourBgColorPanel = (ColorPanelView) findViewById(R.id.hour_bg_color_panel);
        primaryBgColorPanel = (ColorPanelView) findViewById(R.id.primary_bg_color_panel);
        secondaryBgColorPanel = (ColorPanelView) findViewById(R.id.secondary_bg_color_panel);
        eventColorPanel = (ColorPanelView) findViewById(R.id.event_color_panel);
        linePanel = (ColorPanelView) findViewById(R.id.line_color_panel);
        todayColorPanel = (ColorPanelView) findViewById(R.id.today_color_panel);
        alphaSeekBar = (AppCompatSeekBar) findViewById(R.id.alphaSeekBar);
        titleSizeSeekBar = (AppCompatSeekBar) findViewById(R.id.titleSeekBar);
        alphaValueText = (TextView) findViewById(R.id.alphaValue);
        thresholdGroup = (LinearLayout) findViewById(R.id.threshold_group);
        thresholdSeekBar = (AppCompatSeekBar) findViewById(R.id.threshold_seekbar);
        thresholdText = (TextView) findViewById(R.id.threshold);
        blurSeekBar = (AppCompatSeekBar) findViewById(R.id.blurSeekBar);
        blurValueText = (TextView) findViewById(R.id.blurValue);
        allDayEventDisplaySpinner = (AppCompatSpinner) findViewById(R.id.allday_event_display_spinner);
        daysSpinner = (AppCompatSpinner) findViewById(R.id.view_settings_spinner);
        eventColorHighlightSpinner = (AppCompatSpinner) findViewById(R.id.event_color_highlight_spinner);
        tapSpinner = (AppCompatSpinner) findViewById(R.id.tap_spinner);
        emptyCellTapSpinner = (AppCompatSpinner) findViewById(R.id.empty_cell_tap_spinner);
        widgetSizeSpinner = (AppCompatSpinner) findViewById(R.id.widget_size_spinner);
        generalTab.setVisibility(View.VISIBLE);
        themeTab.setVisibility(View.GONE);
        advancedTab.setVisibility(View.GONE);
        prevIcon.setVisibility(View.VISIBLE);
        nextIcon.setVisibility(View.VISIBLE);
        todayIcon.setVisibility(View.VISIBLE);
        settingIcon.setVisibility(View.VISIBLE);
        headerColorGroup = (LinearLayout) findViewById(R.id.header_color_panel_group);
        colorSchemesGroup = (LinearLayout) findViewById(R.id.color_schemes_group);
        primaryBgColorGroup = (LinearLayout) findViewById(R.id.primaryBgColorGroup);
        secondaryBgColorGroup = (LinearLayout) findViewById(R.id.secondaryBgColorGroup);
        dayLabelsBgColorGroup = (LinearLayout) findViewById(R.id.dayLabelsBgColorGroup);
        hourBgColorGroup = (LinearLayout) findViewById(R.id.hourBgColorGroup);
        blurContainer = (LinearLayout) findViewById(R.id.blurContainer);
        upgradeDivider = findViewById(R.id.upgrade_button_divider);
        upgradeButton = (Button) findViewById(R.id.upgrade);
        Intent intent = getIntent();
        if (intent != null) {
            // Without an intent, appWidgetId keeps its default of 0, and the settings are loaded
            // and saved under that id.
            appWidgetId = intent.getIntExtra("appWidgetId", -1);
        }
        titleSizeSeekBar.setMax(30);
        // originalSettings keeps the loaded values, and settings is a clone that the controls
        // change, so hasChanges can compare the two.
        settings = (originalSettings = WidgetSettingsStore.loadSettings(this, preferences, appWidgetId)).clone();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions 0, 1 and 2 show the general, theme and advanced panels, each alone.
                // Any other position leaves the panels as they are.
                int position = tab.getPosition();
                if (position != 0) {
                    if (position != 1) {
                        if (position == 2) {
                            DayAndWeekWidgetSettingsActivityBase.this.generalTab.setVisibility(View.GONE);
                            DayAndWeekWidgetSettingsActivityBase.this.themeTab.setVisibility(View.GONE);
                            DayAndWeekWidgetSettingsActivityBase.this.advancedTab.setVisibility(View.VISIBLE);
                        }
                    } else {
                        DayAndWeekWidgetSettingsActivityBase.this.generalTab.setVisibility(View.GONE);
                        DayAndWeekWidgetSettingsActivityBase.this.themeTab.setVisibility(View.VISIBLE);
                        DayAndWeekWidgetSettingsActivityBase.this.advancedTab.setVisibility(View.GONE);
                    }
                } else {
                    DayAndWeekWidgetSettingsActivityBase.this.generalTab.setVisibility(View.VISIBLE);
                    DayAndWeekWidgetSettingsActivityBase.this.themeTab.setVisibility(View.GONE);
                    DayAndWeekWidgetSettingsActivityBase.this.advancedTab.setVisibility(View.GONE);
                }
            }
        });
        todayInRange = isTodayInRange();
        // This first query runs before the coordinator exists, so getSelection ignores
        // hideDeclined. The reloadEvents call in the layout listener queries again with it
        // applied.
        startEventLoader();
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                base.previewWidth = base.rootLayout.getWidth();
                DayAndWeekWidgetSettingsActivityBase base1 = DayAndWeekWidgetSettingsActivityBase.this;
                base1.previewHeight = base1.rootLayout.getHeight();
                DayAndWeekWidgetSettingsActivityBase base2 = DayAndWeekWidgetSettingsActivityBase.this;
                int width = base2.previewWidth;
                // The preview drawing area excludes the header strip: 48 dp with a double header,
                // otherwise 32 dp.
                int height = base2.previewHeight - DisplayUtils.dpToPixels(base2, base2.settings.useDoubleHeader ? 48 : 32);
                // The listener removes itself on its first call, so the coordinator is created
                // only once.
                if (SdkUtils.isJellyBeanOrLater()) {
                    DayAndWeekWidgetSettingsActivityBase.this.rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    DayAndWeekWidgetSettingsActivityBase.this.rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                DayAndWeekWidgetSettingsActivityBase base3 = DayAndWeekWidgetSettingsActivityBase.this;
                base3.layoutDone = true;
                base3.coordinator = new DayAndWeekCoordinator();
                DayAndWeekWidgetSettingsActivityBase.this.coordinator.width = width;
                DayAndWeekWidgetSettingsActivityBase.this.coordinator.height = height;
                DayAndWeekWidgetSettingsActivityBase.this.coordinator.setSettings(DayAndWeekWidgetSettingsActivityBase.this.settings);
                DayAndWeekWidgetSettingsActivityBase.this.coordinator.setTimeZone(DayAndWeekWidgetSettingsActivityBase.this.timeZoneId);
                // Asks for a new query now that the coordinator exists, so the declined filter and
                // the layout settings are applied.
                DayAndWeekWidgetSettingsActivityBase.this.reloadEvents();
                DayAndWeekWidgetSettingsActivityBase base4 = DayAndWeekWidgetSettingsActivityBase.this;
                if (!base4.previewReady) {
                    base4.previewReady = true;
                    base4.previewView.setCoordinator(DayAndWeekWidgetSettingsActivityBase.this.coordinator);
                    DayAndWeekWidgetSettingsActivityBase.this.refreshPreview();
                    DayAndWeekWidgetSettingsActivityBase.this.applyHeaderColors();
                }
            }
        });
        // The adapters are filled before applyCurrentSettings, so its setSelection calls have
        // entries to select.
        setupWeekNumberStandardSpinner();
        setupThemeSpinner();
        setupColorSchemeSpinner();
        setupWeekStartSpinner();
        setupTapSpinner();
        setupEmptyCellTapSpinner();
        setupOverlappingSpinner();
        setupWidgetSizeSpinner();
        applyCurrentSettings();
        setupBlurSeekBar();
        registerListeners();
    }

    /**
     * Presets live in their own preferences file, apart from the per-widget settings in
     * preferences.
     */
    protected SharedPreferences getPresetPreferences() {
        return CommonUtils.getPreferences(this, "com.jalvivex.vera.calendarplus.widgets.day_and_week_widget_presets");
    }

    protected void setupWeekNumberStandardSpinner() {
        String[] stringArray = getResources().getStringArray(R.array.week_number_standard);
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, stringArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        weekNumberStandardSpinner.setAdapter(adapter);
        weekNumberStandardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                base.settings.weekNumberStandard = position;
                base.refreshPreview();
            }

            @Override
            public void onNothingSelected(AdapterView parent) {}
        });
    }

    /**
     * The day names are built once, in weekStartDays order, so each spinner position matches its
     * day code.
     */
    protected void setupWeekStartSpinner() {
        if (weekStartDayNames == null) {
            weekStartDayNames = new String[3];
            for (int i = 0; i < 3; i++) {
                weekStartDayNames[i] = WeekUtils.getDayOfWeekName(weekStartDays[i], false);
            }
        }
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, weekStartDayNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        weekStartSpinner.setAdapter(adapter);
    }

    /**
     * Week view (7 days) starts at the week start for settings.firstDayOfWeek and ends 7 days
     * minus one second later. Other lengths start on the given day and end one second before
     * midnight after settings.days days. For example, Tuesday 15:30 with 3 days gives Tuesday
     * 00:00 to Thursday 23:59:59. The start is always cut to midnight.
     */
    protected DateRange getDateRange(Calendar calendar) {
        long startMillis;
        long endMillis;
        if (isWeekView()) {
            int firstDayOfWeek = settings.firstDayOfWeek;
            startMillis = getWeekStart(calendar.getTimeInMillis(), firstDayOfWeek);
            endMillis = getEndTime(startMillis);
        } else {
            startMillis = calendar.getTimeInMillis();
            Calendar instance = Calendar.getInstance(TimeZone.getTimeZone(this.timeZoneId));
            instance.setTimeInMillis(startMillis);
            instance.set(5, instance.get(5) + settings.days);
            instance.set(11, 0);
            instance.set(12, 0);
            instance.set(13, 0);
            instance.set(14, 0);
            endMillis = instance.getTimeInMillis() - 1000L;
        }
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone(this.timeZoneId));
        start.setTimeInMillis(startMillis);
        start.set(11, 0);
        start.set(12, 0);
        start.set(13, 0);
        start.set(14, 0);
        Calendar end = Calendar.getInstance(TimeZone.getTimeZone(this.timeZoneId));
        end.setTimeInMillis(endMillis);
        return new DateRange(start, end);
    }

    /**
     * Offers only the first two size options unless the widget already has an explicit size. That
     * third option is the one applySettings selects in that case.
     */
    protected void setupWidgetSizeSpinner() {
        widgetSizeOptions = getResources().getStringArray(R.array.widget_size_option);
        ArrayAdapter adapter;
        if (hasExplicitSize()) {
            adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, widgetSizeOptions);
        } else {
            String[] options = new String[2];
            for (int i = 0; i < 2; i++) {
                options[i] = widgetSizeOptions[i];
            }
            adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        widgetSizeSpinner.setAdapter(adapter);
    }

    /**
     * Hook for subclasses, called in onCreate before preferences, the time zone and views are set
     * up.
     */
    protected void onPreSetup() {}

    protected long getWeekStart(long millis, int firstDayOfWeek) {
        return WeekUtils.getWeekStartMillis(millis, firstDayOfWeek, this.timeZoneId);
    }

    /**
     * Opens one color picker at a time; an earlier one is dismissed first. On selection, the color
     * is written to the settings field that matches the panel. The premium-only panels (primary
     * background, secondary background, event color) are flagged for users without premium. The
     * default button is wired per panel to store Integer.MIN_VALUE, which means "use default".
     */
    protected void showColorPicker(ColorPanelView panel) {
        FragmentManager manager = getSupportFragmentManager();
        dismissColorPicker(manager);
        int color = panel.getColor();
        ColorPickerDialogFragment dialog = new ColorPickerDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("color", color);
        dialog.setArguments(bundle);
        dialog.setDefaultButtonLabel(getDefaultLabel());
        dialog.setOnColorSelectedListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                int selectedColor = dialog.getSelectedColor();
                panel.setColor(selectedColor);
                ColorPanelView view = panel;
                DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                // The header tint is applied at once because the header image is outside the
                // previewView.renderToBitmap() call that follows.
                if (view == base.headerColorPanel) {
                    base.settings.headerColor = selectedColor;
                    base.headerBackgroundImage.setColorFilter(selectedColor);
                } else if (view == base.headerTextColorPanel) {
                    DayAndWeekWidgetSettingsActivityBase base1 = DayAndWeekWidgetSettingsActivityBase.this;
                    base1.settings.headerTextColor = selectedColor;
                    base1.applyHeaderColors();
                } else if (panel == DayAndWeekWidgetSettingsActivityBase.this.dayOfWeekTextColorPanel) {
                    DayAndWeekWidgetSettingsActivityBase.this.settings.dayOfWeekTextColor = selectedColor;
                } else if (panel == DayAndWeekWidgetSettingsActivityBase.this.dayOfWeekBgColorPanel) {
                    DayAndWeekWidgetSettingsActivityBase.this.settings.dayOfWeekBgColor = selectedColor;
                } else if (panel == DayAndWeekWidgetSettingsActivityBase.this.hourTextColorPanel) {
                    DayAndWeekWidgetSettingsActivityBase.this.settings.hourTextColor = selectedColor;
                } else if (panel == DayAndWeekWidgetSettingsActivityBase.this.hourBgColorPanel) {
                    DayAndWeekWidgetSettingsActivityBase.this.settings.hourBgColor = selectedColor;
                } else if (panel == DayAndWeekWidgetSettingsActivityBase.this.primaryBgColorPanel) {
                    DayAndWeekWidgetSettingsActivityBase base1 = DayAndWeekWidgetSettingsActivityBase.this;
                    base1.settings.primaryBgColor = selectedColor;
                    if (!base1.isPremium()) {
                        DayAndWeekWidgetSettingsActivityBase base2 = DayAndWeekWidgetSettingsActivityBase.this;
                        base2.setPanelError(panel, base2.premiumOnlyError);
                        DayAndWeekWidgetSettingsActivityBase.this.showUpgradeMessage(true, R.string.want_to_upgrade);
                    }
                } else if (panel == DayAndWeekWidgetSettingsActivityBase.this.secondaryBgColorPanel) {
                    DayAndWeekWidgetSettingsActivityBase base1 = DayAndWeekWidgetSettingsActivityBase.this;
                    base1.settings.secondaryBgColor = selectedColor;
                    if (!base1.isPremium()) {
                        DayAndWeekWidgetSettingsActivityBase base2 = DayAndWeekWidgetSettingsActivityBase.this;
                        base2.setPanelError(panel, base2.premiumOnlyError);
                        DayAndWeekWidgetSettingsActivityBase.this.showUpgradeMessage(true, R.string.want_to_upgrade);
                    }
                } else {
                    ColorPanelView view1 = panel;
                    DayAndWeekWidgetSettingsActivityBase base1 = DayAndWeekWidgetSettingsActivityBase.this;
                    if (view1 == base1.linePanel) {
                        base1.settings.lineColor = selectedColor;
                    } else if (view1 == base1.todayColorPanel) {
                        DayAndWeekWidgetSettingsActivityBase.this.settings.todayColor = selectedColor;
                    } else if (panel == DayAndWeekWidgetSettingsActivityBase.this.eventColorPanel) {
                        DayAndWeekWidgetSettingsActivityBase base2 = DayAndWeekWidgetSettingsActivityBase.this;
                        base2.settings.eventColor = selectedColor;
                        if (!base2.isPremium()) {
                            DayAndWeekWidgetSettingsActivityBase base3 = DayAndWeekWidgetSettingsActivityBase.this;
                            base3.setPanelError(panel, base3.premiumOnlyError);
                            DayAndWeekWidgetSettingsActivityBase.this.showUpgradeMessage(true, R.string.want_to_upgrade);
                        }
                    }
                }
                DayAndWeekWidgetSettingsActivityBase.this.refreshPreview();
            }
        });
        // Each default handler resets its panel and field to Integer.MIN_VALUE. The header
        // handlers call applyHeaderColors to redraw the header views. The premium panels also
        // clear their error, because the default color needs no premium.
        if (panel == headerColorPanel) {
            dialog.setOnDefaultClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    panel.setColor(Integer.MIN_VALUE);
                    DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                    base.settings.headerColor = Integer.MIN_VALUE;
                    base.applyHeaderColors();
                }
            });
        } else if (panel == headerTextColorPanel) {
            dialog.setOnDefaultClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    panel.setColor(Integer.MIN_VALUE);
                    DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                    base.settings.headerTextColor = Integer.MIN_VALUE;
                    base.applyHeaderColors();
                }
            });
        } else if (panel == dayOfWeekTextColorPanel) {
            dialog.setOnDefaultClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    panel.setColor(Integer.MIN_VALUE);
                    DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                    base.settings.dayOfWeekTextColor = Integer.MIN_VALUE;
                    base.refreshPreview();
                }
            });
        } else if (panel == dayOfWeekBgColorPanel) {
            dialog.setOnDefaultClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    panel.setColor(Integer.MIN_VALUE);
                    DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                    base.settings.dayOfWeekBgColor = Integer.MIN_VALUE;
                    base.refreshPreview();
                }
            });
        } else if (panel == hourTextColorPanel) {
            dialog.setOnDefaultClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    panel.setColor(Integer.MIN_VALUE);
                    DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                    base.settings.hourTextColor = Integer.MIN_VALUE;
                    base.refreshPreview();
                }
            });
        } else if (panel == hourBgColorPanel) {
            dialog.setOnDefaultClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    panel.setColor(Integer.MIN_VALUE);
                    DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                    base.settings.hourBgColor = Integer.MIN_VALUE;
                    base.refreshPreview();
                }
            });
        } else if (panel == primaryBgColorPanel) {
            dialog.setOnDefaultClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    panel.setColor(Integer.MIN_VALUE);
                    DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                    base.settings.primaryBgColor = Integer.MIN_VALUE;
                    base.setPanelError(panel, null);
                    DayAndWeekWidgetSettingsActivityBase.this.refreshPreview();
                }
            });
        } else if (panel == secondaryBgColorPanel) {
            dialog.setOnDefaultClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    panel.setColor(Integer.MIN_VALUE);
                    DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                    base.settings.secondaryBgColor = Integer.MIN_VALUE;
                    base.setPanelError(panel, null);
                    DayAndWeekWidgetSettingsActivityBase.this.refreshPreview();
                }
            });
        } else if (panel == eventColorPanel) {
            dialog.setOnDefaultClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    panel.setColor(Integer.MIN_VALUE);
                    DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                    base.settings.eventColor = Integer.MIN_VALUE;
                    base.setPanelError(panel, null);
                    DayAndWeekWidgetSettingsActivityBase.this.refreshPreview();
                }
            });
        } else if (panel == linePanel) {
            dialog.setOnDefaultClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    panel.setColor(Integer.MIN_VALUE);
                    DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                    base.settings.lineColor = Integer.MIN_VALUE;
                    base.refreshPreview();
                }
            });
        } else if (panel == todayColorPanel) {
            dialog.setOnDefaultClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    panel.setColor(Integer.MIN_VALUE);
                    DayAndWeekWidgetSettingsActivityBase base = DayAndWeekWidgetSettingsActivityBase.this;
                    base.settings.todayColor = Integer.MIN_VALUE;
                    base.refreshPreview();
                }
            });
        }
        dialog.setTitleResource(R.string.select_color_label);
        dialog.show(manager, "ColorPickerDialogFragment");
    }

    protected void showEndHourPicker() {
        showHourPicker(false);
    }

    /**
     * When the activity was opened to configure a new widget, it always asks before closing.
     * Otherwise it closes at once if the settings equal the loaded ones.
     */
    protected void confirmDiscard() {
        boolean configuring = isConfigureAction();
        readSettingsFromViews();
        if (!configuring && settings.isSameAs(this.originalSettings)) {
            finish();
            return;
        }
        int titleId = configuring ? R.string.discard_widget_title : R.string.discard_widget_changes_title;
        DialogInterface.OnClickListener discardListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DayAndWeekWidgetSettingsActivityBase.this.finish();
            }
        };
        DialogUtils.showTwoButtonDialog(this, titleId, R.string.keep_editing, null, R.string.discard, discardListener);
    }

    /**
     * Takes the week number of the stored start time. It uses the widget's first day of the week
     * and the chosen week-number standard, and the result appears in the preview title.
     */
    public int getWeekNumber() {
        if (weekCalendar == null) {
            weekCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        }
        weekCalendar.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        weekCalendar.setTimeInMillis(getStartTime());
        WidgetSettings settings = this.settings;
        return CommonUtils.getWeekNumber(settings.firstDayOfWeek, weekCalendar, settings.weekNumberStandard);
    }

    /**
     * Warns that minutes were set unless the user has turned the warning off. The "don't show
     * again" button stores that choice in the default preferences.
     */
    protected void showMinutesWarning() {
        if (preferences.getBoolean("preferences_dont_show_minutes_error_message", false)) {
            return;
        }
        DialogInterface.OnClickListener dontShowAgainListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = DayAndWeekWidgetSettingsActivityBase.this.preferences.edit();
                editor.putBoolean("preferences_dont_show_minutes_error_message", true);
                editor.apply();
            }
        };
        DialogUtils.showInfoWithDontShowAgain(this, R.string.minutes_set_error_message, android.R.string.ok, null, R.string.dont_show_again, dontShowAgainListener);
    }

    /**
     * Returns false when both calendar permissions are already granted (0). Otherwise it requests
     * them with code 100 and returns true, so callers can wait for the result.
     */
    protected boolean requestCalendarPermission() {
        if (ContextCompat.checkSelfPermission(this, calendarPermissions[0]) == 0 && ContextCompat.checkSelfPermission(this, calendarPermissions[1]) == 0) {
            return false;
        }
        ActivityCompat.requestPermissions(this, calendarPermissions, 100);
        return true;
    }

    protected void showStartHourPicker() {
        showHourPicker(true);
    }

    /**
     * Replaces the working settings with the preset's object and passes it to the coordinator, so
     * the coordinator must already exist. Events are queried again only when the calendar
     * selection differs from the one in use before. originalSettings is unchanged, so loading a
     * preset counts as a change when saving.
     */
    protected void loadPreset(String[] names, String[] ids, String previousCalendarIds, int index) {
        presetId = Integer.parseInt(ids[index]);
        String name = names[index];
        DayAndWeekWidgetSettings loaded = settings = WidgetSettingsStore.loadSettings(this, getPresetPreferences(), presetId);
        coordinator.setSettings(loaded);
        if (!TextUtils.equals(settings.calendarIds, previousCalendarIds)) {
            reloadEvents();
        }
        applySettings(settings);
        refreshPreview();
        updateMenuItems();
        String message = String.format(getResources().getString(R.string.preset_loaded), name);
        getSupportActionBar().setTitle(name);
        Toast.makeText(this, message, 0).show();
        onPresetChanged();
    }

    /**
     * The picker starts at the current start or end value, in 12- or 24-hour form to match
     * settings, and sends the chosen time to onStartTimeSet or onEndTimeSet. The fragment tag
     * tells the two pickers apart.
     */
    protected void showHourPicker(boolean isStart) {
        int hour = (isStart ? startTime : endTime).hour;
        int minute = (isStart ? startTime : endTime).minute;
        String tag = isStart ? "startHourFrag" : "endHourFrag";
        int timeFormat = is24HourFormat() ? 1 : 0;
        MaterialTimePicker picker = new MaterialTimePicker.Builder().setHour(hour)
                .setMinute(minute).setTimeFormat(timeFormat).setInputMode(0).build();
        picker.addOnPositiveButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isStart) {
                    DayAndWeekWidgetSettingsActivityBase.this.onStartTimeSet(picker.getHour(), picker.getMinute());
                } else {
                    DayAndWeekWidgetSettingsActivityBase.this.onEndTimeSet(picker.getHour(), picker.getMinute());
                }
            }
        });
        picker.show(getSupportFragmentManager(), tag);
    }

    /**
     * When permission still has to be requested, the calendar list is not opened; the user must
     * tap again after granting it.
     */
    protected void onCalendarsButtonClicked() {
        if (requestCalendarPermission()) {
            return;
        }
        showCalendarSelection();
    }

    protected boolean is24HourFormat() {
        return settings.use24Hour;
    }

    protected boolean isWeekView() {
        return settings.days == 7;
    }

    /**
     * Caches the blurred wallpaper for later theme switches and shows it only while the background
     * image is visible (0). Results that arrive after onDestroy are ignored.
     */
    @Override
    public void onBlurred(Bitmap bitmap) {
        if (loaderStopped) {
            return;
        }
        wallpaperBitmap = bitmap;
        if (backgroundImage.getVisibility() == 0) {
            backgroundImage.setImageBitmap(bitmap);
        }
        refreshPreview();
    }

    /**
     * True when the widget host started this screen to configure a newly added widget, which
     * confirmDiscard uses to always ask before closing.
     */
    protected boolean isConfigureAction() {
        return TextUtils.equals(getIntent().getAction(), "android.appwidget.action.APPWIDGET_CONFIGURE");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        confirmDiscard();
    }

    /**
     * The theme is applied before super.onCreate so it takes effect for the window. The
     * preferences, the time zone id and loaderHandler are set before setupViews, which loads
     * settings, computes date ranges and starts the loader.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        CommonUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        premiumOnlyError = getResources().getString(R.string.premium_version_only_error);
        CommonUtils.setupWindow(this);
        if (savedInstanceState != null) {
            dismissColorPicker(getSupportFragmentManager());
        }
        requestCalendarPermission();
        onPreSetup();
        preferences = CommonUtils.getDefaultPreferences(this);
        // Resolves the time zone id once, then uses it for today's Julian day and for every date
        // calculation in this class.
        todayJulianDay = CalendarUtils.getJulianDay(currentCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId = CommonUtils.getTimeZoneId(this, null))));
        loaderHandler = new Handler();
        setContentView(R.layout.week_widget_settings_activity_layout_tab_base);
        setupViews();
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        iconColor = ColorUtils.getAttributeColor(this, android.R.attr.textColorPrimary);
        toolbar.setNavigationIcon(R.drawable.outline_close_24);
        toolbar.getNavigationIcon().setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        setSupportActionBar(toolbar);
        setAppBarColor(appBarLayout);
        getSupportActionBar().setTitle("");
        setupInsets();
    }

    /**
     * Builds the query for the current range. It sorts by start ascending, then end descending,
     * then title, and limits reloads to one every 500 ms. The URI is stored under the shared lock
     * so onEventsLoaded can compare results against it.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        synchronized (loaderRunnable) {
            instancesUri = buildInstancesUri();
            String selection = getSelection(appWidgetId);
            AsyncTaskLoader loader = new CursorLoader(this, instancesUri, EventUtils.getProjection(), selection, null, "begin ASC, end DESC, title ASC");
            loader.setUpdateThrottle(500L);
            return loader;
        }
    }

    /**
     * Hides Load when no presets are stored, and hides Save and Delete while no preset is loaded.
     * Each icon is mutated before tinting, so the tint does not change the shared drawable used
     * elsewhere.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.month_widget_settings_menu, menu);
        int noPresets = getPresetPreferences().getString("day_and_week_widget_preset_names", null) == null ? 1 : 0;
        optionsMenu = menu;
        for (int i = 0; i < menu.size(); i++) {
            if (noPresets != 0 && menu.getItem(i).getItemId() == R.id.load) {
                menu.getItem(i).setVisible(false);
            }
            if (presetId == 0) {
                if (menu.getItem(i).getItemId() == R.id.save_current_preset) {
                    menu.getItem(i).setVisible(false);
                } else if (menu.getItem(i).getItemId() == R.id.delete_current_preset) {
                    menu.getItem(i).setVisible(false);
                }
            }
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                icon.mutate();
                icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
        return true;
    }

    /**
     * Sets loaderStopped first, so a pending or late loader restart and a late blur result are
     * ignored. Then it removes posted runnables and cancels any running blur.
     */
    @Override
    protected void onDestroy() {
        loaderStopped = true;
        loaderHandler.removeCallbacks(loaderRunnable);
        blurHandler.removeCallbacks(blurRunnable);
        if (blurTask != null) {
            blurTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            confirmDiscard();
            return true;
        }
        if (item.getItemId() == R.id.create_preset) {
            createPreset();
            return true;
        }
        if (item.getItemId() == R.id.save_current_preset) {
            savePreset();
            return true;
        }
        if (item.getItemId() == R.id.load) {
            showLoadPresetDialog();
            return true;
        }
        if (item.getItemId() == R.id.delete_current_preset) {
            confirmDeletePreset();
            return true;
        }
        if (item.getItemId() == R.id.print) {
            print();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * For code 100, a grant starts the loader if it never started, or else schedules a new query.
     * For code 200, a grant requests the wallpaper again through getWallpaperBitmap; the bitmap is
     * usually still null, and onBlurred fills it in later.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100 && grantResults != null && grantResults.length > 0 && grantResults[0] == 0) {
            calendarPermissionGranted = true;
            if (cursorLoader == null) {
                cursorLoader = (CursorLoader) getSupportLoaderManager().initLoader(loaderId, null, this);
            } else {
                reloadEvents();
            }
        } else if (requestCode == 200 && grantResults != null && grantResults.length > 0 && grantResults[0] == 0) {
            backgroundImage.setImageBitmap(getWallpaperBitmap());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected boolean hasChanges() {
        return !settings.isSameAs(originalSettings);
    }

    /**
     * Each call posts loaderRunnable 100 ms later without removing earlier posts, so quick
     * successive calls each restart the loader. The loader's 500 ms update throttle limits how
     * often results arrive.
     */
    public void reloadEvents() {
        loaderHandler.postDelayed(loaderRunnable, 100L);
    }

    /**
     * Shows the stored presets by name; tapping one loads it. The calendar ids in use before are
     * captured first, so loadPreset can skip a new query when they are the same.
     */
    protected void showLoadPresetDialog() {
        String previousCalendarIds = settings.calendarIds;
        String okText = getString(android.R.string.ok);
        String cancelText = getString(android.R.string.cancel);
        SharedPreferences presetPreferences = getPresetPreferences();
        String names = presetPreferences.getString("day_and_week_widget_preset_names", null);
        String ids = presetPreferences.getString("day_and_week_widget_preset_ids", null);
        if (names != null && ids != null) {
            String[] nameList;
            if (names.contains("*&_")) {
                nameList = names.split(Pattern.quote("*&_"));
            } else {
                nameList = new String[]{names};
            }
            String[] idList = ids.contains("*&_") ? ids.split(Pattern.quote("*&_")) : new String[]{ids};
            ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, nameList);
            String[] presetNames = nameList;
            String[] presetIds = idList;
            new MaterialAlertDialogBuilder(this).setPositiveButton(okText, null).setNegativeButton(cancelText, null).setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    DayAndWeekWidgetSettingsActivityBase.this.loadPreset(presetNames, presetIds, previousCalendarIds, which);
                }
            }).show();
        }
    }

    /**
     * Copies back the values that some handlers do not write, or write only for user changes. The
     * blur radius is parsed from its label, so that label must always hold a plain integer.
     */
    protected void readSettingsFromViews() {
        settings.theme = themeSpinner.getSelectedItemPosition();
        settings.hourTextColor = hourTextColorPanel.getColor();
        settings.hourBgColor = hourBgColorPanel.getColor();
        settings.primaryBgColor = primaryBgColorPanel.getColor();
        settings.secondaryBgColor = secondaryBgColorPanel.getColor();
        settings.transparency = (int) Math.ceil(alphaSeekBar.getProgress() * 255 / 100);
        settings.hideDeclined = hideDeclinedSwitch.isChecked();
        settings.blurRadius = Integer.parseInt(blurValueText.getText().toString());
        settings.firstDayOfWeek = weekStartDays[weekStartSpinner.getSelectedItemPosition()];
        settings.eventColorHighlight = eventColorHighlightSpinner.getSelectedItemPosition();
        settings.allDayEventDisplay = allDayEventDisplaySpinner.getSelectedItemPosition();
        settings.titleSize = titleSizeSeekBar.getProgress();
    }

    /**
     * An end hour earlier than the start hour is ignored, except for 0 (midnight), which is stored
     * as endHour 24 while endTime keeps 0. For example, with start 9, picking 8 does nothing and
     * picking 0 sets the end to midnight. Non-zero minutes trigger the minutes warning.
     */
    protected void onEndTimeSet(int hour, int minute) {
        if (hour != 0 && hour < startTime.hour) {
            return;
        }
        WidgetSettings settings = this.settings;
        settings.endHour = hour == 0 ? 24 : hour;
        settings.endMinute = minute;
        Time endTime = this.endTime;
        endTime.hour = hour;
        endTime.minute = minute;
        updateEndHourText();
        refreshPreview();
        if (minute != 0) {
            showMinutesWarning();
        }
    }

    /**
     * Stale cursors are discarded; see the check below. A current cursor replaces the cached
     * events. They are passed to the coordinator when it exists, and the preview redraws either
     * way.
     */
    public void onEventsLoaded(Loader loader, Cursor cursor) {
        synchronized (loaderRunnable) {
            CursorLoader cursorLoader = (CursorLoader) loader;
            if (instancesUri == null) {
                instancesUri = cursorLoader.getUri();
            }
            // Ignore results of a loader started for an older date range
            if (cursorLoader.getUri().compareTo(instancesUri) == 0) {
                List list = events = readEvents(cursor);
                DayAndWeekCoordinator coordinator = this.coordinator;
                if (coordinator != null) {
                    coordinator.setEvents(EventUtils.prepareEvents(list));
                }
                refreshPreview();
                return;
            }
        }
    }

    /**
     * A start after the end hour is ignored unless the end is midnight (endTime.hour 0). A start
     * equal to the end hour is accepted. Non-zero minutes trigger the minutes warning.
     */
    protected void onStartTimeSet(int hour, int minute) {
        if (endTime.hour != 0 && hour > endTime.hour) {
            return;
        }
        WidgetSettings settings = this.settings;
        settings.startHour = hour;
        settings.startMinute = minute;
        Time startTime = this.startTime;
        startTime.hour = hour;
        startTime.minute = minute;
        updateStartHourText();
        refreshPreview();
        if (minute != 0) {
            showMinutesWarning();
        }
    }

    /**
     * Double header: 48 dp tall, 20 sp plain title anchored to the start edge, prev and next
     * arrows at the end, today and settings icons hidden. Single header: 32 dp tall, 14 sp bold
     * title centered between the arrows, all icons shown. The constraints are cloned from the
     * current header and changed, so the other constraints stay as they are.
     */
    protected void applyHeaderStyle(boolean doubleHeader, boolean refresh) {
        ConstraintLayout header = (ConstraintLayout) findViewById(R.id.widget_header);
        int headerHeight = DisplayUtils.dpToPixels(this, doubleHeader ? 48 : 32);
        header.setLayoutParams(new LinearLayout.LayoutParams(-1, headerHeight));
        int textSize = doubleHeader ? 20 : 14;
        int iconVisibility;
        if (doubleHeader) {
            iconVisibility = 8;
        } else {
            iconVisibility = 0;
        }
        int titleMargin = DisplayUtils.dpToPixels(this, 16);
        int iconMargin = DisplayUtils.dpToPixels(this, 8);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(header);
        if (doubleHeader) {
            constraintSet.clear(R.id.title, 7);
            constraintSet.clear(R.id.next, 6);
            constraintSet.connect(R.id.title, 6, R.id.widget_header, 6, titleMargin);
            constraintSet.connect(R.id.next, 7, R.id.widget_header, 7, iconMargin);
            constraintSet.connect(R.id.prev, 7, R.id.next, 6, iconMargin);
        } else {
            constraintSet.clear(R.id.next, 7);
            constraintSet.connect(R.id.title, 6, R.id.widget_header, 6, 0);
            constraintSet.connect(R.id.title, 7, R.id.widget_header, 7, 0);
            constraintSet.connect(R.id.prev, 7, R.id.title, 6, 0);
            constraintSet.connect(R.id.next, 6, R.id.title, 7, 0);
        }
        constraintSet.applyTo(header);
        titleText.setTextSize(2, textSize);
        if (doubleHeader) {
            titleText.setTypeface(null, 0);
        } else {
            titleText.setTypeface(null, 1);
        }
        settingIcon.setVisibility(iconVisibility);
        todayIcon.setVisibility(iconVisibility);
        if (refresh) {
            refreshPreview();
        }
    }

    /**
     * Prints the widget for the stored start date with the same title the preview builds, but
     * without the week-number suffix. The PDF name is "widget_" plus the current timestamp with
     * its "T" removed.
     */
    protected void print() {
        if (printer == null) {
            printer = new WidgetPrintHelper();
        }
        printer.setSettings(settings);
        printer.setPremium(isPremium());
        printer.setStartTime(getStartTime());
        Calendar instance = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        instance.setTimeInMillis(getStartTime());
        DateRange range = getDateRange(instance);
        String fileName = "widget_" + CalendarUtils.formatTimestamp(Calendar.getInstance(), false, false).replace("T", "") + ".pdf";
        titleBuilder.setLength(0);
        titleBuilder.append(formatTitle(range, dateStringBuilder, dateFormatter));
        printer.print(this, appWidgetId, titleBuilder.toString(), "CalendarWidgetPrint", fileName);
    }

    /**
     * Subclass decides whether the current settings may be saved; it blocks saveAndFinish,
     * savePreset and createPreset when false.
     */
    protected abstract boolean canSaveSettings();

    protected abstract void updateWidget();

    protected abstract void showCalendarSelection();

    protected abstract void onPresetChanged();

    protected abstract void startWidgetResize();

    protected abstract void showUpgradeMessage(boolean show, int messageId);

    protected abstract void launchUpgrade();

    /**
     * Subclass reports premium status, which decides the spinner and panel errors and the flag
     * passed to the printer.
     */
    protected abstract boolean isPremium();
}
