package wizard

import android.app.Activity
import androidx.activity.OnBackPressedCallback

/**
 * Back sent through the dispatcher of a setup wizard launched from the launch settings: it leaves
 * only once an exit is pending, and is held back until then.
 */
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
