package h5

import T3.ListThemeVO
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The list widget configure screen's state that outlives a recreation: the edited look. */
class TodayWidgetViewModel : ViewModel() {
    val theme = MutableLiveData<ListThemeVO>()
}
