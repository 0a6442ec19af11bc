package permissions

import android.content.pm.PackageManager
import support.PermissionCallbacks

/** Hands the result of a permission request to its callbacks, split into granted and refused. */
object PermissionHelper {

    @JvmStatic
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
        callbacks: PermissionCallbacks,
    ) {
        val granted = ArrayList<String>()
        val denied = ArrayList<String>()
        permissions.forEachIndexed { i, permission ->
            if (grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED) granted.add(permission) else denied.add(permission)
        }
        if (granted.isNotEmpty()) callbacks.onPermissionResult(granted, requestCode)
        if (denied.isNotEmpty()) callbacks.onPermissionsDenied(denied)
    }
}
