/*
 * Lets the user tune a home-screen "today" widget and see the result in a live preview before
 * saving it. onCreate reads the widget id, binds the seek bars, and loads four per-widget integers
 * from shared preferences into them. If calendar permission is held, a CursorLoader fetches
 * calendar instances from now until the next day; each accepted result is drawn by
 * TodayWidgetRenderer into a bitmap. Seek bar moves change renderer fields and redraw the preview.
 * Saving writes the values only when they differ from those loaded, broadcasts an update to the
 * widget provider and finishes. Loader callbacks and the refresh task share the refreshRunnable
 * monitor.
 */
package com.android.calendar.widget;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.PorterDuff.Mode;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.elevation.SurfaceColors;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.domain.CalendarEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import app.calendar2.JulianDayUtils;
import app.recurrence2.CalendarCursorMapper;
import app.theme.AppUtils;
import app.theme.DialogHelper;
import app.theme.SdkVersion;
import app.theme.ThemeColors;

import com.android.calendar.CalendarUtils;

import pub.devrel.easypermissions.EasyPermissions;

import widget.TodayWidgetRenderer;

public class TodayWidgetSettingsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, EasyPermissions.PermissionCallbacks {
    /**
     * Shared by all instances so each activity gets its own loader id.
     */
    private static AtomicInteger instanceCounter = new AtomicInteger();
    private int toolbarIconColor;
    private CursorLoader calendarLoader;
    private Uri queryUri;
    private TodayWidgetRenderer previewRenderer = null;
    private boolean paused = false;
    private boolean widgetReady = false;
    private String timeZoneId = null;
    /**
     * Calendar events for the preview, or null when the last cursor was null or empty.
     */
    private List events = null;
    /**
     * Stays -1 if the launching intent carries no extras; otherwise it is read by readAppWidgetId.
     */
    protected int appWidgetId = -1;
    private ImageView previewImage = null;
    private SeekBar scaleSeekBar = null;
    private SeekBar bubbleSeekBar = null;
    private SeekBar ySeekBar = null;
    private SeekBar alphaSeekBar = null;
    private TextView alphaValue = null;
    /**
     * The values being edited, compared against originalSettings in hasSettingsChanged.
     */
    private TodayWidgetSettingsActivity.WidgetSettings currentSettings = null;
    private TodayWidgetSettingsActivity.WidgetSettings originalSettings = null;
    private SharedPreferences preferences = null;
    private AppBarLayout appBar = null;
    final int loaderId = instanceCounter.incrementAndGet();
    private boolean permissionGranted = false;
    private Handler handler = null;
    /**
     * Restarts the loader so the preview picks up fresh data. It is posted by scheduleRefresh.
     */
    private final Runnable refreshRunnable = new Runnable() {
        public void run() {
            // Here "this" is the Runnable itself, the same monitor that handleLoadResult and
            // onCreateLoader lock.
            synchronized(this) {
                if (TodayWidgetSettingsActivity.this.calendarLoader != null) {
                    // The paused flag is set in onPause and cleared in onResume, so a refresh that
                    // arrives while the activity is in the background is skipped.
                    if (!TodayWidgetSettingsActivity.this.paused) {
                        try {
                            if (CalendarUtils.hasCalendarPermission(TodayWidgetSettingsActivity.this)) {
                                // Exceptions from the restart are swallowed, so a failed refresh
                                // leaves the last preview in place.
                                TodayWidgetSettingsActivity.this.getSupportLoaderManager().restartLoader(TodayWidgetSettingsActivity.this.loaderId, null, TodayWidgetSettingsActivity.this);
                            }
                        } catch (Exception e) {
                        }

                    }
                }
            }
        }
    };
    /**
     * Guards the one-time initial placement of the vertical offset bar in redrawPreview.
     */
    private boolean initialProgressSet = false;
    /**
     * Requested together; onRequestPermissionsResult only checks the first result.
     */
    final String[] calendarPermissions = new String[]{"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"};

    public TodayWidgetSettingsActivity() {
    }

