package callbacks

/** Case 9 of the screen's settings listeners; it holds its activity and is not called. */
class SettingsListener(private val id: Int, private val activity: Any)
