/*
 * Maps a point from view coordinates to page coordinates by undoing an offset and scale.
 */
package pt.quavemex.quotevault

import androidx.compose.ui.geometry.Offset

internal data class FittedImage(val scale: Float, val x: Float, val y: Float) {
    fun toPage(point: Offset) = Offset((point.x - x) / scale, (point.y - y) / scale)
}