    /**
     * Builds the WHERE clause for the instances query. With instances true and calendarIds "1,3",
     * it yields "calendar_id in (1,3) and selfAttendeeStatus !=2". With null ids it yields
     * "visible = 1 and selfAttendeeStatus !=2". Since useInstancesApi returns true, the "selected
     * = 1" branches are not taken.
     */
    public static String buildSelectionClause(boolean instances, String calendarIds) {
        StringBuilder sb = new StringBuilder();
        if (instances) {
            if (useInstancesApi()) {
                if (calendarIds == null) {
                    sb.append("visible = 1 and ");
                } else {
                    sb.append("calendar_id in (" + calendarIds + ") and ");
                }

                sb.append("selfAttendeeStatus");
                sb.append(" !=");
                sb.append(2);
            } else {
                if (calendarIds == null) {
                    sb.append("selected = 1 and ");
                } else {
                    sb.append("calendar_id in (" + calendarIds + ") and ");
                }

                sb.append("selfAttendeeStatus");
                sb.append(" !=");
                sb.append("2");
            }
        } else if (useInstancesApi()) {
            if (calendarIds == null) {
                sb.append("visible = 1");
            } else {
                sb.append("calendar_id in (" + calendarIds + ")");
            }
        } else if (calendarIds == null) {
            sb.append("selected = 1");
        } else {
            sb.append("calendar_id in (" + calendarIds + ")");
        }

        return sb.toString();
    }

