// Stand-in for androidx.activity:activity-ktx's viewModels(), which no registry here serves.
package androidx.activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy

/** The activity's view model of that class, made on first use and kept with the activity. */
inline fun <reified VM : ViewModel> ComponentActivity.viewModels(): Lazy<VM> =
    ViewModelLazy(VM::class, { viewModelStore }, { defaultViewModelProviderFactory })
