package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.jalvivex.core.presentation.ui.R
import com.jalvivex.core.presentation.ui.views.DrawingCanvasView
import com.jalvivex.widgets.presentation.activities.WizardActivity
import drawing.DrawingCoordinator
import java.text.DateFormatSymbols
import viewmodels.WizardSettingsViewModel
import viewmodels.WizardStateViewModel

/**
 * The wizard's step: the first day of the week of the widget being set up, which the preview
 * above follows; with the argument showDoneButton, a button that finishes the wizard.
 */
class WizardFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = requireActivity()
        val settingsViewModel = ViewModelProvider(activity).get(WizardSettingsViewModel::class.java)
        val stateViewModel = ViewModelProvider(activity).get(WizardStateViewModel::class.java)
        val preview = activity.findViewById<DrawingCanvasView>(R.id.preview)!!
        preview.coordinator = DrawingCoordinator(activity, preview, settingsViewModel)

        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        val padding = (16 * resources.displayMetrics.density).toInt()
        root.setPadding(padding, padding, padding, padding)
        root.addView(TextView(activity).apply { setText(R.string.wizard_start_day) })
        val spinner = Spinner(activity)
        // Calendar.SUNDAY (1) ... Calendar.SATURDAY (7) at positions 0 to 6.
        val days = DateFormatSymbols.getInstance().weekdays.copyOfRange(1, 8)
        spinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, days)
        spinner.setSelection((settingsViewModel.settings.value.startDay - 1).coerceIn(0, 6))
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val settings = settingsViewModel.settings.value
                if (settings.startDay != position + 1) {
                    settingsViewModel.updateSettings(settings.copy(startDay = position + 1))
                    (activity as? WizardActivity)?.refreshPeriod()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        root.addView(spinner)
        if (arguments?.getBoolean("showDoneButton") == true) {
            root.addView(Button(activity).apply {
                setText(R.string.wizard_done)
                setOnClickListener { stateViewModel.onExit() }
            })
        }
        return root
    }
}
