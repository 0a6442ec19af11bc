package providers

import android.content.Context
import com.jalvivex.core.domain.PeriodHolder

/** The context whose time zone setting a preview's period is computed in. */
class PeriodConfig(val context: Context) : PeriodHolder
