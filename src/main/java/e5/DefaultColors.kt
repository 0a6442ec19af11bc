package e5

/** The preview's default header and grid backgrounds of the widget's background types. */
object DefaultColors {
    const val defaultSolidColorBackground = 0xFFFFFFFF.toInt()
    const val defaultMaterialTransparency = 0x33000000
    const val defaultMaterialBackground = 0xFFF1F3F4.toInt()
    const val defaultTransparency = 0x1A000000
    const val defaultGlassBackground = 0x66FFFFFF
    const val presetFiveBackground = 0xFF202124.toInt()
    const val presetSixBackground = 0xFFFFF8E1.toInt()
    const val presetSevenBackground = 0x99000000.toInt()
    const val presetEightBackground = 0xCC000000.toInt()
}
