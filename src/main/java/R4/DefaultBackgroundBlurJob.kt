package R4

import android.app.WallpaperManager
import android.graphics.drawable.Drawable
import app.theme.EventListReader
import app.widget2.WallpaperBitmaps
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase
import kotlinx.coroutines.CoroutineScope

/** Blurs the phone's wallpaper, at the preview's size, behind the blurred themes' preview. */
class DefaultBackgroundBlurJob(
    private val activity: CalendarListWidgetSettingsActivityBase,
    private val radius: Int,
    @Suppress("UNUSED_PARAMETER") continuation: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        show(activity, WallpaperManager.getInstance(activity).drawable, radius)
    }

    companion object {
        /** The drawable fitted to the preview, blurred with the radius, and shown behind it. */
        fun show(activity: CalendarListWidgetSettingsActivityBase, drawable: Drawable?, radius: Int) {
            val binding = activity.binding ?: return
            if (drawable == null) return
            val fitted = WallpaperBitmaps.fitWallpaper(activity, drawable, activity.widgetWidth, activity.widgetHeight)
            val small = WallpaperBitmaps.blurWithDefaultRadius(activity, fitted)
            val blurred = EventListReader.blur(small, radius)
            activity.blurredBitmap = blurred
            binding.preview.bg.setImageBitmap(blurred)
        }
    }
}
