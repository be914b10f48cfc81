/*
 * Value type for one text line with its block index, position and optional bounds.
 */
package pt.quavemex.quotevault

import android.graphics.Rect

internal data class OcrLine(val block: Int, val position: Int, val text: String, val bounds: Rect?)
