/*
 * Turns the look's picked background image into the preview's blurred backdrop. It decodes the
 * stored image URI through the content resolver, then hands the bitmap to
 * DefaultBackgroundBlurJob.show, so fitting, blurring and display follow the same path as the
 * wallpaper.
 */
package R4

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase
import kotlinx.coroutines.CoroutineScope

/** Blurs the picked background image, at the preview's size, behind the blurred themes' preview. */
class CustomBackgroundBlurJob(
    private val activity: CalendarListWidgetSettingsActivityBase,
    private val radius: Int,
    @Suppress("UNUSED_PARAMETER") continuation: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // No picked image means nothing to blur, so the job ends and the current backdrop stays.
        val uri = Uri.parse(activity.currentTheme.customBackgroundImage ?: return)
        // use closes the stream after decoding; a URI that cannot be opened or an image that
        // cannot be decoded ends the job quietly.
        val bitmap = activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return
        DefaultBackgroundBlurJob.show(activity, BitmapDrawable(activity.resources, bitmap), radius)
    }
}
