package pt.quavemex.quotevault

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * The lifecycle library calls this when the owner pauses or when the effect leaves composition.
 */
class PauseOrDisposeResult(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
    // Nothing to undo on pause: the resume step only reads the date again.
    override fun runPauseOrOnDisposeEffect() {
    }
}
