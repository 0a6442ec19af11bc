package utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** The calendar permissions the wizard's preview reads events with (request code 100). */
object PermissionUtils {

    private val CALENDAR = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
    private var context: Context? = null

    /** Remembers the app whose permissions isPermissionGranted answers for. */
    fun checkPermission(activity: Activity) {
        context = activity.applicationContext
    }

    fun requestPermission(activity: Activity) {
        if (!isPermissionGranted()) {
            ActivityCompat.requestPermissions(activity, CALENDAR, 100)
        }
    }

    fun isPermissionGranted(): Boolean {
        val context = context ?: return false
        return CALENDAR.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }
}
