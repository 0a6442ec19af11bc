package theme

/** The app's theme settings, as the wizard names them. */
object ThemeConfig
