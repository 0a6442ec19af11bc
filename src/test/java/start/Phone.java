package start;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import phone.calendar.CalendarProviderStub;
import phone.calendar.CalendarSeed;

import static org.robolectric.Shadows.shadowOf;

/**
 * The parts of the phone that the app expects and Robolectric lacks: the calendar provider, and a
 * user who grants what the app asks for.
 */
public final class Phone {

    private Phone() {
    }

    /**
     * Starts the providers that the manifest declares (Robolectric does not), registers the
     * phone's calendar and, when eventsFile is given, fills it from that file.
     */
    public static void setUp(String eventsFile) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : pkg.providers == null ? new ProviderInfo[0] : pkg.providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.calendar";
        Robolectric.buildContentProvider(CalendarProviderStub.class).create(info);
        if (pkg.requestedPermissions != null) {
            shadowOf(app).grantPermissions(pkg.requestedPermissions);
        }
        if (eventsFile != null && !eventsFile.isEmpty()) {
            CalendarSeed.load(app, new File(eventsFile));
        }
    }
}
