package R4

import android.content.Context
import android.widget.ArrayAdapter

/** The colorboard header choices (blue, green, pink) of the list widget configure screen. */
class ColorItemAdapter(context: Context, @Suppress("UNUSED_PARAMETER") owner: Any, items: Array<String>) :
    ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items)
