package providers

import android.content.Context
import com.jalvivex.core.domain.PeriodHolder

/** The context the wizard takes the preview period's time zone from. */
class PeriodConfig(override val context: Context) : PeriodHolder
