/*
 * Runs the app under Robolectric as a phone would, then prints and draws what it shows, with
 * system properties choosing what to run. start sets up the phone through Phone.setUp and then
 * either adds a widget and shows it, tapping the views named by click, or launches an activity
 * (the launcher one or the named class) with extras and shows its window and any dialog on top.
 * addWidget stores the widget's pixel size in the static widgetWidth and widgetHeight, which
 * layOut reads, so it must run before widgetView. settle runs jobs, the main looper and started
 * services, so each screen is captured after the app's pending work.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs the app as a phone would and shows what it shows.
 * mvn -q test -Dtest=StartApp [-Devents=FILE] [-Dactivity=CLASS] [-Dextras=k=v,...] [-Dwidget=CLASS [-Dclick=ID,...]]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi", shadows = {PrintSpooler.class, PdfEngine.class, Wallpaper.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    // With widget set and activity empty, only the widget and its taps are shown and the method
    // returns early; otherwise an activity is launched, and it gets the widget id as
    // EXTRA_APPWIDGET_ID when a widget was added.
    @Test
    public void start() throws Exception {
        Phone.setUp(System.getProperty("events"));
        Application app = RuntimeEnvironment.getApplication();
        String widget = System.getProperty("widget", "");
        String activity = System.getProperty("activity", "");
        // 0 means no widget here; addWidget does not return 0, because the shadow host is told to
        // hand out id 1.
        int widgetId = widget.isEmpty() ? 0 : addWidget(app, Class.forName(widget));

        if (!widget.isEmpty() && activity.isEmpty()) {
            // The simple class name names the PNG, e.g. a.b.ListWidget gives ListWidget; with no
            // dot, lastIndexOf gives -1 and the whole name is kept.
            String name = widget.substring(widget.lastIndexOf('.') + 1);
            show(widgetView(app, widgetId), name);
            // -Dclick=id,...: taps those views of the widget in turn, as a user on the home screen
            // (id:N taps the row N of that list).
            for (String id : System.getProperty("click", "").split(",")) {
                // An empty click property still yields one entry, since "".split(",") gives a
                // single empty string, and that entry is skipped here.
                if (!id.isEmpty()) {
                    // The widget view is fetched again before each tap so that it reflects any
                    // update an earlier tap caused, with lists refilled and laid out anew.
                    View widgetView = widgetView(app, widgetId);
                    // The part before a colon is looked up as an id resource of the app's package;
                    // an unknown name gives 0, findViewById then returns null, and the tap throws.
                    View tapped = widgetView.findViewById(app.getResources().getIdentifier(id.split(":")[0], "id", app.getPackageName()));
                    if (id.contains(":")) {
                        // For "list:2" the row is 2, used as the child index, the position and the
                        // id; the view must be an AdapterView or the cast throws.
                        int row = Integer.parseInt(id.split(":")[1]);
                        ((android.widget.AdapterView<?>) tapped).performItemClick(((android.widget.AdapterView<?>) tapped).getChildAt(row), row, row);
                    } else {
                        tapped.performClick();
                    }
                    settle();
                    // getNextStartedActivity takes the intent off Robolectric's queue and gives
                    // null when the tap started no activity.
                    System.out.println("== tapped " + id + ", started: " + shadowOf(app).getNextStartedActivity());
                    // Each tap gets its own PNG, e.g. ListWidget-list:2.png.
                    show(widgetView(app, widgetId), name + "-" + id);
                }
            }
            return;
        }
        // Without -Dactivity, the launcher intent of the app's own package is used; with it, an
        // explicit intent for that class.
        Intent intent = activity.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(app, Class.forName(activity));
        if (widgetId != 0) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        }
        putExtras(intent, System.getProperty("extras", ""));
        // The class is read from the intent's component, so the launcher intent must name one;
        // setup() takes the activity through create, start, resume and visible.
        Activity shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        settle();
        show(shown.getWindow().getDecorView(), shown.getClass().getSimpleName());
        // A dialog the screen shows is a window of its own over the activity's.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // getLatestDialog gives the last dialog created, which may have been dismissed already, so
        // only a showing one is drawn.
        if (dialog != null && dialog.isShowing()) {
            show(dialog.getWindow().getDecorView(), shown.getClass().getSimpleName() + "-dialog");
        }
    }

    /** What a home screen does: binds a new widget id to the provider and asks it to draw. */
    private static int addWidget(Application app, Class<?> provider) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        AppWidgetHost host = new AppWidgetHost(app, 1);
        // A phone's widget ids start at 1 (0 is INVALID_APPWIDGET_ID); Robolectric hands out 0.
        shadowOf(host).setAppWidgetIdToAllocate(1);
        int id = host.allocateAppWidgetId();
        ComponentName component = new ComponentName(app, provider);
        // Lets the bind call below go through rather than being refused.
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        // The home screen gives the widget the size its provider info asks for (minWidth, minHeight).
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA);
        // The receiver must carry the appwidget provider meta-data, which names the XML resource
        // read here.
        XmlResourceParser xml = app.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        // Skips to the first start tag, the root element, so the attribute set below holds its
        // attributes.
        while (xml.next() != XmlPullParser.START_TAG) {
        }
        // Both attributes resolve to pixels; getDimension gives 0 for one the XML leaves out.
        TypedArray size = app.obtainStyledAttributes(Xml.asAttributeSet(xml), new int[]{android.R.attr.minWidth, android.R.attr.minHeight});
        float density = app.getResources().getDisplayMetrics().density;
        Bundle options = new Bundle();
        // Options are in dp: a 250dp minWidth gives 500 px at xhdpi density 2, and 500 / 2 gives
        // 250 again. Min and max are equal because the widget gets one fixed size.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, (int) (size.getDimension(0, 0) / density));
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, (int) (size.getDimension(0, 0) / density));
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, (int) (size.getDimension(1, 0) / density));
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, (int) (size.getDimension(1, 0) / density));
        // Kept in pixels for layOut, e.g. 500 by 220 for 250dp by 110dp.
        widgetWidth = (int) size.getDimension(0, 0);
        widgetHeight = (int) size.getDimension(1, 0);
        size.recycle();
        // The phone knows each installed widget's provider info, which a configure screen asks for.
        android.appwidget.AppWidgetProviderInfo info = new android.appwidget.AppWidgetProviderInfo();
        info.provider = component;
        shadowOf(manager).addInstalledProvider(info);
        manager.bindAppWidgetIdIfAllowed(id, component, options);
        // The same update the system sends when a widget is added, with only the new id in
        // EXTRA_APPWIDGET_IDS.
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
        // Delivered to that provider only, as the phone does (Robolectric's sendBroadcast would
        // also hand it to every other receiver whose filter has the action).
        ((BroadcastReceiver) provider.getDeclaredConstructor().newInstance()).onReceive(app, update);
        // Runs whatever onReceive posted or started before the id is returned for drawing.
        settle();
        return id;
    }

    // Pixel size of the last widget added, set in addWidget and read by layOut; being static, a
    // second widget would overwrite it.
    private static int widgetWidth, widgetHeight;

    /** The widget as the home screen shows it: its lists filled from the factory of the service they name. */
    private static View widgetView(Application app, int widgetId) throws Exception {
        // The view Robolectric keeps for this widget id from the provider's last updateAppWidget.
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        fillLists(app, widget);
        return layOut(widget);
    }

    /** Also for the tests: what the home screen shows in a widget's lists. */
    public static void fillLists(Application app, View view) throws Exception {
        // A ListView given a remote adapter keeps it in AbsListView's private mRemoteAdapter,
        // whose mIntent names the RemoteViewsService; a list without one is left untouched.
        if (view instanceof android.widget.ListView) {
            java.lang.reflect.Field remote = android.widget.AbsListView.class.getDeclaredField("mRemoteAdapter");
            remote.setAccessible(true);
            Object adapter = remote.get(view);
            if (adapter != null) {
                java.lang.reflect.Field field = adapter.getClass().getDeclaredField("mIntent");
                field.setAccessible(true);
                Intent intent = (Intent) field.get(adapter);
                // The service is built with that same intent, so onGetViewFactory sees the extras
                // the widget put on it.
                android.widget.RemoteViewsService service = (android.widget.RemoteViewsService) Robolectric.buildService(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class), intent).create().get();
                android.widget.RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
                // onCreate, then onDataSetChanged, before any getCount or getViewAt, so the rows
                // reflect loaded data.
                factory.onCreate();
                factory.onDataSetChanged();
                java.util.List<View> rows = new java.util.ArrayList<>();
                for (int i = 0; i < factory.getCount(); i++) {
                    android.widget.RemoteViews row = factory.getViewAt(i);
                    // As the host marks a list's rows (FLAG_WIDGET_IS_COLLECTION_CHILD): their taps fill in the template.
                    android.widget.RemoteViews.class.getMethod("addFlags", int.class).invoke(row, 2);
                    // Each row is inflated with the list as parent for its layout params, but is
                    // not added to it.
                    rows.add(row.apply(app, (ViewGroup) view));
                }
                ((android.widget.ListView) view).setAdapter(new android.widget.ArrayAdapter<View>(app, 0, rows) {
                    // Hands back the prebuilt rows as they are, ignoring convertView; the resource
                    // id 0 passed above is never inflated because getView is overridden.
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        return rows.get(position);
                    }
                });
            }
        }
        // The walk does not enter AdapterViews, whose children are adapter rows, filled above for
        // a ListView.
        if (view instanceof ViewGroup && !(view instanceof android.widget.AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fillLists(app, ((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Lays the widget out at the size the home screen gave it. */
    private static View layOut(View widget) {
        // EXACTLY at the stored size, e.g. 500 by 220 px, as a home screen fixes a widget's cell;
        // both are 0 until addWidget runs.
        widget.measure(View.MeasureSpec.makeMeasureSpec(widgetWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(widgetHeight, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, widgetWidth, widgetHeight);
        return widget;
    }

    /** Runs what the app posted or started, until nothing is left. */
    private static void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Twenty rounds of 50 ms give other threads about one second in all; each round can handle
        // work the one before queued, such as a job that starts a service that posts to the
        // looper.
        for (int i = 0; i < 20; i++) {
            // Jobs run before the idle, so what their work posts is handled in the same round.
            Phone.runJobs();
            shadowOf(Looper.getMainLooper()).idle();
            // Each call takes one start off Robolectric's queue, so the loop also runs services
            // started by the services it runs, and ends when none is left.
            Intent service = shadowOf(app).getNextStartedService();
            while (service != null) {
                Class<? extends android.app.Service> cls;
                try {
                    cls = Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                // Every start builds a fresh service instance; startCommand passes flags 0 and
                // start id 1.
                Robolectric.buildService(cls, service).create().startCommand(0, 1);
                service = shadowOf(app).getNextStartedService();
            }
            // Gives AsyncTasks and other threads time to post results, which the next round's idle
            // runs.
            Thread.sleep(50);
        }
    }

    // Turns -Dextras into typed extras: 42L is a long, 42 or -7 an int, true or false a boolean,
    // anything else a string. A pair without '=' is skipped, and only the first '=' splits, so
    // a=b=c gives key a and value b=c. A number too big for an int without L makes
    // Integer.parseInt throw.
    private static void putExtras(Intent intent, String extras) {
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if (value.matches("-?\\d+L")) {
                intent.putExtra(key, Long.parseLong(value.substring(0, value.length() - 1)));
            } else if (value.matches("-?\\d+")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else {
                intent.putExtra(key, value);
            }
        }
    }

    /** Prints the text on the screen and writes target/screens/NAME.png. */
    private static void show(View root, String name) throws Exception {
        // A view not yet laid out gets 720 px, the screen's 360dp at density 2, and the height its
        // content asks for.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1440, View.MeasureSpec.UNSPECIFIED));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("== " + name + " ==\n" + text);
        // The height is at least 1, since createBitmap does not accept a zero height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // A name used twice overwrites the earlier PNG.
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality 100 does not matter for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png.getPath());
    }

    private static void collectText(View view, StringBuilder text) {
        // A view that is invisible or gone adds no text, and neither does anything inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are left out, so the printout has no blank lines; buttons and edit
        // fields count, as TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
