package com.jalvivex.widgets.presentation.activities

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.jalvivex.widgets.presentation.R
import databinding.ActivitySettingsBinding
import dialogs.AlertDialogBuilder
import java.util.regex.Pattern
import listeners.PermissionResultListener
import v5.h_2

@SuppressLint("DefaultLocale")
abstract class MonthByWeekWidgetSettingsActivityBase :
    AppCompatActivity(),
    PermissionResultListener {

    companion object {
        private const val PRESET_ID_TOKEN = "*&_"
        private const val PRESET_IDS_KEY = "month_widget_preset_ids"
        private const val PRESET_NAMES_KEY = "month_widget_preset_names"
    }

    lateinit var binding: ActivitySettingsBinding

    var appWidgetId: Int = 0

    // Assigned during construction in another part of this class.
    val lazyHolder: h_2

    fun showCreatePresetDialog() {
        // When isAllDefault() is false, only a message is shown and no preset is saved.
        if (!isAllDefault()) {
            // show create preset not available dialog
            AlertDialogBuilder(this).apply {
                setMessage(R.string.preset_save_error)
                setNegativeButton(android.R.string.cancel, null)
            }.show()
            return
        }

        val okString = getString(android.R.string.ok)
        val cancelString = getString(android.R.string.cancel)

        val sharedPref = getPresetPrefs()
        val presetTimeString = sharedPref.getString(PRESET_IDS_KEY, null)
        val presetNameString = sharedPref.getString(PRESET_NAMES_KEY, null)

        var maxId = Int.MIN_VALUE
        if (presetTimeString != null) {
            var entries = if (presetTimeString.contains(PRESET_ID_TOKEN)) {
                // The token contains '*', a regex metacharacter, so it is quoted. Stored values
                // end with the token, so the split leaves a trailing empty entry that
                // dropLastWhile removes. For example, "3*&_7*&_" becomes ["3", "7"].
                presetTimeString.split(Pattern.quote(PRESET_ID_TOKEN).toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            } else {
                // Without the token, the whole string is treated as a single id.
                arrayOf(presetTimeString)
            }
            // the new id follows the last stored one
            maxId = entries[entries.size - 1].toInt() + 1
        }

        val textEntryView = layoutInflater.inflate(R.layout.new_preset, null)
        val nameEditText = textEntryView.findViewById<EditText>(R.id.preset_name_edittext)
        val dialog = AlertDialogBuilder(this).apply {
            setTitle(R.string.create_preset)
            setPositiveButton(
                okString,
                DialogInterface.OnClickListener { dialog, whichButton ->
                    val presetName: String = nameEditText.getText().toString()
                    dialog.dismiss()
                    // Names and ids are appended to the editor returned by saveWidgetPreset and
                    // written together by the single apply() below.
                    var newSettings = saveWidgetPreset(maxId, presetName)
                    if (presetNameString == null) {
                        // Every entry ends with the token, and names and ids are appended in the
                        // same order, so their positions match.
                        newSettings.putString(PRESET_NAMES_KEY, "$presetName$PRESET_ID_TOKEN")
                    } else {
                        newSettings.putString(
                            PRESET_NAMES_KEY,
                            "$presetNameString$presetName$PRESET_ID_TOKEN",
                        )
                    }
                    if (presetTimeString == null) {
                        newSettings.putString(PRESET_IDS_KEY, "$maxId$PRESET_ID_TOKEN")
                    } else {
                        newSettings.putString(PRESET_IDS_KEY, "$presetTimeString$maxId$PRESET_ID_TOKEN")
                    }

                    newSettings.apply()
                },
            )
            setNegativeButton(cancelString, null)
            setView(textEntryView)
        }.create()

        nameEditText.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                }

                override fun afterTextChanged(s: Editable) {
                    val length: Int = s.length
                    val button: Button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    // OK is enabled only while the name is non-empty.
                    button.isEnabled = length > 0
                }
            },
        )

        // The dialog's buttons can only be fetched once it is shown, so the positive button starts
        // disabled here. An empty name cannot be saved until something is typed.
        dialog.setOnShowListener {
            val button: Button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            button.isEnabled = false
        }
        dialog.show()
    }

    fun sendWidgetUpdate() {
        try {
            var intent = Intent()
            // The provider is looked up by class name. Any failure, such as an unknown class, is
            // swallowed and no update is broadcast.
            intent.setClass(this, Class.forName(getWidgetProviderClassName()))
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            intent.putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                appWidgetId,
            )
            sendBroadcast(intent)
        } catch (e: Exception) {
        }
    }
}
