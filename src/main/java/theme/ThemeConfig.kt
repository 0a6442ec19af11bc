package theme

/** The theme settings of the setup wizard; it holds no values of its own. */
object ThemeConfig
