/*
 * Waits five seconds and, if the capture request is still pending, atomically clears it and
 * reports that the camera did not respond.
 */
package pt.quavemex.quotevault

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

internal suspend fun scanTimeout(
    request: AtomicBoolean,
    processing: MutableState<Boolean>,
    error: MutableState<String>,
) {
    delay(5_000)
    if (request.compareAndSet(true, false)) {
        processing.value = false
        error.value = "A câmara demorou a responder. Volte a tentar."
    }
}
