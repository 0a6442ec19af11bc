package utils

import android.Manifest
import android.app.Activity
import android.content.Context
import androidx.core.app.ActivityCompat
import pub.devrel.easypermissions.EasyPermissions

/**
 * The calendar permission the setup wizard's preview needs: checkPermission notes the app it is
 * asked for, requestPermission asks the user (request code 100) while it is not granted.
 */
object PermissionUtils {
    private const val REQUEST_CODE = 100
    private var context: Context? = null

    fun checkPermission(activity: Activity): Boolean {
        context = activity.applicationContext
        return isPermissionGranted()
    }

    fun requestPermission(activity: Activity) {
        if (!EasyPermissions.hasPermissions(activity, Manifest.permission.READ_CALENDAR)) {
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.READ_CALENDAR), REQUEST_CODE,
            )
        }
    }

    fun isPermissionGranted(): Boolean {
        val appContext = context ?: return false
        return EasyPermissions.hasPermissions(appContext, Manifest.permission.READ_CALENDAR)
    }
}
