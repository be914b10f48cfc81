/*
 * Named paper styles, each with a display label and background, ink and accent colors.
 */
package pt.quavemex.quotevault

enum class Paper(val label: String, val background: Int, val ink: Int, val accent: Int) {
    /**
     * These ARGB literals exceed the Int range, and toInt() keeps their bits.
     */
    IVORY("Marfim", 0xFFF7F2E7.toInt(), 0xFF1A2921.toInt(), 0xFF866032.toInt()),
    SAND("Areia", 0xFFEED9BE.toInt(), 0xFF33271E.toInt(), 0xFF865539.toInt()),
    SAGE("Sálvia", 0xFFDCE5D7.toInt(), 0xFF20362D.toInt(), 0xFF456849.toInt()),
    DARK("Escuro", 0xFF102B25.toInt(), 0xFFF7F0DC.toInt(), 0xFFE6BA7C.toInt())
}
