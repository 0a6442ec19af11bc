package preview

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalvivex.calendar.common.WidgetDrawView
import com.jalvivex.widgets.presentation.R

/**
 * The live preview of the month-by-week configure screen: the widget's header (B the app icon,
 * C and E the buttons, D the title, F and G the arrows, in the constraint container H), the
 * backgrounds and the drawn grid.
 */
class PreviewBinding(val root: View) {
    val header = Header(root)
    val previewHeader = PreviewHeader(root)
    val previewContainer: View = root.requireViewById(R.id.preview_container)
    val previewLayout: View = root.requireViewById(R.id.preview_layout)
    val bg: ImageView = root.requireViewById(R.id.bg)
    val bgGradient: View = root.requireViewById(R.id.bg_gradient)
    val backgroundImage: ImageView = root.requireViewById(R.id.background_image)
    val overlayImage: ImageView = root.requireViewById(R.id.overlay_image)
    val previewImageView: ImageView = root.requireViewById(R.id.preview_image_view)
    val widgetDrawView: WidgetDrawView = root.requireViewById(R.id.widget_draw_view)

    class Header(root: View) {
        val H: ConstraintLayout = root.requireViewById(R.id.header_container)
        val B: ImageView = root.requireViewById(R.id.header_app_icon)
        val C: ImageView = root.requireViewById(R.id.header_add_button)
        val D: TextView = root.requireViewById(R.id.header_title)
        val E: ImageView = root.requireViewById(R.id.header_settings_button)
        val F: ImageView = root.requireViewById(R.id.header_prev_arrow)
        val G: ImageView = root.requireViewById(R.id.header_next_arrow)
        val headerBg: ImageView = root.requireViewById(R.id.header_bg)
    }

    class PreviewHeader(root: View) {
        val headerLayout: View = root.requireViewById(R.id.header_layout)
        val headerIcon: ImageView = root.requireViewById(R.id.header_icon)
    }
}
