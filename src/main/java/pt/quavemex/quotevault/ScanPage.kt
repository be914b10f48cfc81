/*
 * Pairs a page bitmap with its OcrLine list, visible only inside the module.
 */
package pt.quavemex.quotevault

import android.graphics.Bitmap

internal data class ScanPage(val bitmap: Bitmap, val lines: List<OcrLine>)
