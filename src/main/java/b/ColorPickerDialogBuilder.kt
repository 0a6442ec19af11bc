package b

import afzkl.development.colorpickerview.dialog.ColorPickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * The colour picker of the configure screens, shown as a dialog fragment: it starts at the
 * "color" argument; OK hands the dialog to onColorSelected, Cancel to onCancel, and, where a label
 * is given, a third button with that label runs onReset.
 */
class ColorPickerDialogBuilder : DialogFragment() {
    var titleResId = 0
    var label: String? = null
    var onColorSelected: DialogInterface.OnClickListener? = null
    var onCancel: DialogInterface.OnClickListener? = null
    var onReset: DialogInterface.OnClickListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = ColorPickerDialog(requireContext(), requireArguments().getInt("color"))
        if (titleResId != 0) dialog.setTitle(titleResId)
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), onColorSelected)
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), onCancel)
        if (label != null) dialog.setButton(DialogInterface.BUTTON_NEUTRAL, label, onReset)
        return dialog
    }
}
