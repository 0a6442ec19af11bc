package support

/** Told how a permission request ended: the permissions granted, or those refused. */
interface PermissionCallbacks {
    fun onPermissionsDenied(perms: List<String>)
    fun onPermissionResult(permissions: ArrayList<String>, requestCode: Int)
}
