package R4

import androidx.appcompat.app.AppCompatActivity
import app.theme.AppUtils

/** The list widget configure screen's lazy values: 1 its preferences; 0 the activity itself. */
class LazyInitializer(private val activity: AppCompatActivity, private val id: Int) : () -> Any? {
    override fun invoke(): Any? = if (id == 1) AppUtils.getPreferences(activity) else activity
}
