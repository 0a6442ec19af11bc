package quickadd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.jalvivex.vera.calendarplus.library.R;

import app.theme.SdkVersion;

/** The quick-add entry of the notification bar: an ongoing notification that opens the app. */
public abstract class QuickAddNotifier {

    private static final int ID = 1;
    private static final String CHANNEL = "quick_add";

    public static void show(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (SdkVersion.hasNotificationChannels()) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.quick_add_notification_title), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent content = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.quick_add_notification_title))
                .setContentText(context.getString(R.string.quick_add_notification_text))
                .setContentIntent(content)
                .setOngoing(true)
                .build();
        nm.notify(ID, notification);
    }

    public static void hide(Context context) {
        context.getSystemService(NotificationManager.class).cancel(ID);
    }
}
