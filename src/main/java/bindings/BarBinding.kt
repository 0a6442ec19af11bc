package bindings

import android.view.View
import com.jalvivex.core.presentation.ui.R

/**
 * The binding of an app bar: first the AppBarLayout, second the binding of what it holds (first
 * the skip button, second the toolbar).
 */
class BarBinding(val first: Any, val second: Any) {
    companion object {
        @JvmStatic
        fun bind(view: View): BarBinding =
            BarBinding(view, BarBinding(view.findViewById<View>(R.id.skip_button)!!, view.findViewById<View>(R.id.toolbar)!!))
    }
}
