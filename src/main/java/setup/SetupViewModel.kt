package setup

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import theme.ThemeListener

/** The app's settings the setup wizard starts from, once loaded. */
class SetupViewModel : ViewModel() {
    val settings = MutableLiveData<Any>()

    fun load(listener: ThemeListener) {
        settings.value = listener
    }
}
