package permissions

/** Told which of the asked permissions were granted and which denied. */
interface PermissionResultListener {
    fun onPermissionsGranted(requestCode: Int, perms: ArrayList<String>)

    fun onPermissionsDenied(perms: List<String>)
}
