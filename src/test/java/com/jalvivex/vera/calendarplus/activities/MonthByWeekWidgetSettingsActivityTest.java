/*
 * Tests the month-by-week widget's configure screen as a home screen opens it. open() binds a
 * widget id to a provider and launches the activity with that id, and setUp does this for id 1 and
 * the 2-week provider before every test. Each test clicks, selects or picks menu items and idles
 * the main looper. It then checks the live preview, the activity's result, the stored settings and
 * preferences, a printed PDF or the calendar provider. The fixed 360 by 720 dp screen gives views
 * real sizes for the layout and pixel checks.
 */
package com.jalvivex.vera.calendarplus.activities;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvivex.widgets.presentation.R;
import com.jalvivex.widgets.presentation.monthbyweek.providers.Calendar2WeekWidgetProvider4to4;
import com.jalvivex.widgets.presentation.monthbyweek.providers.MonthByWeekWidgetProviderImplBase;

import androidx.appcompat.app.AlertDialog;

import afzkl.development.colorpickerview.view.ColorPanelView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.calendar.WidgetSettings;
import app.print.PrintToPdfTest;
import app.theme.AppUtils;
import phone.calendar.CalendarSeed;
import start.PdfEngine;
import start.Phone;
import start.PrintSpooler;
import storage.MonthByWeekSettingsStore;

