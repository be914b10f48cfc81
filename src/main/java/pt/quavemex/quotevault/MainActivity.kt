/*
 * Shows the vault only after Android authentication with strong biometrics or the device screen
 * lock. Compose shows VaultApp or LockScreen depending on the unlocked state. authenticate()
 * starts a BiometricPrompt, and its callback sets unlocked. The foreground, promptActive and
 * authenticatedWhilePaused flags handle callbacks that arrive while the activity is not resumed.
 * onPostResume prompts automatically, and onStop locks the vault again.
 */
package pt.quavemex.quotevault

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    internal val model: VaultViewModel by viewModels()
    /**
     * Chooses which screen is composed; it is cleared in onStop and by the lock callback passed to
     * VaultApp.
     */
    internal var unlocked by mutableStateOf(false)
    internal var authenticationMessage by mutableStateOf("")
        private set
    internal var configurationNeeded by mutableStateOf(false)
        private set
    private var foreground = false
    private var promptActive = false
    /**
     * Holds a success that arrived while the activity was not in the foreground, so onPostResume
     * can apply it.
     */
    private var authenticatedWhilePaused = false
    private lateinit var prompt: BiometricPrompt

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps vault content out of screenshots and the recent-apps thumbnail.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(0x00FFFFFF, 0x00FFFFFF),
            navigationBarStyle = SystemBarStyle.light(0x00FFFFFF, 0x191A291F),
        )
        prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                promptActive = false
                if (foreground) {
                    authenticationMessage = ""
                    unlocked = true
                } else {
                    authenticatedWhilePaused = true
                }
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                promptActive = false
                // Ignores errors that arrive after leaving the screen or after unlocking, so a
                // late error cannot replace the current state.
                if (!foreground || unlocked) return
                // Cancellations get a retry hint and other errors show the system text; either way
                // the message is non-empty, which stops onPostResume from prompting again on its
                // own.
                authenticationMessage = when (errorCode) {
                    BiometricPrompt.ERROR_CANCELED,
                    BiometricPrompt.ERROR_USER_CANCELED -> "Toque em Desbloquear para voltar a tentar."
                    else -> errString.toString()
                }
            }
        })
        setContent {
            QuoteVaultTheme {
                if (unlocked) VaultApp(model) { unlocked = false } else LockScreen(authenticationMessage, configurationNeeded, ::authenticate, ::configureDevice)
            }
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        foreground = true
        if (authenticatedWhilePaused) {
            authenticatedWhilePaused = false
            authenticationMessage = ""
            unlocked = true
        }
        // Prompts automatically only when no message is showing, so a cancelled prompt does not
        // reopen on every resume.
        if (!unlocked && !promptActive && authenticationMessage.isEmpty()) authenticate()
    }

    override fun onStop() {
        foreground = false
        // Lock again whenever the activity leaves the screen.
        unlocked = false
        // Clearing the message lets the next resume prompt automatically again.
        authenticationMessage = ""
        super.onStop()
    }

    internal fun authenticate() {
        // Prevents a second prompt from stacking on top of one that is already open.
        if (!foreground || promptActive || unlocked) return
        val status = BiometricManager.from(this).canAuthenticate(AUTHENTICATORS)
        // Only the none-enrolled case offers the settings button; other failures only show a retry
        // message.
        configurationNeeded = status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
        if (status != BiometricManager.BIOMETRIC_SUCCESS) {
            authenticationMessage = if (configurationNeeded) {
                "Configure a biometria ou o bloqueio de ecrã nas definições do Android."
            } else "A autenticação do Android está indisponível. Tente novamente."
            return
        }
        authenticationMessage = ""
        promptActive = true
        // No negative button is set because the allowed authenticators include the device
        // credential.
        prompt.authenticate(BiometricPrompt.PromptInfo.Builder()
            .setTitle("Desbloquear QuoteVault")
            .setSubtitle("Use a biometria ou o bloqueio de ecrã do Android")
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build())
    }

    internal fun configureDevice() {
        val biometric = Intent(Settings.ACTION_BIOMETRIC_ENROLL)
            .putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, AUTHENTICATORS)
        // If the enrolment screen cannot be started, runCatching catches the exception and opens
        // the general security settings instead.
        runCatching { startActivity(biometric) }.onFailure {
            startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
        }
    }

    private companion object {
        /**
         * The same authenticator set is used for the availability check, the prompt and the
         * enrolment request.
         */
        const val AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
    }
}
