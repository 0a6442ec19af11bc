package viewmodels

import androidx.lifecycle.ViewModel

/** The setup wizard's state: what its screen calls to leave the wizard. */
class WizardStateViewModel : ViewModel() {
    var onExit: (() -> Unit)? = null
}