import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The month-by-week widget's configure screen, opened by the home screen for a new widget. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi", shadows = {PrintSpooler.class, PdfEngine.class, start.Wallpaper.class})
public class MonthByWeekWidgetSettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    // The id that setUp binds; the result checks and keys such as appwidget1_type rely on it being
    // 1.
    private final int widgetId = 1;
    // Reassigned by every open() call; discardingANewWidgetLeavesItUnconfigured pauses it, which
    // works because that test opens nothing after setUp.
    private ActivityController<MonthByWeekWidgetSettingsActivity> controller;
    private MonthByWeekWidgetSettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        Phone.setUp(null);
        activity = open(widgetId, Calendar2WeekWidgetProvider4to4.class);
    }

    /** The configure screen, as the home screen opens it for a new widget of that provider. */
    private MonthByWeekWidgetSettingsActivity open(int id, Class<?> provider) throws Exception {
        // The shadow host hands out exactly the requested widget id on allocation, so the caller
        // chooses the id.
        AppWidgetHost host = new AppWidgetHost(app, 1);
        shadowOf(host).setAppWidgetIdToAllocate(id);
        host.allocateAppWidgetId();
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        // The provider's receiver info must be registered as an installed provider, and binding
        // must be allowed, before bindAppWidgetIdIfAllowed can tie the id to that provider.
        info.providerInfo = app.getPackageManager().getReceiverInfo(info.provider, 0);
        shadowOf(manager).addInstalledProvider(info);
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(id, info.provider);
        // The configure action and the widget id extra are what a home screen sends for a new
        // widget.
        controller = Robolectric.buildActivity(MonthByWeekWidgetSettingsActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .setClass(app, MonthByWeekWidgetSettingsActivity.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        MonthByWeekWidgetSettingsActivity opened = controller.setup().get();
        // Lets work posted during setup finish before the caller touches any views.
        idle();
        return opened;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void saveReturnsOkAndTheWidgetReadsTheSettings() throws Exception {
        // One click toggles the switch; the saved settings below must then have week numbers on.
        activity.findViewById(R.id.show_week_number_switch).performClick();
        // The preview draws the week numbers at once.
        assertTrue(activity.getMonthByWeekModelCoordinator().getMonthView().settings.showWeekNumber);
        // The white frame theme (free, its text white) and Monday, picked from their lists: the
        // preview draws them.
        TextView title = activity.findViewById(R.id.header_title);
        // Kept so the test can show that the header title changes once weeks start on Monday.
        String sundayTitle = title.getText().toString();
        ((Spinner) activity.findViewById(R.id.theme_spinner)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.first_day_of_week_spinner)).setSelection(1);
        idle();
        assertEquals(Calendar.MONDAY, activity.getMonthByWeekModelCoordinator().getMonthView().settings.startDayOfWeek);
        assertNotEquals(sundayTitle, title.getText().toString());
        // Each week-number standard draws the rule its label names, at once: the week of Monday
        // Dec 28 2026 holds January 1 but only three days of that year.
        Calendar dec28 = Calendar.getInstance();
        // The first-day-of-year rule numbers the week that holds January 1 as week 1, so this week
        // expects 1. Under the four-day rule the week has only three new-year days, so it stays
        // the old year's week 53.
        dec28.set(2026, Calendar.DECEMBER, 28, 12, 0);
        Spinner standards = activity.findViewById(R.id.week_number_standard_spinner);
        for (String standard : new String[]{"First day of the year", "Four days of the new year in week one"}) {
            // Picks the spinner entry by its label, so the order of the list does not matter. The
            // four-day standard is picked last, and the reopened screen must still show it.
            for (int i = 0; i < standards.getCount(); i++) {
                if (standard.equals(standards.getItemAtPosition(i))) standards.setSelection(i);
            }
            idle();
            assertEquals(standard.startsWith("First") ? 1 : 53, activity.getMonthByWeekModelCoordinator().getMonthView()
                    .getDayNumberFor(dec28.getTimeInMillis(), app));
        }
        activity.findViewById(R.id.action_button).performClick();
        idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // Loaded for widget 1, with a null second argument, from the store that the widget reads.
        WidgetSettings saved = MonthByWeekSettingsStore.load(app, null, widgetId);
        assertTrue(saved.showWeekNumber);
        // Still two weeks (type 1), in the picked theme and its text colours, from Monday.
        assertEquals(1, saved.type);
        assertEquals(2, saved.theme);
        // ANDing the three colours gives 0xFFFFFFFF only when all three are white, because any
        // other colour clears some bits.
        assertEquals(Color.WHITE, saved.weekdayColor & saved.dayOfWeekTextColor & saved.weekNumberColor);
        assertEquals(Calendar.MONDAY, saved.startDayOfWeek);
        // Opened again, its lists show what was saved.
        assertEquals("Four days of the new year in week one", ((Spinner) open(widgetId, Calendar2WeekWidgetProvider4to4.class)
                .findViewById(R.id.week_number_standard_spinner)).getSelectedItem());
    }

    /**
     * The "Month or weeks" widget's screen opens on its month, its week-number switch as stored; the
     * 2-week widget's preview header names its weeks, readable beside its arrows and buttons.
     */
    @Test
    public void theMonthOrWeeksWidgetOpensOnItsMonth() throws Exception {
        // Seeds the week-number flag under the key for widget id 2, the id opened next, so that
        // screen's switch must come up checked.
        AppUtils.getPreferences(app).edit().putBoolean("appwidget2_show_week_number", true).commit();
        MonthByWeekWidgetSettingsActivity month = open(2, MonthByWeekWidgetProviderImplBase.class);

        // The month header is compared with today's month, formatted in the default locale as the
        // full month name and the year.
        assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(new Date()),
                ((TextView) month.findViewById(R.id.header_title)).getText().toString());
        assertTrue(((Checkable) month.findViewById(R.id.show_week_number_switch)).isChecked());
        // From here on, the checks use the 2-week screen built in setUp, not the one just opened.
        TextView title = activity.findViewById(R.id.header_title);
        // An en dash in the title marks a span of days, the two weeks shown.
        assertTrue(title.getText().toString().contains("–"));
        // The title must sit wholly between the back arrow's right edge and the add button's left
        // edge, so that it is not drawn under them.
        assertTrue(title.getLeft() >= activity.findViewById(R.id.header_prev_arrow).getRight()
                && title.getRight() <= activity.findViewById(R.id.header_add_button).getLeft());
        assertNotEquals(title.getCurrentTextColor(), ((ColorDrawable) activity.findViewById(R.id.header_bg).getBackground()).getColor());
    }

    private static boolean reads(int textColor, int backColor) {
        float text = Color.luminance(textColor);
        float back = Color.luminance(backColor);
        // Contrast ratio of relative luminances: (lighter + 0.05) / (darker + 0.05). White on
        // black gives 1.05 / 0.05 = 21, and white on a luminance of 0.3 gives 1.05 / 0.35 = 3, the
        // bar used here.
        return (Math.max(text, back) + 0.05f) / (Math.min(text, back) + 0.05f) >= 3;
    }

    /**
     * On each theme the preview's title, and the grid's day numbers, weekday names and week
     * numbers, read against what is drawn under them (contrast of 3 or more), and nothing stays
     * from a theme picked before.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePreviewsTitleReadsOnEachTheme() {
        TextView title = activity.findViewById(R.id.header_title);
        View grid = activity.findViewById(R.id.widget_draw_view);
        View preview = activity.findViewById(R.id.preview);
        int[] at = new int[2];
        int[] from = new int[2];
        // Holds the background pixel under the title's centre for each pass, in loop order.
        java.util.List<Integer> under = new java.util.ArrayList<>();
        // Theme 1 comes again at the end so its background can be compared with the first pass,
        // which shows that nothing stays from themes 3 and 8.
        for (int theme : new int[]{1, 3, 8, 1}) {
            ((Spinner) activity.findViewById(R.id.theme_spinner)).setSelection(theme);
            idle();
            // The title and the grid are hidden while drawing, so the sampled pixels are what lies
            // under them and not their own text.
            title.setVisibility(View.INVISIBLE);
            grid.setVisibility(View.INVISIBLE);
            Bitmap shown = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
            preview.draw(new Canvas(shown));
            title.setVisibility(View.VISIBLE);
            grid.setVisibility(View.VISIBLE);
            title.getLocationInWindow(at);
            preview.getLocationInWindow(from);
            // Window positions become bitmap coordinates by subtracting the preview's origin; the
            // sample is taken at the title's centre.
            under.add(shown.getPixel(at[0] - from[0] + title.getWidth() / 2, at[1] - from[1] + title.getHeight() / 2));
            assertTrue(reads(title.getCurrentTextColor(), under.get(under.size() - 1)));
            grid.getLocationInWindow(at);
            // The grid's backdrop is sampled at its horizontal centre, a third of the way down.
            int art = shown.getPixel(at[0] - from[0] + grid.getWidth() / 2, at[1] - from[1] + grid.getHeight() / 3);
            WidgetSettings drawn = activity.getMonthByWeekModelCoordinator().getMonthView().settings;
            // The grid draws its text in these three colours from the preview's current settings.
            // Each must read on the sampled pixel, and the failure message names the theme and
            // both colours in hex.
            for (int text : new int[]{drawn.weekdayColor, drawn.dayOfWeekTextColor, drawn.weekNumberColor}) {
                assertTrue(theme + ": " + Integer.toHexString(text) + " on " + Integer.toHexString(art), reads(text, art));
            }
        }
        // The first and fourth passes both ran theme 1, so their backgrounds must match.
        assertEquals(under.get(0), under.get(3));
    }

    @Test
    public void discardingANewWidgetLeavesItUnconfigured() {
        // Pressing back on a new widget asks before discarding, and the positive button confirms.
        activity.onBackPressed();
        idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Also pauses the activity, so any work done on pause has run before the preferences are
        // checked.
        controller.pause();

        assertTrue(activity.isFinishing());
        // Cancelled, the home screen drops the widget; nothing of it was stored as configured.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The keys are per widget id, here 1, and neither the configured flag nor the type may
        // exist.
        assertFalse(AppUtils.getPreferences(app).contains("appwidget1_configured"));
        assertFalse(AppUtils.getPreferences(app).contains("appwidget1_type"));
    }

    @Test
    public void otherViewsStayLockedWhileUnpaid() {
        Spinner views = activity.findViewById(com.jalvivex.vera.calendarplus.library.R.id.view_spinner);
        views.setSelection(2);
        idle();

        // Picking view 2 while unpaid snaps the spinner back to the first entry and raises a
        // dialog.
        assertEquals(0, views.getSelectedItemPosition());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPresetIsSavedLoadedAndDeleted() {
        activity.findViewById(R.id.show_week_number_switch).performClick();
        // Week numbers were toggled first, so the preset stores a changed setting.
        shadowOf(activity).clickMenuItem(R.id.create_preset);
        idle();
        ((EditText) dialog().findViewById(R.id.preset_name_edittext)).setText("Work");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Preset names are stored as one string with each name followed by the separator *&_, so a
        // single preset gives Work*&_.
        assertEquals("Work*&_", activity.getPresetPrefs().getString("month_widget_preset_names", null));
        // Toggles the switch back, so loading the preset has something to restore.
        activity.findViewById(R.id.show_week_number_switch).performClick();

        // Loaded, the preset's settings are the screen's.
        shadowOf(activity).clickMenuItem(R.id.load);
        idle();
        // Clicks the first preset in the list dialog; the click needs no row view.
        dialog().getListView().performItemClick(null, 0, 0);
        idle();
        // With one preset, stripping the separator from the ids string leaves that preset's id,
        // which must now be the current one.
        assertEquals(activity.getPresetPrefs().getString("month_widget_preset_ids", "").replace("*&_", ""),
                String.valueOf(activity.getCurrentPresetId()));
        assertTrue(((Checkable) activity.findViewById(R.id.show_week_number_switch)).isChecked());

        shadowOf(activity).clickMenuItem(R.id.delete_current_preset);
        idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting the only preset removes both keys instead of leaving empty strings.
        assertFalse(activity.getPresetPrefs().contains("month_widget_preset_names"));
        assertFalse(activity.getPresetPrefs().contains("month_widget_preset_ids"));
    }

    /** Taps the swatch of that colour in the picker. */
    private static boolean tapSwatch(View view, int color) {
        // Only a clickable panel whose ARGB colour matches exactly counts, and clicking it returns
        // true.
        if (view instanceof ColorPanelView && view.hasOnClickListeners() && ((ColorPanelView) view).getColor() == color) {
            return view.performClick();
        }
        // Otherwise the search goes depth-first through the children and stops at the first tap;
        // false means that no such swatch exists under this view.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapSwatch(((ViewGroup) view).getChildAt(i), color)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aPremiumColourIsNotSavedWhileUnpaid() {
        activity.findViewById(R.id.holiday_color_button).performClick();
        idle();
        // The colour picker is a platform AlertDialog, not the AndroidX one that the other dialogs
        // use.
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(tapSwatch(picker.getWindow().getDecorView(), 0xFFF44336));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming a premium colour while unpaid shows another dialog, which is dismissed before
        // saving.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        activity.findViewById(R.id.action_button).performClick();
        idle();

        // Saving is then refused: the screen stays open, the result is still cancelled and no type
        // key is written.
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(AppUtils.getPreferences(app).contains("appwidget1_type"));
    }

    @Test
    public void aPremiumThemeIsNotSavedWhileUnpaid() {
        ((Spinner) activity.findViewById(R.id.theme_spinner)).setSelection(3);
        idle();
        activity.findViewById(R.id.action_button).performClick();
        idle();

        assertFalse(activity.isFinishing());
        // A premium theme is blocked the same way: the screen does not finish, a dialog shows and
        // nothing is saved.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(AppUtils.getPreferences(app).contains("appwidget1_type"));
    }

    /**
     * The 2-week widget's page shows its two weeks: events a week before and two weeks after
     * today, of which a month's page shows at least one, are not on it. On the colour board theme
     * its header shows the title.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void printsTheWidgetsWeeks() throws Exception {
        File events = File.createTempFile("events", ".txt");
        try (FileWriter out = new FileWriter(events)) {
            // Each seeded line is pipe-separated: a calendar line gives its name, colour and
            // account, and the event lines give the calendar, title, start and end.
            out.write("calendar|Personal|#2E7D32|me@example.com\n");
            // Events seven days back and fourteen days ahead fall outside the 2-week page, so any
            // of their green on the print means the wrong range was printed.
            for (int days : new int[]{-7, 14}) {
                Calendar day = Calendar.getInstance();
                day.add(Calendar.DAY_OF_MONTH, days);
                String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
                out.write("event|Personal|Out|" + date + " 09:00|" + date + " 12:00||\n");
            }
        }
        CalendarSeed.load(app, events);
        ((Spinner) activity.findViewById(R.id.theme_spinner)).setSelection(1);
        idle();
        shadowOf(activity).clickMenuItem(R.id.print);
        idle();

        assertTrue(PrintSpooler.lastPdf.getName().startsWith("widget_"));
        // greenPixels must be zero, so neither of the green events appears on the printed page.
        assertEquals(0, PrintToPdfTest.greenPixels(PrintSpooler.lastPdf));
        // The header's top band holds light and dark pixels: the title on its background.
        try (PDDocument document = Loader.loadPDF(PrintSpooler.lastPdf)) {
            // Renders page 0 at 144 dpi, and only the top hundredth of its rows is scanned as the
            // header band.
            java.awt.image.BufferedImage page = new PDFRenderer(document).renderImageWithDPI(0, 144);
            java.util.Set<Boolean> shades = new java.util.HashSet<>();
            for (int y = 0; y < page.getHeight() / 100; y++) {
                for (int x = 0; x < page.getWidth(); x++) {
                    shades.add(Color.luminance(page.getRGB(x, y)) > 0.5f);
                }
            }
            // Two values mean that both light pixels (luminance above 0.5) and dark pixels occur
            // in that band.
            assertEquals(2, shades.size());
        }
    }

    /** Whether the bitmap has a strong pixel of that colour's hue (events are drawn lighter). */
    private static boolean hasColour(android.graphics.Bitmap bitmap, int colour) {
        float[] want = new float[3];
        float[] hsv = new float[3];
        Color.colorToHSV(colour, want);
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                Color.colorToHSV(bitmap.getPixel(x, y), hsv);
                // Accepts a saturation above 0.5 and a hue within 15 degrees of the wanted colour;
                // brightness is ignored, so lighter or darker shades of the hue still match.
                if (hsv[1] > 0.5f && Math.abs(hsv[0] - want[0]) < 15) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The chooser ticks the visible calendars; unticking one hides it, and the preview drops its events. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCalendarChooserHidesAnUntickedCalendarsEvents() throws Exception {
        File events = File.createTempFile("events", ".txt");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Two calendars in distinct colours each get one event today, so the preview can be
        // checked for each colour.
        Files.writeString(events.toPath(), "calendar|Personal|#00C853|me@example.com\ncalendar|Work|#AA00FF|me@example.com\n"
                + "event|Personal|Dentist|" + today + "|" + today + "\nevent|Work|Standup|" + today + "|" + today + "\n");
        CalendarSeed.load(app, events);
        activity.findViewById(com.jalvivex.vera.calendarplus.library.R.id.calendars_button).performClick();
        idle();
        ListView list = dialog().getListView();
        assertTrue(list.isItemChecked(0) && list.isItemChecked(1));

        // Unticks row 1, the Work calendar, before confirming.
        list.performItemClick(list.getChildAt(1), 1, 1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The untick must reach the calendar provider's visible column, not only the preview.
        try (Cursor work = app.getContentResolver().query(android.provider.CalendarContract.Calendars.CONTENT_URI,
                new String[]{"visible"}, "calendar_displayName = ?", new String[]{"Work"}, null)) {
            assertTrue(work.moveToFirst());
            assertEquals(0, work.getInt(0));
        }
        // The preview is an ImageView holding a bitmap, which is searched pixel by pixel for each
        // calendar's hue.
        android.graphics.Bitmap preview = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.widget_draw_view)).getDrawable()).getBitmap();
        assertTrue(hasColour(preview, 0xFF00C853));
        assertFalse(hasColour(preview, 0xFFAA00FF));
        // Its day numbers and event lines at the widget's sizes, so the lines stand apart.
        calendar.view.MonthView grid = (calendar.view.MonthView) ((com.jalvivex.calendar.common.WidgetDrawView) activity.findViewById(R.id.widget_draw_view)).coordinator;
        // The event text size in pixels must equal the title size in sp times scaledDensity,
        // within 0.1; at xhdpi with the default font scale that factor is 2.
        assertEquals(grid.settings.titleSize * app.getResources().getDisplayMetrics().scaledDensity, grid.eventTextSize, 0.1f);
        // The widget is told to draw again, and reads the same flags.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE
                .equals(i.getAction()) && i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) == widgetId));
    }
}
