/*
 * Runs ML Kit text recognition on one bitmap and flattens its blocks into OcrLine entries tagged
 * with block and line indices. A non-empty result is passed to onScan as a ScanPage while the scan
 * is active. An empty result or a failure sets a user-facing error instead.
 */
package pt.quavemex.quotevault

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognizer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.tasks.await

internal suspend fun recognizeScanPage(
    recognizer: TextRecognizer,
    bitmap: Bitmap,
    active: AtomicBoolean,
    onScan: (ScanPage) -> Unit,
    error: MutableState<String>,
    processing: MutableState<Boolean>,
) {
    // Once handed to onScan, the bitmap belongs to the scan page and must not be recycled here.
    var handedOff = false
    try {
        // Indices are assigned before blank lines are filtered. For example, a block 1 holding ""
        // and "B" yields only OcrLine(1, 1, "B", box).
        val page = recognizer.process(InputImage.fromBitmap(bitmap, 0)).await().textBlocks
            .flatMapIndexed { blockIndex, block ->
                block.lines.mapIndexed { lineIndex, ocrLine ->
                    OcrLine(
                        blockIndex,
                        lineIndex,
                        ocrLine.text,
                        ocrLine.boundingBox,
                    )
                }
            }
            .filter { it.text.isNotBlank() }
        if (page.isEmpty()) {
            error.value = "Não foi detetado texto. Aproxime a página e confirme a focagem."
        } else if (active.get()) {
            // This is set before onScan runs, so the finally block skips recycling even if onScan
            // throws.
            handedOff = true
            onScan(ScanPage(bitmap, page))
        }
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so it propagates instead of being reported as a recognition
        // failure.
        throw exception
    } catch (_: Exception) {
        error.value = "O reconhecimento de texto falhou. Volte a tentar."
    } finally {
        if (!handedOff && active.get()) bitmap.recycle()
        // Runs on every exit path, including cancellation, so the busy state always ends.
        processing.value = false
    }
}
