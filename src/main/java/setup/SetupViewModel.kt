package setup

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import theme.ThemeListener

/** The app's look that a setup starts from. */
class SetupViewModel : ViewModel() {
    val settings = MutableStateFlow<ThemeListener?>(null)

    fun load(listener: ThemeListener) {
        settings.value = listener
    }
}
