package navigation

import androidx.activity.OnBackPressedDispatcher
import androidx.appcompat.app.AppCompatActivity
import wizard.WizardBinder

/** Adds the setup wizard's back handling to an activity's dispatcher, for its lifetime. */
object BackPressedBinder {

    fun bind(
        activity: AppCompatActivity,
        dispatcher: OnBackPressedDispatcher,
        enabled: Boolean,
        isExitPending: () -> Boolean,
    ): WizardBinder {
        val binder = WizardBinder(activity, enabled, isExitPending)
        dispatcher.addCallback(activity, binder)
        return binder
    }
}
