package R4

import T3.ListThemeVO
import android.app.Activity
import android.content.Intent

/** What the list widget configure screen's preview is drawn for: the widget, its look, day or night. */
class PreviewHelper(val activity: Activity, val intent: Intent, val theme: ListThemeVO) {
    var darkTheme = false
}
