package G4

import android.content.DialogInterface

/** Cancelling the colour picker keeps the colour as it was. */
class ColorCancelListener(@Suppress("UNUSED_PARAMETER") id: Int) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
    }
}
