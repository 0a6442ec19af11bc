/*
 * Splits a permission request's result into granted and denied names by position, then reports
 * each side that has entries.
 */
package permissions

import android.content.pm.PackageManager
import support.PermissionCallbacks

/** Hands the outcome of a permission request to its callbacks: the granted, then the denied. */
object PermissionHelper {

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
        callbacks: PermissionCallbacks,
    ) {
        val granted = ArrayList<String>()
        val denied = ArrayList<String>()
        // grantResults is read at the same index as permissions, so the two arrays must line up,
        // and a shorter grantResults throws.
        permissions.forEachIndexed { index, permission ->
            if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission)
            } else {
                denied.add(permission)
            }
        }
        // An empty side is skipped, so an empty request calls neither callback.
        if (granted.isNotEmpty()) {
            callbacks.onPermissionResult(granted, requestCode)
        }
        if (denied.isNotEmpty()) {
            callbacks.onPermissionsDenied(denied)
        }
    }
}
