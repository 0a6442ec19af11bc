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
        // The phone's clock shows the time of day (Robolectric's starts in 1970), for the
        // framework's own reads of it such as Time.setToNow().
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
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
        // A new phone: JobIntentService keeps, across tests, the job scheduler of the first one.
        java.lang.reflect.Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
    }

    /**
     * What the phone's job scheduler does with work queued for a JobIntentService: starts that
     * service and hands it the work (Robolectric keeps the job but runs nothing). The queued
     * intent itself is not kept by Robolectric, so the work is an empty intent.
     */
    public static void runJobs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.app.job.JobScheduler scheduler = app.getSystemService(android.app.job.JobScheduler.class);
        for (android.app.job.JobInfo job : scheduler.getAllPendingJobs()) {
            Class<?> cls = Class.forName(job.getService().getClassName());
            if (androidx.core.app.JobIntentService.class.isAssignableFrom(cls)) {
                scheduler.cancel(job.getId());
                android.app.Service service = Robolectric.buildService(cls.asSubclass(android.app.Service.class)).create().get();
                java.lang.reflect.Method work = androidx.core.app.JobIntentService.class
                        .getDeclaredMethod("onHandleWork", android.content.Intent.class);
                work.setAccessible(true);
                work.invoke(service, new android.content.Intent());
            }
        }
    }
}
