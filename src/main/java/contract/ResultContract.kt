/*
 * Hands the permission request to the androidx RequestMultiplePermissions contract: both methods
 * forward to it, so the result maps each requested permission to whether it was granted.
 */
package contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

/** Case 0: asks for the given permissions and answers which were granted. */
class ResultContract(private val id: Int) : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
    private val permissions = ActivityResultContracts.RequestMultiplePermissions()

    override fun createIntent(context: Context, input: Array<String>): Intent =
        permissions.createIntent(context, input)

    /**
     * The wrapped contract returns an empty map when the request is cancelled or no intent comes
     * back.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> =
        permissions.parseResult(resultCode, intent)
}
