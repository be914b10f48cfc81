/*
 * Tears down a camera text-scan session when the Compose effect that created it leaves
 * composition. It clears the shared flags, cancels any pending timeout, detaches the camera use
 * cases, stops the analysis executor and releases the recognizer.
 */
package pt.quavemex.quotevault

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.text.TextRecognizer
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job

internal class ScanDisposer(
    private val active: AtomicBoolean,
    private val request: AtomicBoolean,
    private val analysis: ImageAnalysis,
    private val cameraProvider: AtomicReference<ProcessCameraProvider?>,
    private val preview: Preview,
    private val worker: ExecutorService,
    private val recognizer: TextRecognizer,
    private val timeoutJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Clearing active first means an in-flight recognition will neither hand its page to
        // onScan nor recycle its bitmap.
        active.set(false)
        // With request false, a timeout that still runs fails its compareAndSet and reports
        // nothing.
        request.set(false)
        timeoutJob.value?.cancel()
        // The analyzer is removed before unbinding, so no further frames reach it.
        analysis.clearAnalyzer()
        cameraProvider.get()?.unbind(preview, analysis)
        // shutdown refuses new tasks but lets already queued ones finish.
        worker.shutdown()
        recognizer.close()
    }
}
