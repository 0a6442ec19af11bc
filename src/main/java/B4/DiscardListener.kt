package B4

import android.app.Activity
import android.content.DialogInterface

/** "Discard" in the unsaved-changes dialog: leaves the screen without saving. */
class DiscardListener(@Suppress("UNUSED_PARAMETER") id: Int, private val activity: Activity) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.finish()
    }
}
