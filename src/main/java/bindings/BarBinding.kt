package bindings

import android.view.View
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.jalvivex.core.presentation.ui.R

/**
 * The views of an app bar, in pairs: the AppBarLayout first and a second pair of its done button
 * and its toolbar.
 */
class BarBinding(val first: Any, val second: Any) {

    companion object {
        fun bind(appBar: View): BarBinding = BarBinding(
            appBar as AppBarLayout,
            BarBinding(
                appBar.findViewById<MaterialButton>(R.id.done_button)!!,
                appBar.findViewById<Toolbar>(R.id.toolbar)!!,
            ),
        )
    }
}
