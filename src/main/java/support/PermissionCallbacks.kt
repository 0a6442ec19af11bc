package support

/** Told the outcome of a permission request (see permissions.PermissionHelper). */
interface PermissionCallbacks {
    fun onPermissionsDenied(perms: List<String>)

    fun onPermissionResult(permissions: ArrayList<String>, requestCode: Int)
}
