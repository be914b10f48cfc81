package pt.quavemex.quotevault

/**
 * Colours are signed 32-bit ints, so fully opaque ARGB values are negative.
 */
enum class Paper(val label: String, val background: Int, val ink: Int, val accent: Int) {
    IVORY("Marfim", -527641, -15062751, -7970766),
    SAND("Areia", -1123906, -13424866, -7973575),
    SAGE("Sálvia", -2300457, -14666195, -12228535),
    DARK("Escuro", -15717595, -528164, -1656196)
}
