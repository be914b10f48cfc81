package pt.quavemex.quotevault

import android.graphics.Bitmap

private data class ScanPage(val bitmap: Bitmap, val lines: List<OcrLine>)