    /**
     * The range runs from the current instant, not the start of today, to the value from
     * getNextDayMillis. It is appended as "begin/end" path segments in milliseconds.
     */
    private Uri buildQueryUri() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(this.timeZoneId));
        cal.setTimeInMillis(this.getNowMillis());
        long today = this.getNowMillis();
        long nextDay = this.getNextDayMillis();
        return Uri.withAppendedPath(this.getInstancesUri(), Long.toString(today) + "/" + nextDay);
    }

    /**
     * Field 5 is Calendar.DAY_OF_MONTH. The day is bumped on the Calendar returned by normalizeDay
     * in the configured time zone.
     */
    private long getNextDayMillis() {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone(this.timeZoneId));
        now.setTimeInMillis(System.currentTimeMillis());
        Calendar nextDay = JulianDayUtils.normalizeDay(now);
        nextDay.set(5, nextDay.get(5) + 1);
        return nextDay.getTimeInMillis();
    }

    private long getNowMillis() {
        return System.currentTimeMillis();
    }

    private Uri getInstancesUri() {
        return useInstancesApi() ? CalendarContract.Instances.CONTENT_URI : Uri.parse("content://com.android.calendar/instances/when");
    }

    /**
     * Always true, so getInstancesUri returns CalendarContract.Instances.CONTENT_URI.
     */
    private static boolean useInstancesApi() {
        return true;
    }

    /**
     * Needs both settings objects, which loadSettings creates. isSameAs ignores calendarIds and
     * the reserved fields.
     */
    private boolean hasSettingsChanged() {
        return !this.currentSettings.isSameAs(this.originalSettings);
    }

    /**
     * Needs bindViews first, because it sets the seek bars. currentSettings is assigned only at
     * the end. Any listener calls triggered by these setProgress calls still find it null, so they
     * update the alpha label but not the renderer.
     */
    private void loadSettings() {
        this.originalSettings = new TodayWidgetSettingsActivity.WidgetSettings();
        // These key formats must match the ones in saveSettings and the ones the widget provider
        // reads. The scale defaults are 80 and the alpha and offset defaults are 0.
        String scaleKey = String.format("appwidget%d_today_scale", this.appWidgetId);
        String bubbleScaleKey = String.format("appwidget%d_today_bubble_scale", this.appWidgetId);
        String panelAlphaKey = String.format("appwidget%d_today_widget_alpha", this.appWidgetId);
        String keyYOffset = String.format("appwidget%d_today_y_offset", this.appWidgetId);
        this.originalSettings.scale = this.preferences.getInt(scaleKey, 80);
        this.originalSettings.yOffset = this.preferences.getInt(keyYOffset, 0);
        this.originalSettings.bubbleScale = this.preferences.getInt(bubbleScaleKey, 80);
        this.originalSettings.alpha = this.preferences.getInt(panelAlphaKey, 0);
        // Converts stored 0–255 to a percent for the bar. For example, a stored 128 gives
        // ceil(50.2) = 51.
        int alphaPercent = (int) Math.ceil((double) this.originalSettings.alpha * 100.0D / 255.0D);
        this.scaleSeekBar.setProgress(this.originalSettings.scale);
        this.bubbleSeekBar.setProgress(this.originalSettings.bubbleScale);
        this.alphaSeekBar.setProgress(alphaPercent);
        this.currentSettings = this.originalSettings.clone();
    }

    /**
     * Returns null, not an empty list, for a null or empty cursor. redrawPreview treats that as
     * zero events.
     */
    private List cursorToEvents(Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            List eventsList = new ArrayList();
            cursor.moveToFirst();

            do {
                CalendarEvent event = new CalendarEvent();
                CalendarCursorMapper.fillEvent(event, this, cursor);
                eventsList.add(event);
            } while (cursor.moveToNext());

            return eventsList;
        } else {
            return null;
        }
    }

    private void initRenderer() {
        this.previewRenderer = new TodayWidgetRenderer();
    }

    private String getCalendarSelection() {
        return buildSelectionClause(true, this.currentSettings.calendarIds);
    }

    /**
     * Allocates a fresh bitmap at the provider's reported widget size on every call.
     * Bitmap.createBitmap throws if either size is zero or negative. The renderer receives the
     * event count and today's day of month in the configured time zone.
     */
    private void redrawPreview() {
        int width = CalendarTodayWidgetProvider.getWidgetWidth(this, this.appWidgetId);
        int height = CalendarTodayWidgetProvider.getWidgetHeight(this, this.appWidgetId);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Color 0 clears the bitmap to fully transparent before drawing.
        canvas.drawColor(0);
        int count = this.events == null ? 0 : this.events.size();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(this.timeZoneId));
        calendar.setTimeInMillis(System.currentTimeMillis());
        this.previewRenderer.showBorder = true;
        this.previewRenderer.draw(this, canvas, width, height, count, calendar.get(5));
        this.previewImage.setImageBitmap(bitmap);
        int max = this.previewRenderer.getIconTop();
        // For example, an icon top of 120 with a stored offset of 10 gives a max of 120 and a
        // first progress of 70.
        this.ySeekBar.setMax(max);
        if (!this.initialProgressSet) {
            // Set from the stored offset only on the first draw, so later redraws keep the user's
            // position. The range comes from the renderer's icon top, so it is only known after
            // drawing.
            this.ySeekBar.setProgress(max / 2 + this.currentSettings.yOffset);
            this.initialProgressSet = true;
        }
    }

    /**
     * Every listener except alpha needs previewRenderer, so it does nothing until initRenderer
     * runs. Scale, bubble and offset changes only go to the renderer here. currentSettings gets
     * them in saveSettings.
     */
    private void setupListeners() {
        Button saveButton = (Button) this.findViewById(R.id.save_button);
        // The save button is optional in the layout.
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TodayWidgetSettingsActivity.this.saveSettings();
                }
            });
        }

        this.scaleSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (TodayWidgetSettingsActivity.this.currentSettings != null) {
                    if (TodayWidgetSettingsActivity.this.previewRenderer != null) {
                        TodayWidgetSettingsActivity.this.previewRenderer.scalePercent = progress;
                        TodayWidgetSettingsActivity.this.redrawPreview();
                    }
                }
            }
        });
        this.bubbleSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (TodayWidgetSettingsActivity.this.currentSettings != null) {
                    if (TodayWidgetSettingsActivity.this.previewRenderer != null) {
                        TodayWidgetSettingsActivity.this.previewRenderer.sizePercent = progress;
                        TodayWidgetSettingsActivity.this.redrawPreview();
                    }
                }
            }
        });
        this.ySeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (TodayWidgetSettingsActivity.this.currentSettings != null) {
                    if (TodayWidgetSettingsActivity.this.previewRenderer != null) {
                        // The offset is centered on the middle of the seek bar
                        int out = progress - seekBar.getMax() / 2;
                        TodayWidgetSettingsActivity.this.previewRenderer.offsetY = out;
                        TodayWidgetSettingsActivity.this.redrawPreview();
                    }
                }
            }
        });
        this.alphaSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TodayWidgetSettingsActivity.this.alphaValue.setText(Integer.toString(progress) + "%");
                if (TodayWidgetSettingsActivity.this.currentSettings != null && TodayWidgetSettingsActivity.this.previewRenderer != null) {
                    // The division is integer division, so 51 percent gives 13005 / 100 = 130
                    // before Math.ceil sees it.
                    TodayWidgetSettingsActivity.this.currentSettings.alpha = (int) Math.ceil(TodayWidgetSettingsActivity.this.alphaSeekBar.getProgress() * 255 / 100);
                    // The stored value is transparency, so the preview uses its inverse
                    int invertedAlpha = 255 - TodayWidgetSettingsActivity.this.currentSettings.alpha;
                    // ImageView.setAlpha(int) takes 0–255. A stored 130 shows the preview at 125.
                    TodayWidgetSettingsActivity.this.previewImage.setAlpha(invertedAlpha);
                }

            }
        });
    }

    /**
     * Returns true when a request was started. Request code 100 must match the check in
     * onRequestPermissionsResult.
     */
    private boolean requestCalendarPermission() {
        if (!CalendarUtils.hasCalendarPermission(this)) {
            ActivityCompat.requestPermissions(this, this.calendarPermissions, 100);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets RESULT_OK (-1) with the widget id even when nothing changed. The app widget host
     * expects this from a configuration activity before it keeps the widget.
     */
    private void saveSettings() {
        Intent resultValue = new Intent();
        resultValue.putExtra("appWidgetId", this.appWidgetId);
        this.setResult(-1, resultValue);
        this.currentSettings.scale = this.scaleSeekBar.getProgress();
        this.currentSettings.bubbleScale = this.bubbleSeekBar.getProgress();
        this.currentSettings.alpha = (int) Math.ceil(this.alphaSeekBar.getProgress() * 255 / 100);
        // Uses the same centering as the offset listener, so a progress of 70 out of 120 stores
        // 10, matching the initial placement in redrawPreview.
        this.currentSettings.yOffset = this.ySeekBar.getProgress() - this.ySeekBar.getMax() / 2;
        if (this.hasSettingsChanged()) {
            String scaleKey = String.format("appwidget%d_today_scale", this.appWidgetId);
            String bubbleScaleKey = String.format("appwidget%d_today_bubble_scale", this.appWidgetId);
            String keyAlpha = String.format("appwidget%d_today_widget_alpha", this.appWidgetId);
            String keyYOffset = String.format("appwidget%d_today_y_offset", this.appWidgetId);
            Editor editor = this.preferences.edit();
            editor.putInt(scaleKey, this.currentSettings.scale);
            editor.putInt(bubbleScaleKey, this.currentSettings.bubbleScale);
            editor.putInt(keyAlpha, this.currentSettings.alpha);
            editor.putInt(keyYOffset, this.currentSettings.yOffset);
            // commit writes synchronously, so the provider reads the new values when it handles
            // the broadcast below.
            editor.commit();
            this.broadcastWidgetUpdate();
        }

        this.finish();
    }

    /**
     * Sends an explicit intent to CalendarTodayWidgetProvider with its custom update action, so
     * only that receiver gets it.
     */
    private void broadcastWidgetUpdate() {
        Intent widgetIntent = new Intent();
        widgetIntent.setClass(this, CalendarTodayWidgetProvider.class);
        widgetIntent.setAction("com.android.calendar.APPWIDGET_UPDATE");
        widgetIntent.putExtra("appWidgetId", this.appWidgetId);
        this.sendBroadcast(widgetIntent);
    }

    /**
     * Permission results are acted on in onRequestPermissionsResult; these callbacks do nothing.
     */
    public void onPermissionsGranted(int requestCode, List perms) {
    }

    public void onPermissionsDenied(int requestCode, List perms) {
    }

    public void onLoaderReset(Loader loader) {
    }

    public void onLoadFinished(Loader loader, Cursor data) {
        TodayWidgetSettingsActivity.this.handleLoadResult(loader, data);
    }

    protected void applyFullScreenPreference() {
        // The default comes from SdkVersion when the user never set the preference.
        if (this.preferences.getBoolean("preferences_use_full_screen", SdkVersion.isFullScreenByDefault())) {
            LinearLayout bottomContainer = this.findViewById(R.id.bottom_container);
            AppUtils.applyWindowInsets(this, this.appBar, bottomContainer);
        }

    }

    /**
     * A missing "appWidgetId" extra gives 0, which makes onCreate finish. The id is written back
     * into the intent.
     */
    protected void readAppWidgetId() {
        Intent intent = this.getIntent();
        if (intent != null) {
            if (intent.getExtras() != null) {
                this.appWidgetId = intent.getExtras().getInt("appWidgetId", 0);
                intent.putExtra("appWidgetId", this.appWidgetId);
            }
        }
    }

    /**
     * The handler is created lazily on the calling thread's looper. Each call posts another run
     * 100 ms later.
     */
    public void scheduleRefresh() {
        if (this.handler == null) {
            this.handler = new Handler();
        }

        this.handler.postDelayed(this.refreshRunnable, 100L);
    }

    /**
     * Takes the same lock as onCreateLoader, which replaces queryUri on every restart. A result
     * whose URI no longer matches comes from an older loader and is dropped.
     */
    public void handleLoadResult(Loader loader, Cursor data) {
        synchronized(this.refreshRunnable) {
            CursorLoader uriLoader = (CursorLoader) loader;
            if (this.queryUri == null) {
                this.queryUri = uriLoader.getUri();
            }

            // Uri.compareTo compares the string forms, so a time range that differs by one
            // millisecond fails the match.
            if (uriLoader.getUri().compareTo(this.queryUri) == 0) {
                this.events = this.cursorToEvents(data);
                this.redrawPreview();
            }

        }
    }

    @Override
    public void onBackPressed() {
        this.confirmDiscard();
    }

    /**
     * The order matters: views are bound before listeners, and listeners before the renderer and
     * settings. finish() for a zero id does not return, so the rest of setup still runs.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyPaletteTheme(this);
        this.setContentView(com.jalvivex.calendar.common.R.layout.activity_today_widget_settings);
        this.appBar = this.findViewById(R.id.appbar);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbarIconColor = ThemeColors.resolveThemeColor(this, com.google.android.material.R.attr.colorOnSurface);
        toolbar.setNavigationIcon(R.drawable.outline_close_24);
        toolbar.getNavigationIcon().setColorFilter(toolbarIconColor, Mode.SRC_ATOP);
        this.setSupportActionBar(toolbar);
        this.setTitle("");
        this.readAppWidgetId();
        if (this.appWidgetId == 0) {
            this.finish();
        }

        this.preferences = CalendarUtils.getSharedPreferences(this);
        this.timeZoneId = CalendarUtils.getTimeZone(this, null);
        this.bindViews();
        this.setupListeners();
        this.initRenderer();
        this.loadSettings();
        if (CalendarUtils.hasCalendarPermission(this)) {
            // Without permission, the loader is created later in onRequestPermissionsResult.
            this.calendarLoader = (CursorLoader) this.getSupportLoaderManager().initLoader(this.loaderId, null, this);
        } else {
            this.requestCalendarPermission();
        }

        this.applyFullScreenPreference();
        this.applyAppBarColor(this.appBar);
    }

    /**
     * Each call recomputes queryUri from the current time. Instances are sorted by begin, then
     * longest first, then title.
     */
    public Loader onCreateLoader(int id, Bundle args) {
        synchronized(this.refreshRunnable) {
            this.queryUri = this.buildQueryUri();
            String selection = this.getCalendarSelection();
            CursorLoader loader = new CursorLoader(this, this.queryUri, CalendarCursorMapper.getProjection(), selection, null, "begin ASC, end DESC, title ASC");
            // Limits how often content changes re-deliver results to at most one every 500 ms.
            loader.setUpdateThrottle(500L);
            return loader;
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // 16908332 is the platform home id, which the toolbar's close navigation icon sends.
        if (item.getItemId() == 16908332) {
            this.confirmDiscard();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected void onPause() {
        super.onPause();
        this.paused = true;
    }

    /**
     * Only request code 100 and the first result (READ_CALENDAR) are checked; 0 is
     * PERMISSION_GRANTED. A missing loader is created, and an existing one is restarted through
     * scheduleRefresh.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100 && grantResults != null) {
            if (grantResults.length > 0) {
                if (grantResults[0] == 0) {
                    this.permissionGranted = true;
                    if (this.calendarLoader == null) {
                        this.calendarLoader = (CursorLoader) this.getSupportLoaderManager().initLoader(this.loaderId, null, this);
                    } else {
                        this.scheduleRefresh();
                    }
                }

            }
        }
    }

    protected void onResume() {
        super.onResume();
        this.paused = false;
    }

    protected void applyAppBarColor(AppBarLayout appBar) {
        int color = SurfaceColors.SURFACE_2.getColor(this);
        AppUtils.applyToolbarColor(this, appBar, color);
    }

    protected void bindViews() {
        this.previewImage = (ImageView) this.findViewById(com.jalvivex.calendar.common.R.id.today_widget_preview);
        this.scaleSeekBar = (SeekBar) this.findViewById(com.jalvivex.calendar.common.R.id.scaleSeekBar);
        this.bubbleSeekBar = (SeekBar) this.findViewById(com.jalvivex.calendar.common.R.id.bubbleSeekBar);
        this.ySeekBar = (SeekBar) this.findViewById(com.jalvivex.calendar.common.R.id.ySeekBar);
        this.alphaSeekBar = (SeekBar) this.findViewById(com.jalvivex.calendar.common.R.id.alphaSeekBar);
        this.alphaValue = (TextView) this.findViewById(com.jalvivex.calendar.common.R.id.alphaValue);
    }

    /**
     * The discard button finishes without calling setResult, unlike saveSettings. The keep-editing
     * button gets no listener of its own.
     */
    protected void confirmDiscard() {
        int title = com.jalvivex.calendar.common.R.string.discard_widget_title;
        OnClickListener discardClickListener = new OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                TodayWidgetSettingsActivity.this.finish();
            }
        };
        DialogHelper.createDialog(this, title, com.jalvivex.calendar.common.R.string.keep_editing, null, com.jalvivex.calendar.common.R.string.discard, discardClickListener).show();
    }

    /**
     * A plain value holder for one widget's settings. Only alpha, yOffset, scale and bubbleScale
     * are loaded or saved by this activity.
     */
    private class WidgetSettings {
        int settingsVersion;
        int layoutMode;
        int alpha;
        int yOffset;
        int reservedG;
        int scale;
        int bubbleScale;
        int reservedH;
        int reservedJ;
        int reservedK;
        int reservedI;
        String calendarIds;

        private WidgetSettings() {
        }

        /**
         * Returns a new instance with every field copied. It does not use Object.clone;
         * calendarIds is shared by reference.
         */
        public TodayWidgetSettingsActivity.WidgetSettings clone() {
            TodayWidgetSettingsActivity.WidgetSettings settings = new TodayWidgetSettingsActivity.WidgetSettings();
            settings.settingsVersion = this.settingsVersion;
            settings.layoutMode = this.layoutMode;
            settings.alpha = this.alpha;
            settings.yOffset = this.yOffset;
            settings.reservedG = this.reservedG;
            settings.scale = this.scale;
            settings.bubbleScale = this.bubbleScale;
            settings.reservedH = this.reservedH;
            settings.reservedJ = this.reservedJ;
            settings.reservedK = this.reservedK;
            settings.reservedI = this.reservedI;
            settings.calendarIds = this.calendarIds;
            return settings;
        }

        /**
         * Compares six fields, stopping at the first difference. calendarIds and the reserved
         * fields are ignored, so settings differing only there count as the same.
         */
        public boolean isSameAs(TodayWidgetSettingsActivity.WidgetSettings otherSettings) {
            if (otherSettings.settingsVersion != this.settingsVersion) {
                return false;
            } else if (otherSettings.layoutMode != this.layoutMode) {
                return false;
            } else if (otherSettings.yOffset != this.yOffset) {
                return false;
            } else if (otherSettings.alpha != this.alpha) {
                return false;
            } else if (otherSettings.scale != this.scale) {
                return false;
            } else {
                return otherSettings.bubbleScale == this.bubbleScale;
            }
        }
    }
}
