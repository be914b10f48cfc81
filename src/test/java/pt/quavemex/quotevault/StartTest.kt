package pt.quavemex.quotevault

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** The start: MainActivity as Android launches it, on a device with a credential enrolled. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    init {
        Shadow.extract<ShadowBiometricManager>(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
    }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnTheLockScreenWithThePromptOpen() {
        app.waitForIdle()
        println(app.onRoot().printToString())
        app.onNodeWithText("Desbloquear").assertExists()
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
    }
}
