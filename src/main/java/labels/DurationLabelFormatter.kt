package labels

/** Appends "<n> <unit>" to a duration label, after a space or, compact, after a comma. */
object DurationLabelFormatter {
    @JvmStatic
    fun appendUnit(builder: StringBuilder, format: String, count: Int, compact: Boolean) {
        if (builder.isNotEmpty()) builder.append(if (compact) ", " else " ")
        builder.append(String.format(format, count))
    }
}
