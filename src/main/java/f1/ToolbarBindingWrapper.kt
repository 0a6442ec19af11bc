package f1

import android.view.View
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import com.jalvivex.widgets.presentation.R

/** A configure screen's app bar: its toolbar and the toolbar's action (save) button. */
class ToolbarBindingWrapper(val appBarLayout: AppBarLayout, val toolbarContainer: ToolbarContainer) {
    class ToolbarContainer(val toolbar: Toolbar, val actionButton: View)

    companion object {
        @JvmStatic
        fun bind(view: View) = ToolbarBindingWrapper(view as AppBarLayout,
            ToolbarContainer(view.requireViewById<Toolbar>(R.id.toolbar), view.requireViewById<View>(R.id.action_button)))
    }
}
