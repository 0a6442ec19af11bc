package G4

import android.content.DialogInterface

/** The colour picker's Cancel (case 9): closes the picker and changes nothing. */
class CancelListener(private val id: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
