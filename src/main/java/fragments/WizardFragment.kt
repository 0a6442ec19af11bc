/*
 * Builds a spinner of localized weekday names, tied to the host activity's settings view model,
 * and a done button that calls the wizard state's exit callback. Picking a different day copies
 * the current settings with the new start day, saves them, pushes them to the view model and
 * refreshes the preview's period.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.jalvivex.core.presentation.ui.R
import com.jalvivex.widgets.presentation.activities.WizardActivity
import java.text.DateFormatSymbols
import viewmodels.WizardStateViewModel

/**
 * The setup wizard's screen: the first day of the week, stored and shown in the preview as it is
 * chosen, and a done button (argument "showDoneButton") that leaves the wizard.
 */
class WizardFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.wizard_fragment, container, false)
        // This cast throws unless the host is a WizardActivity.
        val activity = requireActivity() as WizardActivity
        val startDay = view.findViewById<Spinner>(R.id.start_day)!!
        // Calendar.SUNDAY (1) to Calendar.SATURDAY (7), at positions 0 to 6.
        val dayNames = DateFormatSymbols.getInstance().weekdays.drop(1)
        startDay.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, dayNames)
        // The position is startDay minus 1, so Monday (2) selects position 1. With no settings
        // loaded, the spinner stays at its first item.
        activity.settingsViewModel.settings.value?.let { startDay.setSelection(it.startDay - 1) }
        startDay.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, item: View?, position: Int, id: Long) {
                val current = activity.settingsViewModel.settings.value ?: return
                // The initial layout and setSelection also report the current item, and this check
                // keeps those reports from saving unchanged settings.
                if (current.startDay != position + 1) {
                    val chosen = current.copy(startDay = position + 1)
                    chosen.save(activity)
                    activity.settingsViewModel.updateSettings(chosen)
                    activity.refreshPeriod()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        val done = view.findViewById<View>(R.id.wizard_done)!!
        // requireArguments throws if the fragment was created without arguments.
        done.visibility = if (requireArguments().getBoolean("showDoneButton")) View.VISIBLE else View.GONE
        done.setOnClickListener {
            // If onExit is null, the tap does nothing.
            ViewModelProvider(activity).get(WizardStateViewModel::class.java).onExit?.invoke()
        }
        return view
    }
}
