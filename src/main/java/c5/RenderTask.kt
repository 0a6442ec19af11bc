package c5

import P4.WidgetRendererFactory
import android.content.Context
import android.os.AsyncTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Draws one widget, or acts on its tapped day, from the main thread. */
class RenderTask(
    private val context: Context,
    private val state: WidgetRenderState,
    private val factory: WidgetRendererFactory,
) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun render() {
        // The month widgets' task takes its (no) parameters as a String array.
        @Suppress("UNCHECKED_CAST")
        (factory.create(context, state) as AsyncTask<String, Any?, Any?>).execute()
    }
}
