package T3

/**
 * The list widget's look as its configure screen edits it; a copy is compared with the saved one
 * to find unsaved changes. Int.MIN_VALUE in a colour means none was chosen.
 */
data class ListThemeVO(
    val theme: Int = 0,
    val type: Int = 3,
    val headerColor: Int = Int.MIN_VALUE,
    val headerResourceIndex: Int = 0,
    val dayOfWeekColor: Int = Int.MIN_VALUE,
    val dateColor: Int = Int.MIN_VALUE,
    val eventTitleColor: Int = Int.MIN_VALUE,
    val eventTimeColor: Int = Int.MIN_VALUE,
    val eventLocationColor: Int = Int.MIN_VALUE,
    val alpha: Int = 0,
    val blur: Int = 10,
    val todayDayOfWeekSize: Int = 16,
    val todayDateSize: Int = 16,
    val dateSize: Int = 14,
    val titleSize: Int = 14,
    val timeSize: Int = 14,
    val locationSize: Int = 14,
    val leftRightPadding: Int = 8,
    val topBottomPadding: Int = 8,
    val useOldDesign: Boolean = false,
    val showEmptyDays: Boolean = false,
    val useCustomBackground: Boolean = false,
    val customBackgroundImage: String? = null,
    @JvmField val visibleCalendars: String? = null,
    val eventColorHighlight: Int = 1,
)
