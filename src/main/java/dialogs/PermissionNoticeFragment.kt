package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.theme.AppUtils
import com.jalvivex.widgets.presentation.R

/**
 * Tells why the widget asks for the calendar; OK stores that the notice was read, so it is shown
 * until then.
 */
class PermissionNoticeFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.mbw_permission_notice)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                AppUtils.getPreferences(requireContext()).edit()
                    .putBoolean("preferences_permissions_notice_confirmed", true).apply()
            }
            .create()
}
