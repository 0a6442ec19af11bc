package navigation

import android.app.Activity
import androidx.activity.OnBackPressedDispatcher
import wizard.WizardBinder

object BackPressedBinder {

    /**
     * With confirmExit, a back press reaching the dispatcher leaves the wizard only once its exit
     * is pending.
     */
    fun bind(
        activity: Activity,
        dispatcher: OnBackPressedDispatcher,
        confirmExit: Boolean,
        isExitPending: () -> Boolean,
    ): WizardBinder {
        val binder = WizardBinder(activity, confirmExit, isExitPending)
        dispatcher.addCallback(binder)
        return binder
    }
}
