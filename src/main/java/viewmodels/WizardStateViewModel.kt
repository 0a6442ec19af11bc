package viewmodels

import androidx.lifecycle.ViewModel

/** Where the wizard is: what finishing it does. */
class WizardStateViewModel : ViewModel() {
    var onExit: () -> Unit = {}
}
