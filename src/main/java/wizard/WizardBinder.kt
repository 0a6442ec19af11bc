package wizard

import android.app.Activity
import androidx.activity.OnBackPressedCallback

/** Holds back presses in the wizard; once its exit is pending, one finishes it. */
class WizardBinder(
    private val activity: Activity,
    enabled: Boolean,
    private val isExitPending: () -> Boolean,
) : OnBackPressedCallback(enabled) {

    override fun handleOnBackPressed() {
        if (isExitPending()) {
            activity.finish()
        }
    }
}
